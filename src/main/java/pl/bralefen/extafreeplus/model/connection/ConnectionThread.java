/*
 * Runs the whole gateway link from one background thread plus the callers' threads. run() owns the
 * receiving side of the UDP socket: it sends keep-alives and sensor polls, watches for silence,
 * hands each frame to received() and delivers queued Messages to the current listener. Public
 * methods run on other threads and go through request(), which holds requestLock, records the
 * awaited reply type, sends, and waits on replyLock until received() stores the matching frame or
 * time runs out. Most results reach screens only as Messages queued by sendMessage. File
 * operations wrap TFTP transfers in a start/end session on the control link.
 */
package pl.bralefen.extafreeplus.model.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import pl.bralefen.extafreeplus.MenuActivitySettings;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.Czujnik;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Nadajnik;
import pl.bralefen.extafreeplus.model.base.Przycisk;
import pl.bralefen.extafreeplus.model.base.Scena;
import pl.bralefen.extafreeplus.model.base.Sensor;
import pl.bralefen.extafreeplus.model.base.Sequence;
import pl.bralefen.extafreeplus.model.base.TimeEvent;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.base.User;
import pl.bralefen.extafreeplus.model.base.ZdarzenieCzasowe;

/**
 * The link to the gateway. Model creates it once and starts it; run() lives as long as the app and
 * survives logout and a new login.
 * <p>
 * Wire format. Control frames are UDP datagrams, one frame per datagram, to the gateway's control
 * port: 20-byte device id (the gateway's serial number, ASCII, zero-padded; zeros until it is
 * known), 2-byte type (low byte first), 2-byte length (little-endian), data. Every request gets one
 * reply frame of the same type (LOGIN is answered by LOGGED_IN, LOGOUT by LOGGED_OUT) whose first
 * data byte is 0 for success, else a ConnectionThreadFrameErrors code; that byte is dropped before a
 * frame reaches a Message. A request with no reply within REPLY_TIMEOUT fails. The gateway sends
 * GET_CLONED_KEY and GET_FOUND_SENSOR unasked (with the leading 0). Files travel by TFTP (octet
 * mode) to the gateway's TFTP port, between START_TFTP_SESSION and END_TFTP_SESSION.
 * <p>
 * Payloads: LOGIN User.getDataLoginPassword(), reply the permission char; STATUS reply in the
 * GateStatus layout; SET_TIME year-2000, month, day, hour, minute; SET_IP_OPTIONS dhcp flag, ip, mask,
 * gate (each reversed, as in STATUS); SAVE_GENERIC_VAR the remote options as STATUS bytes 32..39;
 * SET_DEVICE_NAME the name; SEND_KEY 6 bytes; SEND_RGB_VALUE key, r, g, b; SEND_SEQUENCE per button
 * key (6), delay and press time (2 bytes each, tenths, little-endian); SEARCH_FOR_SENSORS the type
 * codes; SAVE_SENSOR the found record; GET_SENSORS_STATE reply 14-byte records; users the User
 * encoders (USER_LIST reply Base64("login:P") CR LF records); time events as TimeEvent's codec, with
 * CREATE_TIME_EVENT the name (reply the id), SET_EVENT_NAME id and name, DELETE_TIME_EVENT and
 * GET_EVENT the id (GET_EVENT reply the record, then the name's length and the name); FILE_INFO
 * reply the gateway's file names, each ended by 0; FAT_FILE_INFO the name (error when missing); FAT_FILE_COPY the two names, each ended by 0.
 * <p>
 * Settings (system properties): gateway.discovery (default 255.255.255.255), gateway.port (the
 * control port, default 20000) and gateway.tftpPort (default 69).
 */
public class ConnectionThread extends Thread implements ConnectionObserver,
		ConnectionThreadFrameTypes, ConnectionThreadFrameErrors {

	/**
	 * How long, in milliseconds, a request waits for its reply.
	 */
	private static final int REPLY_TIMEOUT = 3000;
	/**
	 * While logged in, a KEEP_ALIVE goes out at most once per second.
	 */
	private static final int KEEP_ALIVE_PERIOD = 1000;
	/**
	 * After 5 s with no frame of any kind while logged in, NO_COMMUNICATION is queued once.
	 */
	private static final int COMMUNICATION_TIMEOUT = 5000;
	/**
	 * Poll period for GET_SENSORS_STATE while either read flag is on.
	 */
	private static final int SENSORS_PERIOD = 500;

	/**
	 * Guards listener, which UI threads set and run() reads.
	 */
	private final Object listenerLock = new Object();
	private ConnectionListener listener;
	private static final int LISTENER_WAIT = 1000;
	/**
	 * messages and messageTimes run in parallel: the n-th time is when the n-th message was
	 * queued.
	 */
	private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
	private final LinkedBlockingQueue<Long> messageTimes = new LinkedBlockingQueue<Long>();

	/**
	 * Held for the whole of a request, so only one request is in flight and a reply can be matched
	 * by its type alone.
	 */
	private final Object requestLock = new Object();
	/**
	 * Guards awaitedType and reply, which the requesting thread and run() share.
	 */
	private final Object replyLock = new Object();
	/**
	 * -1 when no request is waiting, so replies of any other type are dropped.
	 */
	private int awaitedType = -1;
	private ConnectionThreadFrame reply;

	/**
	 * Opened by run(); request() waits for it.
	 */
	private DatagramSocket socket;
	/**
	 * Destination of all requests: the remote address when one was set before login, otherwise the
	 * discovered gateway.
	 */
	private volatile InetSocketAddress gateAddress;
	private volatile InetSocketAddress remoteAddress;
	private volatile boolean discovering;
	/** The last send failed: there is no network to send on. */
	private volatile boolean unreachable;
	/**
	 * Copied into every outgoing frame; all zeros until a frame whose id starts with a non-zero
	 * byte arrives.
	 */
	private volatile byte[] devId = new byte[20];
	private volatile String serialNumber = "";
	private volatile User user;
	private volatile boolean loggedIn;
	/**
	 * Time of the last valid frame from any sender, used for the NO_COMMUNICATION check.
	 */
	private volatile long lastReceived;
	/**
	 * True while the link is taken to be up, so each change of state sends exactly one message.
	 */
	private volatile boolean communication = true;
	private volatile boolean readSensorsState;
	private volatile boolean readSensorsStateForService;
	/**
	 * The latest GET_SENSORS_STATE payload, replaced as a whole and read by findState.
	 */
	private volatile byte[] sensorsState = new byte[0];

	public ConnectionThread() {
		super("ConnectionThread");
		// A daemon thread does not keep the process alive.
		setDaemon(true);
	}

	private static int intSetting(String name, int def) {
		try {
			// A missing or malformed property gives the default.
			return Integer.parseInt(System.getProperty(name, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ------------------------------------------------------------------ thread and listener

	@Override
	public void run() {
		// Both start at 0, so the first keep-alive and the first sensor poll go out at once after
		// login.
		long lastKeepAlive = 0, lastSensors = 0;
		// 64 KiB holds any UDP datagram; each frame is copied out at its real length.
		byte[] buffer = new byte[65536];
		while (true) {
			try {
				// All sends and receives share this one socket; the 50 ms timeout keeps the loop
				// turning for the timers and for message delivery.
				if (socket == null) {
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.setSoTimeout(50);
				}
				// Listener callbacks run on this thread, between receives.
				deliverMessages();
				long now = System.currentTimeMillis();
				if (loggedIn && now - lastKeepAlive >= KEEP_ALIVE_PERIOD) {
					lastKeepAlive = now;
					send(KEEP_ALIVE, new byte[0], gateAddress);
				}
				if (loggedIn && (readSensorsState || readSensorsStateForService)
						&& now - lastSensors >= SENSORS_PERIOD) {
					lastSensors = now;
					send(GET_SENSORS_STATE, new byte[0], gateAddress);
				}
				if (loggedIn && communication && now - lastReceived > COMMUNICATION_TIMEOUT) {
					communication = false;
					sendMessage(new Message(Message.Type.NO_COMMUNICATION));
				}
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					// No frame this round, so the loop goes back to the timers.
					continue;
				}
				// The buffer is reused, so the frame is copied before it is handled.
				received(Arrays.copyOf(packet.getData(), packet.getLength()),
						(InetSocketAddress) packet.getSocketAddress());
			} catch (Exception e) {
				// Any failure is logged and the loop goes on after 100 ms; only an interrupt
				// during that sleep ends the thread.
				Log.e("ConnectionThread", "" + e.getMessage());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					return;
				}
			}
		}
	}

	private void received(byte[] data, InetSocketAddress from) {
		ConnectionThreadFrame frame = new ConnectionThreadFrame(data);
		// Frames that ConnectionThreadFrame marks as bad are dropped without updating the timers.
		if (frame.isFrameError())
			return;
		lastReceived = System.currentTimeMillis();
		// During discovery, the sender of the STATUS answer to the broadcast becomes the gateway's
		// address.
		if (discovering && frame.getType() == STATUS)
			gateAddress = from;
		// The gateway's id is learnt from any frame; the serial is the bytes up to the first zero,
		// so "ABC" followed by 17 zeros gives "ABC".
		if (frame.getDevId()[0] != 0) {
			devId = frame.getDevId().clone();
			int n = 0;
			while (n < devId.length && devId[n] != 0)
				n++;
			serialNumber = new String(devId, 0, n);
		}
		if (loggedIn && !communication) {
			communication = true;
			sendMessage(new Message(Message.Type.COMMUNICATION));
		}
		int type = frame.getType();
		// Polled states are stored even when no request is waiting for them.
		if (type == GET_SENSORS_STATE && isOk(frame))
			sensorsState = payload(frame);
		// Unasked frames go straight to the listener with the status byte removed, and never
		// answer a waiting request.
		if (type == GET_CLONED_KEY || type == GET_FOUND_SENSOR) {
			frame.setData(payload(frame));
			sendMessage(new Message(type == GET_CLONED_KEY ? Message.Type.GET_CLONED_KEY
					: Message.Type.GET_FOUND_SENSOR, frame));
			return;
		}
		synchronized (replyLock) {
			// Only the first matching reply is kept; duplicates, and replies that arrive after a
			// timeout (when awaitedType is back to -1), are dropped.
			if (type == awaitedType && reply == null) {
				reply = frame;
				replyLock.notifyAll();
			}
		}
	}

	/**
	 * A message that finds no listener waits up to LISTENER_WAIT for the next screen, which may ask
	 * in onCreate and register only in onStart; then it is dropped.
	 */
	private void deliverMessages() {
		Long time;
		// Messages are delivered in order; a message at the head that is still waiting for a
		// listener holds back the ones behind it.
		while ((time = messageTimes.peek()) != null) {
			ConnectionListener l;
			synchronized (listenerLock) {
				l = listener;
			}
			// Less than 1 s after queuing with no listener: the message stays queued and delivery
			// stops for this round.
			if (l == null && System.currentTimeMillis() - time < LISTENER_WAIT)
				return;
			messageTimes.poll();
			Message message = messages.poll();
			// More than 1 s old with no listener: the message is dropped.
			if (l == null)
				continue;
			// A failing listener stops neither this thread nor the messages after it.
			try {
				l.newMessage(message);
			} catch (RuntimeException e) {
				Log.e("ConnectionThread", "listener: " + e);
			}
		}
	}

	/**
	 * Queues the message for the current listener; it is delivered from this thread.
	 */
	@Override
	public synchronized void sendMessage(Message message) {
		// The message goes in first, so that a time in the queue always has its message.
		messages.add(message);
		messageTimes.add(System.currentTimeMillis());
	}

	@Override
	public void setListener(ConnectionListener connectionListener) {
		synchronized (listenerLock) {
			listener = connectionListener;
		}
	}

	@Override
	public void deleteListener() {
		synchronized (listenerLock) {
			listener = null;
		}
	}

	// ------------------------------------------------------------------ frames and requests

	private boolean send(int type, byte[] data, InetSocketAddress to) {
		// Nothing is sent before the socket exists or without an address; the caller gets false.
		if (to == null || socket == null)
			return false;
		// The header is the 20-byte id, the type low then high, and the length low then high. Type
		// 0x0102 with 5 data bytes gives 02 01 05 00 at offsets 20..23.
		byte[] frame = new byte[24 + data.length];
		System.arraycopy(devId, 0, frame, 0, 20);
		frame[20] = (byte) type;
		frame[21] = (byte) (type >> 8);
		frame[22] = (byte) data.length;
		frame[23] = (byte) (data.length >> 8);
		System.arraycopy(data, 0, frame, 24, data.length);
		try {
			socket.send(new DatagramPacket(frame, frame.length, to));
			// The flag reflects only the latest send; applicationLogin reads it to choose between
			// NO_WIFI and NO_GATE.
			unreachable = false;
			return true;
		} catch (IOException e) {
			Log.e("ConnectionThread", "send: " + e.getMessage());
			unreachable = true;
			return false;
		}
	}

	/**
	 * Sends one request and waits for the reply of the same type. Requests are handled one at a
	 * time, so calls from one thread keep their order. Returns null when no reply came.
	 */
	private ConnectionThreadFrame request(int type, byte[] data, InetSocketAddress to) {
		synchronized (requestLock) {
			// One deadline covers both the wait for the socket and the wait for the reply.
			long end = System.currentTimeMillis() + REPLY_TIMEOUT;
			synchronized (replyLock) {
				// Set before sending, so a fast reply handled by run() is not missed.
				awaitedType = type == LOGIN ? LOGGED_IN : type == LOGOUT ? LOGGED_OUT : type;
				reply = null;
			}
			// A call made before run() opened the socket waits for it in 20 ms steps.
			while (socket == null && System.currentTimeMillis() < end)
				pause(20);
			if (!send(type, data, to))
				return null;
			synchronized (replyLock) {
				try {
					long left;
					// The loop guards against spurious wakeups and waits only for the time left.
					while (reply == null && (left = end - System.currentTimeMillis()) > 0)
						replyLock.wait(left);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns whatever arrived so far, which may
					// be null.
					Thread.currentThread().interrupt();
				}
				// Reset so that late replies are dropped.
				awaitedType = -1;
				return reply;
			}
		}
	}

	private ConnectionThreadFrame request(int type, byte[] data) {
		return request(type, data, gateAddress);
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static boolean isOk(ConnectionThreadFrame frame) {
		// A timeout (null), empty data and a non-zero status byte all count as failure.
		return frame != null && frame.getData().length > 0 && frame.getData()[0] == 0;
	}

	private static byte[] payload(ConnectionThreadFrame frame) {
		byte[] data = frame.getData();
		// Drops the status byte: 00 41 gives 41, and empty data stays empty.
		return data.length == 0 ? data : Arrays.copyOfRange(data, 1, data.length);
	}

	/** Sends a request and reports its outcome as one of two Messages. */
	private boolean request(int type, byte[] data, Message.Type ok, Message.Type notOk) {
		// The listener always hears one of the two outcomes, timeouts included.
		boolean success = isOk(request(type, data));
		sendMessage(new Message(success ? ok : notOk));
		return success;
	}

	/** Sends a request whose reply is passed on, without its status byte, in a Message. */
	private ConnectionThreadFrame requestFrame(int type, byte[] data, Message.Type ok) {
		ConnectionThreadFrame frame = request(type, data);
		// On failure nothing reaches the listener; callers that need a failure message send it
		// themselves.
		if (!isOk(frame))
			return null;
		// The status byte is removed from the frame itself before the frame goes into the Message.
		frame.setData(payload(frame));
		if (ok != null)
			sendMessage(new Message(ok, frame));
		return frame;
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ session

	/** Asks the discovery address for the gateway; the one that answers is kept. */
	public void searchGates() {
		try {
			// The same gateway.port setting is used for discovery.
			InetSocketAddress discovery = new InetSocketAddress(InetAddress.getByName(System
					.getProperty("gateway.discovery", "255.255.255.255")), intSetting("gateway.port", 20000));
			discovering = true;
			request(STATUS, new byte[0], discovery);
		} catch (IOException e) {
			Log.e("ConnectionThread", "searchGates: " + e.getMessage());
		} finally {
			// Cleared in finally so that a later stray STATUS frame cannot move the gateway
			// address.
			discovering = false;
		}
	}

	/**
	 * Only ip and port are used; a bad host or port clears the remote address, so the next login
	 * falls back to discovery.
	 */
	public void setRemoteData(String ip, String port, String s1, String s2) {
		try {
			remoteAddress = new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(port));
		} catch (Exception e) {
			remoteAddress = null;
			Log.e("ConnectionThread", "setRemoteData: " + e.getMessage());
		}
	}

	public void deleteRemoteData() {
		remoteAddress = null;
	}

	/** Returns once the outcome is known; the outcome also goes to the listener. */
	public void applicationLogin(String login, String password) {
		// Cleared first so that keep-alives and sensor polls stop during the login.
		loggedIn = false;
		// A remote address set earlier always wins; discovery runs only when there is none.
		gateAddress = remoteAddress;
		if (gateAddress == null)
			searchGates();
		ConnectionThreadFrame frame = gateAddress == null ? null
				: request(LOGIN, new User(login, password, '1').getDataLoginPassword());
		if (frame == null) {
			// No reply: if the last send failed there is no network, otherwise the gateway did not
			// answer.
			sendMessage(new Message(unreachable ? Message.Type.NO_WIFI : Message.Type.NO_GATE));
		} else if (isOk(frame)) {
			byte[] permission = payload(frame);
			// The first payload byte is the permission char; an empty payload gives '1'.
			user = new User(login, permission.length > 0 ? (char) permission[0] : '1');
			// The communication timer is reset so that NO_COMMUNICATION does not fire right after
			// login.
			lastReceived = System.currentTimeMillis();
			communication = true;
			loggedIn = true;
			sendMessage(new Message(Message.Type.LOGGED_IN));
		} else if (frame.getData().length > 0 && frame.getData()[0] == WRONG_USER) {
			sendMessage(new Message(Message.Type.WRONG_USER_OR_PASSWORD));
		} else {
			Message message = new Message(Message.Type.ERROR);
			// Other codes are shown as a signed number, so status 3 gives "Błąd logowania: 3".
			message.setErrorString("Błąd logowania: " + (frame.getData().length > 0 ? frame.getData()[0] : 0));
			sendMessage(message);
		}
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public User getUser() {
		return user;
	}

	public void logout() {
		// The flags are cleared before the request so run() stops keep-alives and polls at once;
		// the outcome of LOGOUT is not checked.
		loggedIn = false;
		readSensorsState = false;
		readSensorsStateForService = false;
		request(LOGOUT, new byte[0]);
	}

	// ------------------------------------------------------------------ status and settings

	public void getStatus() {
		// The payload goes on in a STATUS message; on failure nothing is sent.
		requestFrame(STATUS, new byte[0], Message.Type.STATUS);
	}

	public void setDateTime(int hour, int minute, int day, int month, int year) {
		// The year goes out as year - 2000 in one byte, followed by month, day, hour and minute;
		// the argument order differs from the order on the wire.
		request(SET_TIME, new byte[] { (byte) (year - 2000), (byte) month, (byte) day, (byte) hour,
				(byte) minute }, Message.Type.TIME_CHANGED, Message.Type.TIME_NOT_CHANGED);
	}

	/** "192.168.1.2" becomes 2, 1, 168, 192, the order STATUS uses. */
	private static byte[] ipBytes(String ip) {
		// Exactly four decimal parts, each 0..255, are accepted; anything else throws, and callers
		// turn that into an error message.
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4)
			throw new NumberFormatException(ip);
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			int v = Integer.parseInt(parts[i]);
			if (v < 0 || v > 255)
				throw new NumberFormatException(ip);
			b[3 - i] = (byte) v;
		}
		return b;
	}

	public void setIpOptions(boolean dhcp, String ip, String mask, String gate) {
		byte[] data;
		try {
			// Bad text in any of the three addresses sends IP_OPTIONS_ERROR without contacting the
			// gateway.
			data = join(new byte[] { (byte) (dhcp ? 1 : 0) }, ipBytes(ip), ipBytes(mask), ipBytes(gate));
		} catch (NumberFormatException e) {
			sendMessage(new Message(Message.Type.IP_OPTIONS_ERROR));
			return;
		}
		request(SET_IP_OPTIONS, data, Message.Type.IP_OPTIONS, Message.Type.IP_OPTIONS_ERROR);
	}

	public void setRemoteIpOptions(boolean remote, String remoteIp, String remotePort) {
		byte[] data;
		try {
			int port = Integer.parseInt(remotePort.trim());
			// The layout is the remote flag, a 0 byte, the port low then high, then the reversed
			// ip; port 20000 gives 0x20 0x4E.
			data = join(new byte[] { (byte) (remote ? 1 : 0), 0, (byte) port, (byte) (port >> 8) },
					ipBytes(remoteIp));
		} catch (NumberFormatException e) {
			sendMessage(new Message(Message.Type.REMOTE_OPTIONS_NOT_SAVED));
			return;
		}
		request(SAVE_GENERIC_VAR, data, Message.Type.REMOTE_OPTIONS_SAVED,
				Message.Type.REMOTE_OPTIONS_NOT_SAVED);
	}

	public void setDeviceName(String name) {
		// getBytes() uses the platform's default charset.
		request(SET_DEVICE_NAME, name.getBytes(), Message.Type.DEVICE_NAME, Message.Type.DEVICE_NAME_ERROR);
	}

	/** No reply is read: the gateway goes down at once. */
	public void restartDevice() {
		send(RESTART, new byte[0], gateAddress);
	}

	// ------------------------------------------------------------------ keys, scenes and colours

	public void sendButtonPress(Button button) {
		// The outcome of key requests is not reported, but each call still waits up to
		// REPLY_TIMEOUT for the reply.
		request(SEND_KEY, button.getPressData());
	}

	public void sendButtonRelease(Button button) {
		request(SEND_KEY, button.getReleaseData());
	}

	public void sendButtonPress(Przycisk przycisk) {
		request(SEND_KEY, przycisk.getPressData());
	}

	public void sendButtonRelease(Przycisk przycisk) {
		request(SEND_KEY, przycisk.getReleaseData());
	}

	public void getFreeSerial() {
		// On success the payload goes out in GET_FREE_SERIAL; on failure GET_FREE_SERIAL_ERROR is
		// sent.
		if (requestFrame(GET_FREE_SERIAL, new byte[0], Message.Type.GET_FREE_SERIAL) == null)
			sendMessage(new Message(Message.Type.GET_FREE_SERIAL_ERROR));
	}

	public void startCloning() {
		request(CLONE_KEYS, new byte[0]);
	}

	public void endCloning() {
		// Cloning and the sensor search are both stopped with the same CANCEL request.
		request(CANCEL, new byte[0]);
	}

	private void sendRGB(byte[] key, int r, int g, int b) {
		// The key, then r, g and b, each cut to one byte.
		request(SEND_RGB_VALUE, join(key, new byte[] { (byte) r, (byte) g, (byte) b }));
	}

	public void sendRGB(Transmitter transmitter, int r, int g, int b) {
		// Only the key of the first button is used; an empty button list throws.
		sendRGB(transmitter.getListOfButtons().get(0).getPressData(), r, g, b);
	}

	public void sendRGB(Nadajnik nadajnik, int r, int g, int b) {
		sendRGB(nadajnik.getListOfButtons().get(0).getPressData(), r, g, b);
	}

	/** 6-byte key, then delay and press time in tenths of a second, little-endian. */
	private static byte[] sequenceEntry(byte[] key, int time, int timeOfDuration) {
		byte[] entry = new byte[10];
		// Keys longer than 6 bytes are cut, and shorter ones are zero-padded by the new array.
		System.arraycopy(key, 0, entry, 0, Math.min(6, key.length));
		// Low byte first: a time of 300 gives 0x2C 0x01.
		entry[6] = (byte) time;
		entry[7] = (byte) (time >> 8);
		entry[8] = (byte) timeOfDuration;
		entry[9] = (byte) (timeOfDuration >> 8);
		return entry;
	}

	public void sendSequence(Sequence sequence) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Buttons go in list order, 10 bytes each; an empty sequence sends no data.
		for (Button b : sequence.getListOfButtons())
			out.write(sequenceEntry(b.getPressData(), b.getTime(), b.getTimeOfDuration()), 0, 10);
		request(SEND_SEQUENCE, out.toByteArray());
	}

	public void sendSequence(Scena scena) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Przycisk p : scena.getListOfButtons())
			out.write(sequenceEntry(p.getPressData(), p.getTime(), p.getTimeOfDuration()), 0, 10);
		request(SEND_SEQUENCE, out.toByteArray());
	}

	// ------------------------------------------------------------------ sensors

	public void startSearchingForSensors(byte... types) {
		// The type codes are sent as given, one per byte.
		request(SEARCH_FOR_SENSORS, types);
	}

	public void endSearchingForSensors() {
		request(CANCEL, new byte[0]);
	}

	public void saveSensor(byte[] data) {
		request(SAVE_SENSOR, data);
	}

	public void getSensorsState() {
		// A one-off read that reports to the listener; the periodic poll in run() only stores the
		// states.
		requestFrame(GET_SENSORS_STATE, new byte[0], Message.Type.GET_SENSORS_STATE);
	}

	/**
	 * The screen and the service each have their own flag, so either can stop polling without
	 * switching off the other's.
	 */
	public void setReadSensorsState(boolean on) {
		readSensorsState = on;
	}

	public void setReadSensorsStateForService(boolean on) {
		readSensorsStateForService = on;
	}

	/** The latest 14-byte state of the sensor with the type and serial of data[3..5], or null. */
	private byte[] findState(byte[] data) {
		// Read once, so a replacement by run() in the middle cannot mix two arrays.
		byte[] state = sensorsState;
		if (data == null || data.length < 6)
			return null;
		// Records are 14 bytes long; a sensor matches when record bytes 7..9 equal data bytes
		// 3..5, and a partial record at the end is skipped.
		for (int i = 0; i + 14 <= state.length; i += 14) {
			if (state[i + 7] == data[3] && state[i + 8] == data[4] && state[i + 9] == data[5])
				return Arrays.copyOfRange(state, i, i + 14);
		}
		return null;
	}

	/** A copy of the sensor, its alarm settings kept, with the latest state applied. */
	public Sensor getSensor(Sensor sensor) {
		byte[] state = findState(sensor.getData());
		// Null when no state has been received for the sensor yet.
		return state == null ? null : sensor.withData(state);
	}

	public Czujnik getCzujnik(Menu menu) {
		// Only menu rows of CzujnikActivity are sensors; their record is kept as hex text in
		// activityDesc.
		if (menu == null || !"CzujnikActivity".equals(menu.getActivity()))
			return null;
		byte[] state = findState(toByteArray(menu.getActivityDesc()));
		return state == null ? null : new Czujnik(menu, state);
	}

	// ------------------------------------------------------------------ users

	public void getUserList() {
		requestFrame(USER_LIST, new byte[0], Message.Type.USER_LIST);
	}

	public void addUser(User u) {
		request(USER_ADD, u.getDataLoginPasswordPermissions(), Message.Type.USER_ADDED,
				Message.Type.USER_NOT_ADDED);
	}

	public void updateUserPermissions(User u) {
		request(ADMIN_CHANGE_RIGHTS, u.getDataLoginPermissions(), Message.Type.USER_EDITED,
				Message.Type.USER_NOT_EDITED);
	}

	public void updateUserPassword(User u) {
		request(ADMIN_CHANGE_PASS, u.getDataLoginPassword(), Message.Type.USER_EDITED,
				Message.Type.USER_NOT_EDITED);
	}

	public void deleteUser(User u) {
		request(USER_DELETE, u.getDataLogin(), Message.Type.USER_DELETED, Message.Type.USER_NOT_DELETED);
	}

	/** The name of a user's configuration file on the gateway. */
	private static String userFile(String login) {
		// The login "admin" gives "admin.xml".
		return login + ".xml";
	}

	private static byte[] names(String... names) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String name : names) {
			// Each name is encoded in the default charset and followed by a 0 byte: "a.xml" and
			// "b.xml" give a.xml\0b.xml\0.
			byte[] b = name.getBytes();
			out.write(b, 0, b.length);
			out.write(0);
		}
		return out.toByteArray();
	}

	public void copyUserConfiguration(User from, User to) {
		// The file is copied on the gateway itself; no data passes through the phone.
		request(FAT_FILE_COPY, names(userFile(from.getLogin()), userFile(to.getLogin())),
				Message.Type.COPY_OK, Message.Type.COPY_NOT_OK);
	}

	// ------------------------------------------------------------------ files

	private InetSocketAddress tftpAddress() {
		InetSocketAddress gate = gateAddress;
		// Same host as the control link, with the TFTP port taken from gateway.tftpPort.
		return gate == null ? null : new InetSocketAddress(gate.getAddress(), intSetting("gateway.tftpPort", 69));
	}

	/** One transfer with the gateway's TFTP server, run by tftpSession. */
	private interface TftpTransfer {
		void run(TFTPClient client, InetSocketAddress tftp) throws IOException;
	}

	/** Runs the transfer inside a TFTP session; false when the session cannot start or the transfer fails. */
	private boolean tftpSession(String what, TftpTransfer transfer) {
		// requestLock is held for the whole session, so no other request can interleave with the
		// transfer; the request() calls inside take the same lock again, which Java allows.
		synchronized (requestLock) {
			InetSocketAddress tftp = tftpAddress();
			// The session must be opened on the control link first; if that fails, no TFTP traffic
			// is sent.
			if (tftp == null || !isOk(request(START_TFTP_SESSION, new byte[0])))
				return false;
			TFTPClient client = new TFTPClient();
			try {
				client.open();
				transfer.run(client, tftp);
				return true;
			} catch (IOException e) {
				Log.e("TFTP", what + ": " + e.getMessage());
				return false;
			} finally {
				// The client is always closed and the session ended, even after a failed transfer;
				// the outcome of END_TFTP_SESSION is not checked.
				client.close();
				request(END_TFTP_SESSION, new byte[0]);
			}
		}
	}

	/** Uploads the bytes as the gateway's file of that name, inside a TFTP session. */
	private boolean upload(String name, InputStream in) {
		// Binary mode sends the bytes unchanged.
		return tftpSession("upload " + name,
				(client, tftp) -> client.sendFile(name, TFTP.BINARY_MODE, in, tftp.getAddress(), tftp.getPort()));
	}

	/** Downloads the gateway's file of that name, inside a TFTP session; null on failure. */
	private byte[] download(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The buffer is returned only if the whole session succeeded.
		return tftpSession("download " + name,
				(client, tftp) -> client.receiveFile(name, TFTP.BINARY_MODE, out, tftp.getAddress(), tftp.getPort()))
				? out.toByteArray() : null;
	}

	private boolean upload(String name, String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			try {
				return upload(name, in);
			} finally {
				// The local file is closed even when the upload throws.
				in.close();
			}
		} catch (IOException e) {
			Log.e("TFTP", "upload " + path + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The version (time attribute) of the gateway's copy of this user's configuration: 0 when the
	 * gateway has none, -1 when it cannot be read.
	 */
	public long getUserBaseTime() {
		String name = userFile(user == null ? "" : user.getLogin());
		ConnectionThreadFrame info = request(FAT_FILE_INFO, names(name));
		// No reply counts as unreadable (-1); a reply that is not OK means the file is missing
		// (0).
		if (info == null)
			return -1;
		if (!isOk(info))
			return 0;
		byte[] file = download(name);
		if (file == null)
			return -1;
		// Takes the first time="digits" attribute of an element whose name starts with userBase_,
		// so <userBase_x time="123"> gives 123.
		Matcher m = Pattern.compile("<userBase_[^>]*\\stime=\"(\\d+)\"").matcher(new String(file));
		return m.find() ? Long.parseLong(m.group(1)) : -1;
	}

	public void synchroUserDatabase(String path) {
		// With no logged-in user this fails without contacting the gateway.
		boolean ok = user != null && upload(userFile(user.getLogin()), path);
		sendMessage(new Message(ok ? Message.Type.SYNCHRO_OK : Message.Type.SYNCHRO_NOT_OK));
	}

	/**
	 * Writes the gateway's copy over the file at path and reads the configuration in memory from it
	 * again before SYNCHRO_LOAD_OK.
	 */
	public void loadFromGateUserDatabase(String path) {
		byte[] file = user == null ? null : download(userFile(user.getLogin()));
		boolean ok = file != null;
		if (ok) {
			try {
				// The local file is replaced whole before the reload.
				FileOutputStream out = new FileOutputStream(path);
				out.write(file);
				out.close();
				// The reload runs only when a user base is loaded in memory.
				if (Model.getInstance().getUserBase() != null)
					Model.getInstance().getUserBase().loadUserBase();
			} catch (IOException e) {
				Log.e("TFTP", "load " + path + ": " + e.getMessage());
				ok = false;
			}
		}
		sendMessage(new Message(ok ? Message.Type.SYNCHRO_LOAD_OK : Message.Type.SYNCHRO_LOAD_NOT_OK));
	}

	/** Uploads the old SQLite database as this user's ".db" file. */
	public void saveOldDatabase(String path) {
		if (user != null)
			upload(user.getLogin() + ".db", path);
	}

	/** The names of the gateway's files. */
	private List<String> fileNames() {
		ConnectionThreadFrame frame = request(FILE_INFO, new byte[0]);
		if (!isOk(frame))
			return null;
		List<String> names = new ArrayList<String>();
		// Names end with a 0 byte; empty pieces between or after them are dropped.
		for (String name : new String(payload(frame)).split("\0"))
			if (name.length() > 0)
				names.add(name);
		return names;
	}

	/** Writes a ".efg" (zip) archive of the gateway's files to external storage. */
	public void createCopy(MenuActivitySettings settings) {
		boolean ok = false;
		List<String> names = fileNames();
		if (names != null) {
			// The file name is the serial, an underscore, a local time stamp (yyyyMMdd_HHmmss) and
			// .efg.
			File file = new File(Environment.getExternalStorageDirectory(), serialNumber + "_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".efg");
			try {
				ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
				// Success needs every file to download; an empty name list still gives an empty
				// archive and BACKUP_OK.
				ok = true;
				for (String name : names) {
					byte[] data = download(name);
					if (data == null) {
						ok = false;
						break;
					}
					zip.putNextEntry(new ZipEntry(name));
					zip.write(data);
					zip.closeEntry();
				}
				zip.close();
			} catch (IOException e) {
				Log.e("TFTP", "backup: " + e.getMessage());
				ok = false;
			}
			// A partial archive is deleted.
			if (!ok)
				file.delete();
		}
		sendMessage(new Message(ok ? Message.Type.BACKUP_OK : Message.Type.BACKUP_NOT_OK));
	}

	/** Puts the files of a ".efg" archive back on the gateway. */
	public void loadCopy(MenuActivitySettings settings, String path) {
		boolean ok = true;
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(path));
			ZipEntry entry;
			int count = 0;
			// Stops at the first failed upload; files uploaded before it stay on the gateway.
			while (ok && (entry = zip.getNextEntry()) != null) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// Each entry is read whole into memory before its upload.
				while ((n = zip.read(buffer)) > 0)
					data.write(buffer, 0, n);
				ok = upload(entry.getName(), new ByteArrayInputStream(data.toByteArray()));
				count++;
			}
			zip.close();
			// An archive without entries counts as failure.
			ok = ok && count > 0;
		} catch (IOException e) {
			Log.e("TFTP", "restore: " + e.getMessage());
			ok = false;
		}
		sendMessage(new Message(ok ? Message.Type.RESTORE_BACKUP_OK : Message.Type.RESTORE_BACKUP_NOT_OK));
	}

	// ------------------------------------------------------------------ time events

	public void getAllEvents() {
		// The payload goes on as GET_ALL_TIME_EVENTS, in the layout that TimeEvent.getAllEvents
		// parses.
		requestFrame(GET_ALL_EVENTS, new byte[0], Message.Type.GET_ALL_TIME_EVENTS);
	}

	public void addEmptyZdarzenieCzasowe(String name) {
		// The reply, including the new id, is not read here and nothing is reported.
		request(CREATE_TIME_EVENT, name.getBytes());
	}

	public void updateNameZdarzenieCzasowe(int eventId, String name) {
		// The event id in one byte, then the name.
		request(SET_EVENT_NAME, join(new byte[] { (byte) eventId }, name.getBytes()),
				Message.Type.CZASOWE_EDITED, Message.Type.CZASOWE_NOT_EDITED);
	}

	public void deleteZdarzenieCzasowe(int eventId) {
		request(DELETE_TIME_EVENT, new byte[] { (byte) eventId }, Message.Type.TIME_EVENT_DELETED,
				Message.Type.TIME_EVENT_NOT_DELETED);
	}

	/** The names of an event's buttons stay on the phone, per gateway and event. */
	private SharedPreferences eventNames(Context ctx) {
		return ctx.getSharedPreferences("EventNames", Context.MODE_PRIVATE);
	}

	private static List<String> split(String s) {
		List<String> list = new ArrayList<String>();
		// Limit -1 keeps empty trailing names so that positions stay aligned with the buttons; an
		// empty string gives an empty list, not one empty name.
		if (s.length() > 0)
			list.addAll(Arrays.asList(s.split("\n", -1)));
		return list;
	}

	private void saveNames(Context ctx, int eventId, List<String> sceneNames, List<String> buttonNames) {
		// Keys are serial_id_scene and serial_id_buttons, with the names joined by newlines;
		// commit writes them before returning.
		eventNames(ctx).edit()
				.putString(serialNumber + "_" + eventId + "_scene", android.text.TextUtils.join("\n", sceneNames))
				.putString(serialNumber + "_" + eventId + "_buttons", android.text.TextUtils.join("\n", buttonNames))
				.commit();
	}

	public void getZdarzenieCzasoweWithNames(Context ctx, int eventId) {
		// No message on failure; the button names are added from the preferences, since the record
		// carries none.
		ConnectionThreadFrame frame = requestFrame(GET_EVENT, new byte[] { (byte) eventId }, null);
		if (frame == null)
			return;
		SharedPreferences names = eventNames(ctx);
		frame.setEventSceneNames(split(names.getString(serialNumber + "_" + eventId + "_scene", "")));
		frame.setEventButtonsNames(split(names.getString(serialNumber + "_" + eventId + "_buttons", "")));
		sendMessage(new Message(Message.Type.GET_TIME_EVENT, frame));
	}

	private static List<String> buttonNames(List<Button> buttons) {
		List<String> names = new ArrayList<String>();
		for (Button b : buttons)
			names.add(b.getAllName());
		return names;
	}

	private static List<String> przyciskNames(List<Przycisk> buttons) {
		List<String> names = new ArrayList<String>();
		for (Przycisk p : buttons)
			names.add(p.getName());
		return names;
	}

	public void updateTimeEvent(Context ctx, TimeEvent timeEvent) {
		// Names are saved only after the gateway has accepted the edit.
		if (request(EDIT_EVENT, timeEvent.getDataWithId(), Message.Type.CZASOWE_EDITED,
				Message.Type.CZASOWE_NOT_EDITED))
			saveNames(ctx, timeEvent.getEventId(), buttonNames(timeEvent.getSequence().getListOfButtons()),
					buttonNames(timeEvent.getButtonSequence().getListOfButtons()));
	}

	/** A new event (id 0) first gets its id from the gateway, reported as GET_NEW_ID_CZASOWE. */
	public void updateZdarzenieCzasowe(Context ctx, ZdarzenieCzasowe czasowe) {
		boolean created = false;
		if (czasowe.getIdZdarzenia() == 0) {
			ConnectionThreadFrame frame = request(CREATE_TIME_EVENT, czasowe.getName().getBytes());
			// A reply without an id stops the edit with CZASOWE_NOT_EDITED.
			if (!isOk(frame) || payload(frame).length == 0) {
				sendMessage(new Message(Message.Type.CZASOWE_NOT_EDITED));
				return;
			}
			// Stored in the event before getDataWithId, so the record carries the new id.
			czasowe.setIdZdarzenia(payload(frame)[0] & 0xff);
			created = true;
		}
		// After a create, the id stays set on czasowe even if this edit fails, so a retry edits
		// instead of creating again.
		if (!isOk(request(EDIT_EVENT, czasowe.getDataWithId()))) {
			sendMessage(new Message(Message.Type.CZASOWE_NOT_EDITED));
			return;
		}
		saveEventSceneNames(ctx, czasowe);
		if (created) {
			// A frame built with no raw bytes carries only the new id as its data.
			ConnectionThreadFrame frame = new ConnectionThreadFrame(null);
			frame.setData(new byte[] { (byte) czasowe.getIdZdarzenia() });
			sendMessage(new Message(Message.Type.GET_NEW_ID_CZASOWE, frame));
		} else {
			sendMessage(new Message(Message.Type.CZASOWE_EDITED));
		}
	}

	public void saveEventSceneNames(Context ctx, ZdarzenieCzasowe czasowe) {
		// Scene names come from Przycisk.getName, whereas updateTimeEvent saves Button.getAllName.
		saveNames(ctx, czasowe.getIdZdarzenia(), przyciskNames(czasowe.getScena().getListOfButtons()),
				przyciskNames(czasowe.getButtons()));
	}

	// ------------------------------------------------------------------ helpers used by the model

	/** Two lowercase hex digits a byte, no separator: {0x12, 0x05} gives "1205". */
	public static String toHexString(byte[] data) {
		// Each byte is masked so that negatives still give two digits: -1 gives ff.
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** The inverse of toHexString; "" and null give an empty array. */
	public static byte[] toByteArray(String hex) {
		if (hex == null)
			return new byte[0];
		// An odd last character is ignored, and a pair that is not hex throws
		// NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	/** Base64 text as bytes, without a line break of its own. */
	public static byte[] toBase64(byte[] data) {
		// NO_WRAP keeps each encoded record on a single line.
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	/** Tolerates the CR that ends a user record; null on bad input. */
	public static byte[] fromBase64(byte[] data) {
		try {
			// trim removes the CR and any other whitespace at both ends before decoding.
			return android.util.Base64.decode(new String(data).trim(), android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
