/*
 * Checks the play screen after discovery: the fields drawn from a device-info datagram, the
 * control byte each button sends for the state last reported, and the shutdown exchange. ctrl()
 * reads the next control request, so a press that sends nothing shows up as the following request
 * carrying another button's byte.
 */
package com.zaltenor.controler;

import static org.junit.Assert.*;
import static player.PlayerStandIn.*;

import android.app.AlertDialog;
import android.view.View;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PlayScreenTest extends RemoteCase {
	@Test
	public void showsTheTrackAndFollowsItsChanges() throws Exception {
		discover(playing("Blue Train"));
		assertEquals("USB", text(R.id.audio_artis));
		assertEquals("rock", text(R.id.audio_album));
		assertEquals("FLAC", text(R.id.audio_type));
		assertEquals("44.1KHZ", text(R.id.auido_sample_rate));
		assertEquals("24Bit", text(R.id.audio_bit_size));
		assertEquals("04:10", text(R.id.audio_total_time));
		assertEquals("02:05", text(R.id.audio_cur_time));
		// cur_time 125 of total_time 250 seconds puts the bar at 50.
		assertEquals(50, ((ProgressSeekBar) activity.findViewById(R.id.audio_progress)).getProgress());
		// After discovery the app asks for the current path, and asks again once the device
		// reports it has stopped.
		recv(PATH);
		// All fields are zero: play_status 0, no type and no title.
		DeviceInfo stopped = new DeviceInfo();
		send(info(stopped));
		until(() -> text(R.id.audio_title).equals(activity.getString(R.string.play_stop)));
		assertEquals("", text(R.id.audio_type));
		recv(PATH);
	}

	@Test
	public void showsDsdAndMp3Rates() throws Exception {
		discover(playing("Blue Train"));
		DeviceInfo dsd = playing("Blue Train");
		dsd.file_type = 10;
		dsd.sample_rate = 176400;
		send(info(dsd));
		// DSD type 10 reports 176400, which the screen shows as 2.8224MHZ, sixteen times that
		// rate, with a depth of 1Bit.
		until(() -> text(R.id.auido_sample_rate).equals("2.8224MHZ"));
		assertEquals("DSD", text(R.id.audio_type));
		assertEquals("1Bit", text(R.id.audio_bit_size));
		DeviceInfo mp3 = playing("Blue Train");
		mp3.file_type = 3;
		mp3.sample_rate = 48000;
		mp3.bit_rate = 320;
		send(info(mp3));
		until(() -> text(R.id.auido_sample_rate).equals("48KHZ"));
		// For MP3 (type 3) the bit field shows the bit rate, 320, instead of the sample size.
		assertEquals("320KBit", text(R.id.audio_bit_size));
	}

	@Test
	public void transportSendsItsCommandsByStatus() throws Exception {
		DeviceInfo d = playing("Blue Train");
		discover(d);
		assertEquals(R.drawable.pause, background(R.id.play_music_btn));
		// While playing (status 1) the button shows pause and sends 1; while paused (status 2) it
		// shows play and sends 2.
		press(R.id.play_music_btn);
		assertEquals(1, ctrl());
		d.play_status = 2;
		send(info(d));
		until(() -> background(R.id.play_music_btn) == R.drawable.play);
		press(R.id.play_music_btn);
		assertEquals(2, ctrl());
		int[] buttons = { R.id.prev_music_btn, R.id.next_music_btn, R.id.backward_btn, R.id.forward_btn };
		// Previous, next, backward and forward send 5, 6, 4 and 3.
		for (int i = 0; i < 4; i++) {
			press(buttons[i]);
			assertEquals(new int[] { 5, 6, 4, 3 }[i], ctrl());
		}
		d.play_status = 0;
		send(info(d));
		until(() -> app.dev_info.play_status == 0);
		// Stopped (status 0): these presses send nothing, since the next control request read is
		// mute's 8.
		press(R.id.play_music_btn);
		for (int id : buttons)
			press(id);
		Thread.sleep(300);
		press(R.id.mute_state);
		assertEquals(8, ctrl());
	}

	@Test
	public void repeatModeCyclesAndShowsItsIcon() throws Exception {
		DeviceInfo d = playing("Blue Train");
		d.repeat_mode = 3;
		discover(d);
		// Mode 3 shows the folder icon; pressing sends command 7 with the next mode, 0.
		assertEquals(R.drawable.repeat_dir, background(R.id.repeat_btn));
		press(R.id.repeat_btn);
		ByteBuffer request = recv(CTRL);
		assertEquals(7, request.get());
		assertEquals(0, request.get());
		d.repeat_mode = 1;
		send(info(d));
		// Mode 1 shows the random icon.
		until(() -> background(R.id.repeat_btn) == R.drawable.repeat_random);
	}

	@Test
	public void muteAndScreenSwitchByState() throws Exception {
		DeviceInfo d = playing("Blue Train");
		d.mute_status = 1;
		discover(d);
		assertEquals(R.drawable.switch_on, background(R.id.mute_state));
		assertEquals(R.drawable.switch_off, background(R.id.screen_state));
		// Switches send the opposite of their state: mute on sends 9 (off), and screen off sends
		// 11 (on).
		press(R.id.mute_state);
		assertEquals(9, ctrl());
		press(R.id.screen_state);
		assertEquals(11, ctrl());
		d.mute_status = 0;
		d.screen_status = 1;
		send(info(d));
		until(() -> background(R.id.screen_state) == R.drawable.switch_on);
		assertEquals(R.drawable.switch_off, background(R.id.mute_state));
		press(R.id.mute_state);
		assertEquals(8, ctrl());
		press(R.id.screen_state);
		assertEquals(10, ctrl());
	}

	@Test
	public void volumeStaysWithinItsRange() throws Exception {
		DeviceInfo d = playing("Blue Train");
		d.max_vol = 0;
		discover(d);
		// A maximum volume of 0 hides the up button.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.vol_up).getVisibility());
		d.max_vol = 30;
		send(info(d));
		until(() -> activity.findViewById(R.id.vol_up).getVisibility() == View.VISIBLE);
		// The volume is shown with two digits.
		assertEquals("05", text(R.id.vol_text_view));
		press(R.id.vol_up);
		assertEquals(12, ctrl());
		press(R.id.vol_down);
		assertEquals(13, ctrl());
		d.cur_vol = 30;
		send(info(d));
		until(() -> text(R.id.vol_text_view).equals("30"));
		// At the maximum of 30, up sends nothing: the next request read is down's 13.
		press(R.id.vol_up);
		Thread.sleep(300);
		press(R.id.vol_down);
		assertEquals(13, ctrl());
	}

	@Test
	public void powerOffClosesTheDeviceAndTheApp() throws Exception {
		discover(playing("Blue Train"));
		// A SHUT from the device only shows the closed message; the activity stays open.
		send(packet(SHUT));
		until(() -> shown() != null);
		assertEquals(activity.getString(R.string.string_device_close), message(shown()));
		assertFalse(activity.isFinishing());
		press(R.id.power_btn);
		until(() -> activity.getString(R.string.power_off).equals(message(shown())));
		click(AlertDialog.BUTTON_POSITIVE);
		// After power off is confirmed, the app sends SHUT and finishes once the device answers
		// with SHUT.
		assertEquals(activity.getString(R.string.string_close_now), message(shown()));
		recv(SHUT);
		send(packet(SHUT));
		until(activity::isFinishing);
	}
}
