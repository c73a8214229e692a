package com.zaltenor.controler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static player.PlayerStandIn.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs MainActivity as the phone does and plays the device with a UDP socket on port 5007, building
 * its datagrams with the player stand-in's packet().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteCase {
	DatagramSocket player;
	SocketAddress peer;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	MainApplication app;

	/** The phone's Wi-Fi: connected at 127.0.0.1/8 (the loopback network), or off. */
	static void wifi(Context context, boolean on) {
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, on));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		shadowOf(context.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
	}

	@Before
	public void bindPlayer() throws Exception {
		player = new DatagramSocket(5007);
	}

	@After
	public void leave() {
		if (controller != null)
			controller.pause();
		player.close();
	}

	MainActivity start(boolean wifi) {
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.get();
		app = (MainApplication) activity.getApplication();
		wifi(activity, wifi);
		controller.create().start().resume();
		return activity;
	}

	/** Discovery answered with this device info and one disk, then the play screen. */
	void discover(DeviceInfo info) throws Exception {
		start(true);
		recv(FIND);
		send(info(info));
		recv(DISKS);
		send(packet(DISKS, (short) 1, 1, "USB"));
		until(() -> activity.findViewById(R.id.play_music_btn) != null);
	}

	static DeviceInfo playing(String title) {
		DeviceInfo d = new DeviceInfo();
		d.play_status = 1;
		d.file_type = 6;
		d.sample_size = 24;
		d.sample_rate = 44100;
		d.cur_time = 125;
		d.total_time = 250;
		d.cur_partion_id = 1;
		d.file_title = title;
		d.file_artist = "USB";
		d.file_album = "rock";
		d.max_vol = 30;
		d.cur_vol = 5;
		return d;
	}

	static byte[] info(DeviceInfo d) {
		return packet(INFO, 1, 2, 3, d.repeat_mode, d.mute_status, d.play_status, d.screen_status, d.file_type,
				d.sample_size, d.sample_rate, d.bit_rate, d.cur_time * 1000, d.total_time * 1000, d.cur_partion_id,
				str(d.file_title), str(d.file_artist), str(d.file_album), d.max_vol, d.cur_vol);
	}

	static String str(String s) {
		return s == null ? "" : s;
	}

	/** The next datagram with this opcode from the app, its payload ready to read; others are skipped. */
	ByteBuffer recv(int op) throws Exception {
		player.setSoTimeout(5000);
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[1472], 1472);
			try {
				player.receive(p);
			} catch (SocketTimeoutException e) {
				fail(String.format("no request %08X", op));
			}
			ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
			if (b.getInt() == op) {
				peer = p.getSocketAddress();
				b.getShort();
				return b.slice().order(ByteOrder.LITTLE_ENDIAN);
			}
		}
	}

	/** The control byte of the next control request. */
	int ctrl() throws Exception {
		return recv(CTRL).get();
	}

	void send(byte[] data) throws Exception {
		player.send(new DatagramPacket(data, data.length, peer));
	}

	/** Runs the main looper, with short real sleeps for the app's UDP thread, until the condition holds. */
	static void until(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static String message(Dialog dialog) {
		TextView text = dialog.findViewById(android.R.id.message);
		if (text == null)
			text = dialog.findViewById(R.id.id_tv_loadingmsg);
		return text == null ? null : text.getText().toString();
	}

	static Dialog shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Presses a button of the alert dialog on screen. */
	static void click(int which) {
		((AlertDialog) shown()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
