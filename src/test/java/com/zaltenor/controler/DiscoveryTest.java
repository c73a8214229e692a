/*
 * Drives MainActivity through finding the player. Each test starts the activity with Wi-Fi on or
 * off, answers the app's find request over UDP with a device-info datagram and a disk-list
 * datagram, and checks the dialogs and play screen that follow. Timeouts are exercised by leaving
 * requests unanswered while until() moves the main looper's clock.
 */
package com.zaltenor.controler;

import static org.junit.Assert.*;
import static player.PlayerStandIn.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class DiscoveryTest extends RemoteCase {
	@Test
	public void findsThePlayerAndShowsItsTrack() throws Exception {
		start(true);
		until(() -> shown() != null);
		assertEquals(activity.getString(R.string.discover_device), message(shown()));
		recv(FIND);
		DeviceInfo track = playing("Blue Train");
		// The play screen shows 96000 Hz in kilohertz, checked below as 96KHZ.
		track.sample_rate = 96000;
		send(info(track));
		recv(DISKS);
		send(packet(DISKS, (short) 1, 1, "USB"));
		until(() -> activity.findViewById(R.id.audio_title) != null);
		assertEquals("Blue Train", text(R.id.audio_title));
		assertEquals("96KHZ", text(R.id.auido_sample_rate));
		assertNull(shown());
		// Once the play screen is up, the app sends a heartbeat request.
		recv(HEART);
	}

	@Test
	public void withoutWifiShowsTheErrorAndExits() throws Exception {
		start(false);
		until(() -> shown() != null);
		assertEquals(activity.getString(R.string.wifi_disconnect), message(shown()));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAnAnswerAsksForTheAddressAndSearchesThere() throws Exception {
		start(true);
		activity.getSharedPreferences("setting", 0).edit().putInt("ip_addr", 0x0200007F).commit();
		recv(FIND);
		until(() -> activity.getString(R.string.not_find_device).equals(message(shown())));
		click(AlertDialog.BUTTON_POSITIVE);
		Dialog dialog = shown();
		EditText last = dialog.findViewById(R.id.IP_4);
		assertEquals("127", ((EditText) dialog.findViewById(R.id.IP_1)).getText().toString());
		assertEquals("2", last.getText().toString());
		// An empty octet is refused: the dialog stays open and shows its error message.
		last.setText("");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing());
		assertEquals("IP地址输入不正确", ((TextView) dialog.findViewById(R.id.Message)).getText().toString());
		last.setText("1");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0x0100007F, activity.getSharedPreferences("setting", 0).getInt("ip_addr", 0));
		recv(FIND);
		send(info(playing("Blue Train")));
		recv(DISKS);
		send(packet(DISKS, (short) 1, 1, "USB"));
		until(() -> activity.findViewById(R.id.audio_title) != null);
	}

	@Test
	public void silentPlayerEndsTheApp() throws Exception {
		discover(playing("Blue Train"));
		// No heartbeat is answered, so the disconnect dialog appears once until() has moved the
		// looper's clock far enough.
		until(() -> activity.getString(R.string.string_device_disconnect).equals(message(shown())));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsAndResumeDiscoversAgain() throws Exception {
		discover(playing("Blue Train"));
		assertEquals(50, ((ProgressSeekBar) activity.findViewById(R.id.audio_progress)).getProgress());
		controller.pause();
		// Waits in real time for the app's UDP thread, then drains whatever it sent before
		// pausing, so the one-second wait below catches only datagrams sent after the pause.
		Thread.sleep(700);
		player.setSoTimeout(1);
		try {
			while (true)
				player.receive(new DatagramPacket(new byte[1472], 1472));
		} catch (SocketTimeoutException e) {
		}
		player.setSoTimeout(1000);
		try {
			player.receive(new DatagramPacket(new byte[1472], 1472));
			fail("still sending");
		} catch (SocketTimeoutException e) {
		}
		// Drops datagrams kept from before the pause, so recv(FIND) must match a new find request
		// sent on resume.
		kept.clear();
		controller.resume();
		recv(FIND);
		until(() -> shown() != null);
		send(info(playing("Blue Train")));
		recv(DISKS);
		send(packet(DISKS, (short) 1, 1, "USB"));
		until(() -> shown() == null);
		// The resumed screen shows the new device info: 125 of 250 seconds gives 02:05 and
		// progress 50.
		assertEquals("02:05", text(R.id.audio_cur_time));
		assertEquals(50, ((ProgressSeekBar) activity.findViewById(R.id.audio_progress)).getProgress());
	}
}
