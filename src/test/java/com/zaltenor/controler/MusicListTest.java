/*
 * Tests the music-list popup against a scripted player. openAt() discovers the device, answers its
 * path request and presses the list button. list() answers the last file-list request with the
 * disk and random id that listRequest() stored. Rows start with a back entry at position 0, so
 * entry n of an answer is row n+1.
 */
package com.zaltenor.controler;

import static org.junit.Assert.*;
import static player.PlayerStandIn.*;

import android.app.AlertDialog;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MusicListTest extends RemoteCase {
	@Test
	public void browsesFoldersAndPlaysAFile() throws Exception {
		assertEquals("/rock/", openAt("/rock/", "b.flac"));
		list(0, "live", 6, "a.flac", 6, "b.flac");
		until(() -> popup() != null);
		assertEquals("/rock/", title());
		assertEquals("返回", row(0).getText().toString());
		assertEquals(Color.WHITE, row(2).getCurrentTextColor());
		// Row 3 is b.flac, the playing file, in orange; a.flac stays white.
		assertEquals(0xFFFF8000, row(3).getCurrentTextColor());
		pick(1);
		assertEquals("/rock/live/", listRequest());
		list(3, "x.mp3");
		until(() -> title().equals("/rock/live/"));
		pick(1);
		// A play request: command 0, the disk id, one byte, then the folder and the file name as
		// zero-terminated UTF-16LE strings.
		ByteBuffer play = recv(CTRL);
		assertEquals(0, play.get());
		assertEquals(1, play.getInt());
		play.get();
		assertEquals("/rock/live/", string(play, -1));
		assertEquals("x.mp3", string(play, -1));
		assertNull(popup());
	}

	@Test
	public void goesUpToTheDisksAndIgnoresStaleReplies() throws Exception {
		openAt("/music/rock/", "b.flac");
		list(6, "b.flac");
		until(() -> popup() != null);
		// The up request is first answered with the previous request's random id. The app must
		// drop that reply, so the title waits for the reply carrying the current id.
		int stale = random;
		pick(0);
		assertEquals("/music/", listRequest());
		int current = random;
		random = stale;
		list(6, "old.flac");
		random = current;
		list(0, "jazz", 0, "rock");
		until(() -> title().equals("/music/"));
		// Going up selects the folder just left: back, jazz, rock puts rock at position 2.
		assertEquals(2, rows().getSelectedItemPosition());
		pick(0);
		assertEquals("/", listRequest());
		list(0, "music");
		// At the disk's root the title is the disk name, and going back from there asks for the
		// disk list.
		until(() -> title().equals("USB/"));
		pick(0);
		recv(DISKS);
		send(packet(DISKS, (short) 2, 1, "USB", 2, "SD"));
		until(() -> title().equals(activity.getString(R.string.string_device_list)));
		assertEquals("SD", row(1).getText().toString());
		pick(1);
		assertEquals("/", listRequest());
		assertEquals(2, disk);
		list();
		until(() -> title().equals("SD/"));
		popup().getContentView().findViewById(R.id.music_list_close_btn).performClick();
		assertNull(popup());
	}

	@Test
	public void listErrorsShowAndClose() throws Exception {
		discover(playing("Blue Train"));
		send(packet(DISKS, (short) 0));
		// An empty disk list makes the list button show an error instead of sending a request.
		until(() -> app.cur_disk_list.length == 0);
		press(R.id.list_btn);
		assertEquals(activity.getString(R.string.string_get_list_error), message(shown()));
		click(AlertDialog.BUTTON_POSITIVE);
		send(packet(DISKS, (short) 1, 1, "USB"));
		recv(PATH);
		send(packet(PATH, 1, "/rock/", (byte) 0, "b.flac"));
		until(() -> app.cur_disk_list.length == 1 && app.cur_path.equals("/rock/"));
		press(R.id.list_btn);
		listRequest();
		// Unanswered, the request is sent again each second of looper time with the same path.
		for (int i = 1; i < 15; i++) {
			run(1000);
			assertEquals("/rock/", listRequest());
		}
		// List type 2 marks a missing folder; a second later the error dialog is up.
		send(packet(FILES, random, (short) 0, (short) 0, (byte) 2));
		listRequest();
		run(1000);
		assertEquals(activity.getString(R.string.string_get_list_error), message(shown()));
		click(AlertDialog.BUTTON_POSITIVE);
		// A reply arriving after the error still fills the list but opens no popup.
		list(6, "b.flac");
		until(() -> app.file_list_count == 1);
		assertNull(popup());
	}

	@Test
	public void closesWhenItsDiskIsRemoved() throws Exception {
		openAt("/rock/", "b.flac");
		assertEquals(activity.getString(R.string.string_get_list), message(shown()));
		// A disk list without disk 1, the disk being opened, closes the loading dialog.
		send(packet(DISKS, (short) 1, 2, "SD"));
		until(() -> shown() == null);
		send(packet(DISKS, (short) 1, 1, "USB"));
		until(() -> app.cur_disk_list[0].partion_id == 1);
		press(R.id.list_btn);
		listRequest();
		list(6, "b.flac");
		until(() -> popup() != null);
		// On a removal notice the app asks for the disks again, and losing disk 1 closes the open
		// popup.
		send(packet(REMOVE));
		recv(DISKS);
		send(packet(DISKS, (short) 1, 2, "SD"));
		until(() -> popup() == null);
	}
}
