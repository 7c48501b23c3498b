package gateway;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plain stand-in for the home-automation radio gateway (a device), for running and testing the
 * app on one machine. It is not the device's firmware: it follows ../shared/protocol.md and the
 * wire format in ConnectionThread's class comment, keeps users, settings, time-event records,
 * paired sensors, files and a pool of free serials in memory (files in a folder), and answers every
 * frame the app sends from that state. It has no radio: it logs each transmission it is asked to
 * make, and what it "hears" (a remote's key while cloning, a sensor while searching, a sensor's
 * state change) is given by a test's call or a typed command. It starts with one admin account,
 * admin / admin1.
 * <p>
 * By hand: {@code Gateway [controlPort [tftpPort]]}, then type commands (help lists them).
 */
public class Gateway {

	// Frame types and error codes, as the app's ConnectionThreadFrameTypes and ConnectionThreadFrameErrors.
	static final int KEEP_ALIVE = 0, LOGIN = 1, LOGGED_IN = 2, LOGOUT = 3, LOGGED_OUT = 4, USER_LIST = 5,
			USER_ADD = 6, USER_DELETE = 7, CHANGE_MY_PASS = 8, ADMIN_CHANGE_PASS = 9, ADMIN_CHANGE_RIGHTS = 0x0a,
			SAVE_GENERIC_VAR = 0x0c, FILE_INFO = 0x20, CANCEL = 0x100, SEND_KEY = 0x101, SEND_SEQUENCE = 0x102,
			CLONE_KEYS = 0x103, GET_CLONED_KEY = 0x104, SEND_RGB_VALUE = 0x106, GET_FREE_SERIAL = 0x107,
			SEARCH_FOR_SENSORS = 0x110, GET_FOUND_SENSOR = 0x111, SAVE_SENSOR = 0x112, GET_SENSORS_STATE = 0x113,
			CREATE_TIME_EVENT = 0x120, DELETE_TIME_EVENT = 0x123, GET_EVENT = 0x125, EDIT_EVENT = 0x126,
			GET_ALL_EVENTS = 0x127, SET_EVENT_NAME = 0x128, SET_TIME = 0x200, SET_IP_OPTIONS = 0x201,
			SET_DEVICE_NAME = 0x202, START_TFTP_SESSION = 0x300, END_TFTP_SESSION = 0x301, FAT_FILE_INFO = 0x302,
			FAT_FILE_COPY = 0x304, STATUS = 0x800, RESTART = 0x801;
	static final int READ_ERROR = 1, NOT_ENOUGHT_RIGHTS = 3, TOO_MANY = 4, BAD_DATA = 5, DATA_EXIST = 6,
			WRONG_USER = 12;

	private final DatagramSocket socket;
	private final TFTP tftp;
	private final File folder;
	private volatile boolean running = true;
	private volatile boolean silent;

	private final byte[] devId = Arrays.copyOf("GW0000123".getBytes(), 20);
	private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	private final Map<SocketAddress, String> sessions = new LinkedHashMap<SocketAddress, String>();

	private boolean dhcp = true, remote;
	private byte[] ip = { 10, 1, (byte) 168, (byte) 192 }, mask = { 0, (byte) 255, (byte) 255, (byte) 255 },
			gate = { 1, 1, (byte) 168, (byte) 192 }, remoteIp = { 0, 0, 0, 0 };
	private int remotePort;
	private byte[] version = { 2, 3, 0 };
	private String name = "Bramka";
	private long clockOffset;

	private final List<byte[]> freeSerials = new ArrayList<byte[]>();
	private final List<String> transmissions = Collections.synchronizedList(new ArrayList<String>());
	private SocketAddress cloning, searching;
	private byte[] searchedTypes = new byte[0];
	private final Map<String, byte[]> sensors = new LinkedHashMap<String, byte[]>();
	private final Map<String, Long> sensorEvents = new LinkedHashMap<String, Long>();
	private final TreeMap<Integer, byte[]> events = new TreeMap<Integer, byte[]>();
	private final Map<Integer, String> eventNames = new TreeMap<Integer, String>();

	public Gateway(int controlPort, int tftpPort) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), controlPort));
		socket.setSoTimeout(200);
		tftp = new TFTP();
		tftp.setDefaultTimeout(200);
		tftp.open(tftpPort, InetAddress.getLoopbackAddress());
		folder = Files.createTempDirectory("gateway").toFile();
		users.put("admin", new String[] { "admin1", "2" });
		setFreeSerials(16);
		start("control", this::serveControl);
		start("tftp", this::serveTftp);
	}

	/** A stand-in on free loopback ports. */
	public Gateway() throws IOException {
		this(0, 0);
	}

	private static void start(String name, Runnable r) {
		Thread t = new Thread(r, "gateway-" + name);
		t.setDaemon(true);
		t.start();
	}

	public int getControlPort() {
		return socket.getLocalPort();
	}

	public int getTftpPort() {
		return tftp.getLocalPort();
	}

	public void close() {
		running = false;
		socket.close();
		tftp.close();
	}

	/** While silent, every frame is dropped unanswered, as if the gateway were off. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public synchronized void setVersion(int major, int minor, int patch) {
		version = new byte[] { (byte) major, (byte) minor, (byte) patch };
	}

	/** Refills the pool of free serials with n keys. */
	public synchronized void setFreeSerials(int n) {
		freeSerials.clear();
		for (int i = 0; i < n; i++)
			freeSerials.add(new byte[] { (byte) (0x10 + i), 0x7a, 0x15, 0, 0, 0 });
	}

	/**
	 * The radio transmissions asked for, in order: "KEY k", "RGB k r g b", and for a scene
	 * "PRESS k +delay" and "RELEASE k +pressTime" (tenths of a second).
	 */
	public List<String> getTransmissions() {
		return transmissions;
	}

	public synchronized Map<String, String[]> getUsers() {
		return new LinkedHashMap<String, String[]>(users);
	}

	/** The logins of the open sessions. */
	public synchronized List<String> getSessions() {
		return new ArrayList<String>(sessions.values());
	}

	public File getFolder() {
		return folder;
	}

	public synchronized String getName() {
		return name;
	}

	// ------------------------------------------------------------------ what the radio "hears"

	/** A remote's key heard on air; passed on while cloning. */
	public synchronized void hearKey(byte[] key) {
		if (cloning != null)
			send(GET_CLONED_KEY, join(new byte[] { 0 }, key), cloning);
	}

	/** True while the app has cloning on (between CLONE_KEYS and CANCEL). */
	public synchronized boolean isCloning() {
		return cloning != null;
	}

	/** A sensor's 10-byte record heard on air; passed on (true) while searching for its type. */
	public synchronized boolean hearSensor(byte[] record) {
		if (searching == null)
			return false;
		boolean wanted = searchedTypes.length == 0;
		for (byte t : searchedTypes)
			wanted |= t == record[3];
		if (wanted)
			send(GET_FOUND_SENSOR, join(new byte[] { 0 }, record), searching);
		return wanted;
	}

	/** A paired sensor reports a new state (its 10-byte record); its event time restarts. */
	public synchronized void sensorEvent(byte[] record) {
		String key = hex(Arrays.copyOfRange(record, 3, 6));
		if (sensors.containsKey(key)) {
			sensors.put(key, record.clone());
			sensorEvents.put(key, System.currentTimeMillis());
		}
	}

	// ------------------------------------------------------------------ control frames

	private void serveControl() {
		byte[] buffer = new byte[65536];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				socket.receive(p);
				if (silent || p.getLength() < 24)
					continue;
				byte[] f = Arrays.copyOf(p.getData(), p.getLength());
				int type = (f[20] & 0xff) | (f[21] & 0xff) << 8;
				int len = (f[22] & 0xff) | (f[23] & 0xff) << 8;
				handle(type, Arrays.copyOfRange(f, 24, Math.min(f.length, 24 + len)), p.getSocketAddress());
			} catch (SocketTimeoutException e) {
				// poll running
			} catch (Exception e) {
				if (running)
					e.printStackTrace();
			}
		}
	}

	private void send(int type, byte[] data, SocketAddress to) {
		byte[] f = join(devId, new byte[] { (byte) type, (byte) (type >> 8), (byte) data.length,
				(byte) (data.length >> 8) }, data);
		try {
			socket.send(new DatagramPacket(f, f.length, to));
		} catch (IOException e) {
			if (running)
				e.printStackTrace();
		}
	}

	private void ok(int type, SocketAddress to, byte[]... payload) {
		send(type, join(new byte[] { 0 }, join(payload)), to);
	}

	private void error(int type, int code, SocketAddress to) {
		send(type, new byte[] { (byte) code }, to);
	}

	private synchronized void handle(int type, byte[] d, SocketAddress from) throws IOException {
		String login = sessions.get(from);
		boolean admin = login != null && users.containsKey(login) && "2".equals(users.get(login)[1]);
		switch (type) {
		case STATUS:
			ok(STATUS, from, status());
			return;
		case LOGIN: {
			String[] f = fields(d);
			String[] u = users.get(f[0]);
			if (f.length < 2 || u == null || !u[0].equals(f[1])) {
				error(LOGGED_IN, WRONG_USER, from);
			} else {
				sessions.put(from, f[0]);
				ok(LOGGED_IN, from, u[1].getBytes());
			}
			return;
		}
		}
		if (login == null || !users.containsKey(login)) {
			error(type == LOGOUT ? LOGGED_OUT : type, NOT_ENOUGHT_RIGHTS, from);
			return;
		}
		switch (type) {
		case KEEP_ALIVE:
			ok(type, from);
			return;
		case LOGOUT:
			sessions.remove(from);
			ok(LOGGED_OUT, from);
			return;
		case SEND_KEY:
			transmissions.add("KEY " + hex(d));
			ok(type, from);
			return;
		case SEND_RGB_VALUE:
			transmissions.add("RGB " + hex(Arrays.copyOf(d, d.length - 3)) + " " + (d[d.length - 3] & 0xff) + " "
					+ (d[d.length - 2] & 0xff) + " " + (d[d.length - 1] & 0xff));
			ok(type, from);
			return;
		case SEND_SEQUENCE:
			// Each button: its press after the delay, its release (key byte 3 + 1) after the press time.
			for (int i = 0; i + 10 <= d.length; i += 10) {
				byte[] key = Arrays.copyOfRange(d, i, i + 6);
				transmissions.add("PRESS " + hex(key) + " +" + u16(d, i + 6));
				key[3]++;
				transmissions.add("RELEASE " + hex(key) + " +" + u16(d, i + 8));
			}
			ok(type, from);
			return;
		case GET_FREE_SERIAL:
			if (freeSerials.isEmpty())
				error(type, TOO_MANY, from);
			else
				ok(type, from, freeSerials.remove(0));
			return;
		case CLONE_KEYS:
			cloning = from;
			ok(type, from);
			return;
		case SEARCH_FOR_SENSORS:
			searching = from;
			searchedTypes = d.clone();
			ok(type, from);
			return;
		case CANCEL:
			cloning = null;
			searching = null;
			ok(type, from);
			return;
		case SAVE_SENSOR:
			if (d.length < 9) {
				error(type, BAD_DATA, from);
			} else {
				String key = hex(Arrays.copyOfRange(d, 3, 6));
				sensors.put(key, Arrays.copyOf(d, 10));
				sensorEvents.put(key, -1L);
				ok(type, from);
			}
			return;
		case GET_SENSORS_STATE: {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, byte[]> s : sensors.entrySet()) {
				long at = sensorEvents.get(s.getKey());
				long t = at < 0 ? 0xFFFFFFFFL : (System.currentTimeMillis() - at) / 1000;
				out.write(new byte[] { (byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24) }, 0, 4);
				out.write(s.getValue(), 0, 10);
			}
			ok(type, from, out.toByteArray());
			return;
		}
		case USER_LIST: {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, String[]> u : users.entrySet()) {
				byte[] r = Base64.getEncoder().encode((u.getKey() + ":" + u.getValue()[1]).getBytes());
				out.write(r, 0, r.length);
				out.write(13);
				out.write(10);
			}
			ok(type, from, out.toByteArray());
			return;
		}
		case GET_ALL_EVENTS: {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<Integer, byte[]> e : events.entrySet()) {
				byte[] n = eventNames.get(e.getKey()).getBytes("UTF-8");
				out.write(new byte[] { (byte) (int) e.getKey(), e.getValue()[1], (byte) n.length }, 0, 3);
				out.write(n, 0, n.length);
			}
			ok(type, from, out.toByteArray());
			return;
		}
		case GET_EVENT:
			if (d.length < 1 || !events.containsKey(d[0] & 0xff))
				error(type, READ_ERROR, from);
			else {
				byte[] n = eventNames.get(d[0] & 0xff).getBytes("UTF-8");
				ok(type, from, events.get(d[0] & 0xff), new byte[] { (byte) n.length }, n);
			}
			return;
		case START_TFTP_SESSION:
		case END_TFTP_SESSION:
			ok(type, from);
			return;
		case FILE_INFO: {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String f : folder.list()) {
				out.write(f.getBytes(), 0, f.getBytes().length);
				out.write(0);
			}
			ok(type, from, out.toByteArray());
			return;
		}
		case FAT_FILE_INFO: {
			File f = new File(folder, new String(d).split("\0")[0]);
			if (!f.isFile())
				error(type, READ_ERROR, from);
			else
				ok(type, from, le32(f.length()));
			return;
		}
		}
		if (!admin) {
			error(type, NOT_ENOUGHT_RIGHTS, from);
			return;
		}
		adminFrame(type, d, from);
	}

	/** Frames that change the gateway; only an admin may send them. */
	private void adminFrame(int type, byte[] d, SocketAddress from) throws IOException {
		switch (type) {
		case SET_TIME: {
			if (d.length < 5 || d[1] < 1 || d[1] > 12 || d[2] < 1 || d[2] > 31 || d[3] < 0 || d[3] > 23 || d[4] < 0
					|| d[4] > 59) {
				error(type, BAD_DATA, from);
				return;
			}
			Calendar c = Calendar.getInstance();
			c.set(2000 + d[0], d[1] - 1, d[2], d[3], d[4], 0);
			clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
			ok(type, from);
			return;
		}
		case SET_IP_OPTIONS:
			if (d.length < 13) {
				error(type, BAD_DATA, from);
				return;
			}
			dhcp = d[0] != 0;
			ip = Arrays.copyOfRange(d, 1, 5);
			mask = Arrays.copyOfRange(d, 5, 9);
			gate = Arrays.copyOfRange(d, 9, 13);
			ok(type, from);
			return;
		case SAVE_GENERIC_VAR:
			if (d.length < 8) {
				error(type, BAD_DATA, from);
				return;
			}
			remote = d[0] != 0;
			remotePort = u16(d, 2);
			remoteIp = Arrays.copyOfRange(d, 4, 8);
			ok(type, from);
			return;
		case SET_DEVICE_NAME:
			name = new String(d);
			ok(type, from);
			return;
		case RESTART:
			transmissions.add("RESTART");
			sessions.clear();
			return;
		case USER_ADD: {
			String[] f = fields(d);
			if (f.length < 3 || f[0].isEmpty())
				error(type, BAD_DATA, from);
			else if (users.containsKey(f[0]))
				error(type, DATA_EXIST, from);
			else if (users.size() >= 10)
				error(type, TOO_MANY, from);
			else {
				users.put(f[0], new String[] { f[1], f[2] });
				ok(type, from);
			}
			return;
		}
		case ADMIN_CHANGE_RIGHTS:
		case ADMIN_CHANGE_PASS: {
			String[] f = fields(d);
			if (f.length < 2 || !users.containsKey(f[0]))
				error(type, READ_ERROR, from);
			else {
				users.get(f[0])[type == ADMIN_CHANGE_RIGHTS ? 1 : 0] = f[1];
				ok(type, from);
			}
			return;
		}
		case USER_DELETE: {
			String[] f = fields(d);
			if (users.remove(f[0]) == null)
				error(type, READ_ERROR, from);
			else
				ok(type, from);
			return;
		}
		case FAT_FILE_COPY: {
			String[] n = new String(d).split("\0");
			File src = new File(folder, n[0]);
			if (n.length < 2 || !src.isFile())
				error(type, READ_ERROR, from);
			else {
				Files.write(new File(folder, n[1]).toPath(), Files.readAllBytes(src.toPath()));
				ok(type, from);
			}
			return;
		}
		case CREATE_TIME_EVENT: {
			if (events.size() >= 50) {
				error(type, TOO_MANY, from);
				return;
			}
			int id = 1;
			while (events.containsKey(id))
				id++;
			byte[] record = new byte[24];
			record[0] = (byte) id;
			events.put(id, record);
			eventNames.put(id, new String(d, "UTF-8"));
			ok(type, from, new byte[] { (byte) id });
			return;
		}
		case EDIT_EVENT:
		case SET_EVENT_NAME:
		case DELETE_TIME_EVENT: {
			int id = d.length > 0 ? d[0] & 0xff : -1;
			if (!events.containsKey(id)) {
				error(type, READ_ERROR, from);
			} else {
				if (type == EDIT_EVENT)
					events.put(id, d.clone());
				else if (type == SET_EVENT_NAME)
					eventNames.put(id, new String(d, 1, d.length - 1, "UTF-8"));
				else {
					events.remove(id);
					eventNames.remove(id);
				}
				ok(type, from);
			}
			return;
		}
		default:
			error(type, BAD_DATA, from);
		}
	}

	private byte[] status() {
		byte[] s = new byte[52];
		s[0] = (byte) (0x1E | (dhcp ? 1 : 0));
		System.arraycopy(ip, 0, s, 4, 4);
		System.arraycopy(mask, 0, s, 8, 4);
		System.arraycopy(gate, 0, s, 12, 4);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		s[16] = (byte) (c.get(Calendar.YEAR) - 2000);
		s[17] = (byte) (c.get(Calendar.MONTH) + 1);
		s[18] = (byte) c.get(Calendar.DAY_OF_MONTH);
		s[19] = (byte) c.get(Calendar.HOUR_OF_DAY);
		s[20] = (byte) c.get(Calendar.MINUTE);
		System.arraycopy(new byte[] { 1, 2, 3, 4, 5, 6 }, 0, s, 22, 6);
		System.arraycopy(version, 0, s, 28, 3);
		s[32] = (byte) (remote ? 1 : 0);
		s[34] = (byte) remotePort;
		s[35] = (byte) (remotePort >> 8);
		System.arraycopy(remoteIp, 0, s, 36, 4);
		return join(s, name.getBytes());
	}

	/** The fields of a User-encoded request: Base64 of "a:b:c" with "\\" and "\;" escapes. */
	private static String[] fields(byte[] d) {
		String text = new String(Base64.getMimeDecoder().decode(new String(d).trim()));
		List<String> fields = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' && i + 1 < text.length()) {
				char next = text.charAt(++i);
				sb.append(next == ';' ? ':' : next);
			} else if (ch == ':') {
				fields.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		fields.add(sb.toString());
		return fields.toArray(new String[0]);
	}

	// ------------------------------------------------------------------ TFTP (RFC 1350, octet mode)

	private void serveTftp() {
		while (running) {
			try {
				TFTPPacket p = tftp.receive();
				if (p instanceof TFTPReadRequestPacket)
					read((TFTPReadRequestPacket) p);
				else if (p instanceof TFTPWriteRequestPacket)
					write((TFTPWriteRequestPacket) p);
			} catch (SocketTimeoutException e) {
				// poll running
			} catch (Exception e) {
				if (running)
					e.printStackTrace();
			}
		}
	}

	private void read(TFTPReadRequestPacket r) throws Exception {
		TFTP t = new TFTP();
		t.setDefaultTimeout(1000);
		t.open();
		try {
			File f = new File(folder, r.getFilename());
			if (!f.isFile()) {
				t.send(new TFTPErrorPacket(r.getAddress(), r.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, "no file"));
				return;
			}
			byte[] data = Files.readAllBytes(f.toPath());
			int block = 1, off = 0, n;
			do {
				n = Math.min(512, data.length - off);
				TFTPDataPacket packet = new TFTPDataPacket(r.getAddress(), r.getPort(), block, data, off, n);
				for (int attempt = 0;; attempt++) {
					t.send(packet);
					try {
						TFTPPacket a = t.receive();
						if (a instanceof TFTPAckPacket && ((TFTPAckPacket) a).getBlockNumber() == block)
							break;
					} catch (SocketTimeoutException e) {
						if (attempt == 3)
							return;
					}
				}
				off += n;
				block++;
			} while (n == 512);
		} finally {
			t.close();
		}
	}

	private void write(TFTPWriteRequestPacket r) throws Exception {
		TFTP t = new TFTP();
		t.setDefaultTimeout(3000);
		t.open();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int block = 0;
			t.send(new TFTPAckPacket(r.getAddress(), r.getPort(), block));
			while (true) {
				TFTPPacket p = t.receive();
				if (!(p instanceof TFTPDataPacket))
					continue;
				TFTPDataPacket data = (TFTPDataPacket) p;
				if (data.getBlockNumber() == block + 1) {
					out.write(data.getData(), data.getDataOffset(), data.getDataLength());
					block++;
				}
				// The file is stored before the last block's ack, so it is there when the sender is done.
				if (data.getDataLength() < 512)
					Files.write(new File(folder, r.getFilename()).toPath(), out.toByteArray());
				t.send(new TFTPAckPacket(r.getAddress(), r.getPort(), data.getBlockNumber()));
				if (data.getDataLength() < 512)
					break;
			}
		} finally {
			t.close();
		}
	}

	// ------------------------------------------------------------------ bytes

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	static String hex(byte[] d) {
		StringBuilder sb = new StringBuilder();
		for (byte b : d)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static byte[] unhex(String s) {
		byte[] d = new byte[s.length() / 2];
		for (int i = 0; i < d.length; i++)
			d[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return d;
	}

	private static int u16(byte[] d, int i) {
		return (d[i] & 0xff) | (d[i + 1] & 0xff) << 8;
	}

	private static byte[] le32(long v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	// ------------------------------------------------------------------ by hand

	public static void main(String[] args) throws IOException {
		Gateway g = new Gateway(args.length > 0 ? Integer.parseInt(args[0]) : 20000,
				args.length > 1 ? Integer.parseInt(args[1]) : 20069);
		System.out.println("gateway stand-in on 127.0.0.1, control port " + g.getControlPort() + ", TFTP port "
				+ g.getTftpPort() + "; login admin / admin1; type help");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		int shown = 0;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].equals("key"))
					g.hearKey(unhex(w[1]));
				else if (w[0].equals("sensor"))
					g.hearSensor(unhex(w[1]));
				else if (w[0].equals("event"))
					g.sensorEvent(unhex(w[1]));
				else if (w[0].equals("silent"))
					g.setSilent(w.length > 1 && w[1].equals("on"));
				else if (w[0].equals("quit"))
					break;
				else if (!w[0].isEmpty())
					System.out.println("key HEX6 | sensor HEX10 | event HEX10 | silent on|off | quit");
			} catch (RuntimeException e) {
				System.out.println("? " + e);
			}
			List<String> t = g.getTransmissions();
			for (; shown < t.size(); shown++)
				System.out.println("sent: " + t.get(shown));
		}
		g.close();
	}
}
