/*
 * Runs a single-threaded UDP loop: run() calls tick() before each receive, which waits at most 200
 * ms, so the playing position advances by wall-clock time and disk folders are rechecked at most
 * once a second. Each datagram of six bytes or more sets the reply address and goes to answer(),
 * which replies from the shared fields (disk, folder, file, status, position, volume). A SHUT
 * request is answered and ends the loop. packet() and string() are public so the app's tests build
 * and read the same little-endian framing: a four-byte opcode, a two-byte payload length, then the
 * fields.
 */
package player;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the networked music player that the app controls (a device, not rebuilt here).
 * It answers the app's UDP requests on port 5007 from its own state, serves folders as its disks
 * and plays their files by the clock only: it decodes nothing, and every track lasts TRACK_MS.
 * Run: java stubs/player/PlayerStandIn.java [folder...] (default: the folders in stubs/sample).
 */
public class PlayerStandIn {
	static final int PORT = 5007;
	static final int TRACK_MS = 180000;
	static final int MAX_VOL = 30;
	public static final int HEART = 0x43544C00, FIND = 0x43544C01, CTRL = 0x43544C02, SHUT = 0x43544C03,
			PATH = 0x43544C04, DISKS = 0x43544C05, FILES = 0x43544C06, INFO = 0x43544C07,
			INSERT = 0x43544C08, REMOVE = 0x43544C09;
	/** File types by extension, as the app's FinalData.file_type numbers. */
	static final List<String> TYPES = Arrays.asList("", "", "", "mp3", "wav", "ape", "flac", "wma", "dts",
			"aac", "dsf", "dff", "", "", "aiff", "m4a");

	final File[] disks;
	boolean[] present;
	DatagramSocket socket;
	SocketAddress sender;
	int status, repeat, mute, screen = 1, volume = 15, disk;
	String folder = "/", file = "";
	long position, clock = System.currentTimeMillis(), checked;

	public PlayerStandIn(File[] disks) {
		this.disks = disks;
		present = new boolean[disks.length];
		for (int i = 0; i < disks.length; i++) {
			present[i] = disks[i].isDirectory();
			if (disk == 0 && present[i] && findFirst(i + 1, "/"))
				status = 1;
		}
	}

	public static void main(String[] args) throws Exception {
		File[] disks;
		if (args.length > 0) {
			disks = new File[args.length];
			for (int i = 0; i < args.length; i++)
				disks[i] = new File(args[i]);
		} else {
			disks = new File("stubs/sample").listFiles(File::isDirectory);
			Arrays.sort(disks);
		}
		new PlayerStandIn(disks).run();
	}

	/** Serves requests until a shutdown request. */
	public void run() throws Exception {
		socket = new DatagramSocket(PORT);
		socket.setSoTimeout(200);
		System.out.println("player: listening on UDP " + PORT + ", disks " + Arrays.toString(disks));
		try {
			while (true) {
				tick();
				DatagramPacket p = new DatagramPacket(new byte[1472], 1472);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				ByteBuffer in = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				if (in.remaining() < 6)
					continue;
				sender = p.getSocketAddress();
				int op = in.getInt();
				in.getShort();
				if (op == SHUT) {
					send(packet(SHUT));
					return;
				}
				answer(op, in);
			}
		} finally {
			socket.close();
		}
	}

	void answer(int op, ByteBuffer in) throws Exception {
		if (op == FIND || op == HEART) {
			send(deviceInfo());
		} else if (op == DISKS) {
			List<Object> fields = new ArrayList<>();
			for (int i = 0; i < disks.length; i++)
				if (present[i])
					fields.addAll(Arrays.asList(i + 1, disks[i].getName()));
			fields.add(0, (short) (fields.size() / 2));
			send(packet(DISKS, fields.toArray()));
		} else if (op == PATH) {
			send(packet(PATH, disk, folder, (byte) 0, file));
		} else if (op == FILES) {
			int id = in.getInt(), random = in.getInt();
			in.get();
			sendFileList(id, random, string(in, in.getShort()));
		} else if (op == CTRL) {
			control(in);
			send(deviceInfo());
		}
	}

	void control(ByteBuffer in) {
		int cmd = in.get();
		if (cmd == 0) {
			int id = in.getInt();
			in.get();
			String path = string(in, -1), name = string(in, -1);
			if (!play(id, path, name))
				return;
		} else if (cmd == 1 && status == 1) {
			status = 2;
		} else if (cmd == 2 && status == 2) {
			status = 1;
		} else if (cmd == 3 || cmd == 4) {
			position = Math.max(0, Math.min(TRACK_MS - 1, position + (cmd == 3 ? 10000 : -10000)));
		} else if (cmd == 5 || cmd == 6) {
			step(cmd == 6 ? 1 : -1);
		} else if (cmd == 7) {
			repeat = in.get();
		} else if (cmd == 8 || cmd == 9) {
			mute = cmd == 8 ? 1 : 0;
		} else if (cmd == 10 || cmd == 11) {
			screen = cmd == 11 ? 1 : 0;
		} else if (cmd == 12 || cmd == 13) {
			volume = Math.max(0, Math.min(MAX_VOL, volume + (cmd == 12 ? 1 : -1)));
		}
	}

	/** Advances the playing track by the clock, and reports disk folders that come or go. */
	void tick() throws Exception {
		long now = System.currentTimeMillis();
		if (status == 1) {
			position += now - clock;
			if (position >= TRACK_MS)
				step(1);
		}
		clock = now;
		if (now - checked < 1000)
			return;
		checked = now;
		for (int i = 0; i < disks.length; i++) {
			boolean here = disks[i].isDirectory();
			if (here == present[i])
				continue;
			present[i] = here;
			if (!here && disk == i + 1)
				status = 0;
			if (sender != null)
				send(packet(here ? INSERT : REMOVE));
		}
	}

	/** Plays a file of a disk's folder; false when it is not there. */
	boolean play(int id, String path, String name) {
		if (id < 1 || id > disks.length || !present[id - 1] || !new File(disks[id - 1], path + name).isFile())
			return false;
		disk = id;
		folder = path;
		file = name;
		position = 0;
		status = 1;
		return true;
	}

	/** The next or previous playable file of the current folder, wrapping round. */
	void step(int by) {
		if (disk == 0)
			return;
		List<String> names = playable(new File(disks[disk - 1], folder));
		int at = names.indexOf(file);
		if (!names.isEmpty())
			play(disk, folder, names.get(Math.floorMod(at + by, names.size())));
	}

	boolean findFirst(int id, String path) {
		File dir = new File(disks[id - 1], path);
		List<String> names = playable(dir);
		if (!names.isEmpty())
			return play(id, path, names.get(0));
		for (File sub : sorted(dir))
			if (sub.isDirectory() && findFirst(id, path + sub.getName() + "/"))
				return true;
		return false;
	}

	static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	static List<String> playable(File dir) {
		List<String> names = new ArrayList<>();
		for (File f : sorted(dir))
			if (f.isFile() && type(f.getName()) > 2)
				names.add(f.getName());
		return names;
	}

	static int type(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? -1 : TYPES.indexOf(name.substring(dot + 1).toLowerCase());
	}

	/** A folder's listing in datagrams of at most 1472 bytes: list type 0, the last one 1, or 2 when missing. */
	void sendFileList(int id, int random, String path) throws Exception {
		File dir = id < 1 || id > disks.length || !present[id - 1] ? null : new File(disks[id - 1], path);
		if (dir == null || !dir.isDirectory()) {
			send(packet(FILES, random, (short) 0, (short) 0, (byte) 2));
			return;
		}
		List<byte[]> entries = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++)
			for (File f : sorted(dir)) {
				int type = f.isDirectory() ? 0 : type(f.getName());
				if ((pass == 0) != (type == 0) || type < 0 || f.getName().length() > 255)
					continue;
				byte[] name = f.getName().getBytes(StandardCharsets.UTF_16LE);
				ByteBuffer e = ByteBuffer.allocate(2 + name.length);
				e.put((byte) type).put((byte) (name.length / 2)).put(name);
				entries.add(e.array());
			}
		int first = 0;
		do {
			List<Object> chunk = new ArrayList<>(Arrays.asList(random, (short) entries.size(), (short) first, (byte) 0));
			int size = 15, next = first;
			for (; next < entries.size() && size + entries.get(next).length <= 1472; next++) {
				chunk.add(entries.get(next));
				size += entries.get(next).length;
			}
			chunk.set(3, (byte) (next == entries.size() ? 1 : 0));
			send(packet(FILES, chunk.toArray()));
			first = next;
		} while (first < entries.size());
	}

	byte[] deviceInfo() {
		int type = disk == 0 ? 0 : type(file);
		boolean dsd = type == 10 || type == 11;
		String title = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
		String album = folder.equals("/") ? "" : new File(folder).getName();
		return packet(INFO, 1, 1, 1, (byte) repeat, (byte) mute, (byte) status, (byte) screen, (byte) type,
				(byte) (dsd ? 1 : type == 6 ? 24 : 16), dsd ? 176400 : type == 6 ? 96000 : 44100,
				type == 3 ? 320 : 0, (int) position, status == 0 ? 0 : TRACK_MS, disk, title,
				disk == 0 ? "" : disks[disk - 1].getName(), album, (byte) MAX_VOL, (byte) volume);
	}

	/** Reads a UTF-16LE string of count units, or up to a zero unit when count is -1. */
	public static String string(ByteBuffer in, int count) {
		StringBuilder s = new StringBuilder();
		while (in.remaining() >= 2 && count-- != 0) {
			char c = in.getChar();
			if (c == 0 && count < 0)
				break;
			s.append(c);
		}
		return s.toString();
	}

	/** A datagram: opcode, payload length, then ints, shorts, bytes, raw bytes and length-prefixed strings. */
	public static byte[] packet(int op, Object... fields) {
		ByteBuffer b = ByteBuffer.allocate(1472).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(op).putShort((short) 0);
		for (Object f : fields) {
			if (f instanceof Integer) b.putInt((Integer) f);
			else if (f instanceof Short) b.putShort((Short) f);
			else if (f instanceof Byte) b.put((Byte) f);
			else if (f instanceof byte[]) b.put((byte[]) f);
			else b.putShort((short) ((String) f).length()).put(((String) f).getBytes(StandardCharsets.UTF_16LE));
		}
		b.putShort(4, (short) (b.position() - 6));
		return Arrays.copyOf(b.array(), b.position());
	}

	void send(byte[] data) throws Exception {
		socket.send(new DatagramPacket(data, data.length, sender));
	}
}
