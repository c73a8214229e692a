/*
 * Feeds hand-made datagrams to the app's receiver and checks what it stores in MainApplication or
 * shows on screen. The cases are file-list chunks with their random id, total, first index and
 * list type; payloads too short to parse; a device info cut off before its volume fields; and path
 * reports.
 */
package com.zaltenor.controler;

import static org.junit.Assert.*;
import static player.PlayerStandIn.*;

import android.database.DataSetObserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class NetworkRecvTest extends RemoteCase {
	@Test
	public void fileListsJoinChunksAndRestart() throws Exception {
		discover(playing("Blue Train"));
		// Fields: random id 7, total 3, first index 0, list type 0 (more to come), then the
		// entries.
		send(packet(FILES, 7, (short) 3, (short) 0, (byte) 0, entry(0, "a"), entry(6, "b")));
		until(() -> app.file_list_count == 2);
		send(packet(FILES, 7, (short) 3, (short) 2, (byte) 1, entry(6, "c")));
		until(() -> app.file_list_count == 3);
		assertEquals("c", app.cur_file_list[2].file_name);
		// A chunk from index 0 with the same id starts the list over.
		send(packet(FILES, 7, (short) 3, (short) 0, (byte) 0, entry(6, "x")));
		until(() -> app.file_list_count == 1);
		assertEquals("x", app.cur_file_list[0].file_name);
		// A new id restarts the list even though this chunk begins at index 1.
		send(packet(FILES, 8, (short) 3, (short) 1, (byte) 0, entry(6, "y"), entry(6, "z")));
		until(() -> app.file_list_ramdom_id == 8);
		assertEquals(2, app.file_list_count);
		assertEquals("y", app.cur_file_list[0].file_name);
		// The second entry claims 10 characters but carries one, so only the first entry is kept.
		send(packet(FILES, 9, (short) 2, (short) 0, (byte) 1, entry(6, "a"), new byte[] { 6, 10, 'x', 0 }));
		until(() -> app.file_list_ramdom_id == 9);
		assertEquals(1, app.file_list_count);
	}

	@Test
	public void shortPayloadsAreIgnored() throws Exception {
		discover(playing("Blue Train"));
		// Each of these is shorter than its fields; none may change the state checked below.
		send(packet(INFO, 1, 2, 3));
		send(packet(FILES, 1));
		send(packet(PATH, 1));
		send(packet(DISKS));
		send(info(playing("Next")));
		until(() -> text(R.id.audio_title).equals("Next"));
		assertEquals(1, app.cur_disk_list.length);
		assertEquals("", app.cur_path);
		assertNull(app.cur_file_list);
	}

	@Test
	public void deviceInfoWithoutVolumeKeepsIt() throws Exception {
		discover(playing("Blue Train"));
		DeviceInfo d = playing("Next");
		d.cur_vol = 9;
		byte[] data = info(d);
		data = Arrays.copyOf(data, data.length - 2);
		// Drops max_vol and cur_vol, then rewrites the payload length at offset 4, which excludes
		// the 6-byte header.
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putShort(4, (short) (data.length - 6));
		send(data);
		until(() -> text(R.id.audio_title).equals("Next"));
		// The volume keeps its earlier value 5, not the 9 that was cut off.
		assertEquals("05", text(R.id.vol_text_view));
	}

	@Test
	public void currentPathIsPassedOnOnlyWhenItChanges() throws Exception {
		openAt("/rock/", "b.flac");
		list(6, "a.flac", 6, "b.flac");
		until(() -> popup() != null);
		int[] changes = { 0 };
		rows().getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Same folder and file as before, so the adapter must not be notified.
		send(packet(PATH, 1, "/rock/", (byte) 0, "b.flac"));
		send(info(playing("Next")));
		until(() -> text(R.id.audio_title).equals("Next"));
		assertEquals(0, changes[0]);
		send(packet(PATH, 1, "/rock/", (byte) 0, "a.flac"));
		until(() -> changes[0] == 1);
		// Row 1 is a.flac, now the playing file.
		assertEquals(0xFFFF8000, row(1).getCurrentTextColor());
	}
}
