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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs MainActivity as the phone does and plays the device with a UDP socket on port 5007, building
 * its datagrams with the player stand-in's packet(). The main looper's clock, which times the app's
 * Handler messages, moves only as the tests wait or skip ahead (run): animations do not move it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteCase {
	DatagramSocket player;
	SocketAddress peer;
	List<DatagramPacket> kept = new ArrayList<>();
	int disk, random;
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
		ShadowChoreographer.setPaused(true);
		player = new DatagramSocket(5007);
	}

	@After
	public void leave() {
		if (controller != null)
			controller.pause();
		player.close();
	}

	void start(boolean wifi) {
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.get();
		app = (MainApplication) activity.getApplication();
		wifi(activity, wifi);
		controller.create().start().resume();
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

	/** Discovery, the current path answered, then the list button and the file-list request's path. */
	String openAt(String path, String file) throws Exception {
		discover(playing("Blue Train"));
		recv(PATH);
		send(packet(PATH, 1, path, (byte) 0, file));
		until(() -> app.cur_path.equals(path));
		press(R.id.list_btn);
		return listRequest();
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

	/** The next datagram with this opcode from the app, its payload ready to read; others are kept for later. */
	ByteBuffer recv(int op) throws Exception {
		player.setSoTimeout(10);
		long end = System.currentTimeMillis() + 5000;
		for (int i = 0; ; i++) {
			if (i == kept.size()) {
				run(10);
				DatagramPacket p = new DatagramPacket(new byte[1472], 1472);
				try {
					player.receive(p);
				} catch (SocketTimeoutException e) {
					assertTrue(String.format("no request %08X", op), System.currentTimeMillis() < end);
					i--;
					continue;
				}
				kept.add(p);
			}
			DatagramPacket p = kept.get(i);
			ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
			if (b.getInt() == op) {
				kept.remove(i);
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

	/** The path of the next file-list request; its disk and random id are kept for the answer. */
	String listRequest() throws Exception {
		ByteBuffer b = recv(FILES);
		disk = b.getInt();
		random = b.getInt();
		b.get();
		return string(b, b.getShort());
	}

	/** Answers the last file-list request in one datagram: type, name, type, name... */
	void list(Object... entries) throws Exception {
		List<Object> fields = new ArrayList<>(Arrays.asList(random, (short) (entries.length / 2), (short) 0, (byte) 1));
		for (int i = 0; i < entries.length; i += 2)
			fields.add(entry((Integer) entries[i], (String) entries[i + 1]));
		send(packet(FILES, fields.toArray()));
	}

	/** A file-list entry: type, name length and name. */
	static byte[] entry(int type, String name) {
		byte[] utf16 = name.getBytes(StandardCharsets.UTF_16LE);
		byte[] entry = Arrays.copyOf(new byte[] { (byte) type, (byte) name.length() }, 2 + utf16.length);
		System.arraycopy(utf16, 0, entry, 2, utf16.length);
		return entry;
	}

	void send(byte[] data) throws Exception {
		player.send(new DatagramPacket(data, data.length, peer));
	}

	/** Runs the main looper, with short real sleeps for the app's UDP thread, until the condition holds. */
	static void until(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			run(20);
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Dialog shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String message(Dialog dialog) {
		if (dialog == null)
			return null;
		TextView text = dialog.findViewById(android.R.id.message);
		if (text == null)
			text = dialog.findViewById(R.id.id_tv_loadingmsg);
		return text == null ? null : text.getText().toString();
	}

	/** Presses a button of the alert dialog on screen. */
	static void click(int which) {
		((AlertDialog) shown()).getButton(which).performClick();
		run(20);
	}

	/** Runs the main looper for this long on its clock. */
	static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	static ListView rows() {
		return popup().getContentView().findViewById(R.id.music_list_view);
	}

	static TextView row(int position) {
		return rows().getAdapter().getView(position, null, rows()).findViewById(R.id.file_name);
	}

	/** Taps a row, then lets the frame after the tap run. */
	static void pick(int position) {
		rows().performItemClick(null, position, position);
		run(20);
	}

	static String title() {
		return ((TextView) popup().getContentView().findViewById(R.id.music_list_title)).getText().toString();
	}

	void press(int id) {
		activity.findViewById(id).performClick();
	}

	/** The drawable resource that a view's background was made from. */
	int background(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
