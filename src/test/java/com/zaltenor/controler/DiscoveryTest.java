package com.zaltenor.controler;

import static org.junit.Assert.*;
import static player.PlayerStandIn.*;

import android.app.AlertDialog;

import org.junit.Test;

public class DiscoveryTest extends RemoteCase {
	@Test
	public void findsThePlayerAndShowsItsTrack() throws Exception {
		start(true);
		until(() -> shown() != null);
		assertEquals(activity.getString(R.string.discover_device), message(shown()));
		recv(FIND);
		DeviceInfo info = playing("Blue Train");
		info.sample_rate = 96000;
		send(info(info));
		recv(DISKS);
		send(packet(DISKS, (short) 1, 1, "USB"));
		until(() -> activity.findViewById(R.id.audio_title) != null);
		assertEquals("Blue Train", text(R.id.audio_title));
		assertEquals("96KHZ", text(R.id.auido_sample_rate));
		assertNull(shown());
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
}
