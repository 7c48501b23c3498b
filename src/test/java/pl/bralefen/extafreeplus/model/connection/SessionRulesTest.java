/*
 * Checks what a connection session rests on, against a gateway started by AppHarness. A raw STATUS
 * request sent over UDP is answered and parsed by ConnectionThreadFrame, and truncated or null
 * frames count as errors. ConnectionThread's hex and Base64 helpers are tested for round trips. A
 * logged-in admin's user list is decoded by User.getUserList, and a request to a silenced gateway
 * ends in USER_NOT_DELETED. ConnectionThread's messages are queued through a listener, and next
 * picks them out by type.
 */
package pl.bralefen.extafreeplus.model.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import gateway.Gateway;
import pl.bralefen.extafreeplus.AppHarness;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.User;

/** What the session rests on: frames, the hex and Base64 helpers, replies and their absence. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

	@Test
	public void theStandInsStatusFrameParsesAndBrokenFramesAreErrors() throws Exception {
		Gateway g = AppHarness.startGateway();
		byte[] request = new byte[24];
		// The gateway reads the type little-endian from bytes 20 and 21, so this 24-byte frame is
		// 0x0800, STATUS, with no data.
		request[21] = 0x08;
		byte[] buffer = new byte[1024];
		DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			s.send(new DatagramPacket(request, 24, InetAddress.getLoopbackAddress(), g.getControlPort()));
			s.receive(reply);
		}
		byte[] f = Arrays.copyOf(buffer, reply.getLength());
		ConnectionThreadFrame frame = new ConnectionThreadFrame(f);
		assertFalse(frame.isFrameError());
		assertEquals(ConnectionThreadFrameTypes.STATUS, frame.getType());
		// The id is padded with zero bytes to 20; trim removes them, since it strips every char at
		// or below a space.
		assertEquals("GW0000123", new String(frame.getDevId()).trim());
		// Data byte 0 is the result code, where 0 means success; the rest is the status block,
		// whose version bytes 2,3,0 GateStatus reports as 2.3.
		assertEquals(0, frame.getData()[0]);
		assertEquals("2.3", new GateStatus(Arrays.copyOfRange(frame.getData(), 1, frame.getData().length)).getVersion());

		// Three bytes beyond the declared length are ignored, while a frame one byte short of its
		// length, shorter than the 24-byte header, or null is an error.
		assertArrayEquals(frame.getData(), new ConnectionThreadFrame(Arrays.copyOf(f, f.length + 3)).getData());
		assertTrue(new ConnectionThreadFrame(Arrays.copyOf(f, f.length - 1)).isFrameError());
		assertTrue(new ConnectionThreadFrame(Arrays.copyOf(f, 23)).isFrameError());
		assertTrue(new ConnectionThreadFrame(null).isFrameError());
	}

	@Test
	public void hexAndBase64RoundTrip() {
		byte[] b = { 0x12, 0x05, (byte) 0xff, 0 };
		assertEquals("1205ff00", ConnectionThread.toHexString(b));
		assertArrayEquals(b, ConnectionThread.toByteArray("1205ff00"));
		assertEquals(0, ConnectionThread.toByteArray("").length);

		// Decoding accepts a trailing \r, as in the CR LF after each user-list record, but a
		// misplaced = gives null rather than an exception.
		byte[] text = ConnectionThread.toBase64("admin:2".getBytes());
		assertEquals("YWRtaW46Mg==", new String(text));
		assertArrayEquals("admin:2".getBytes(), ConnectionThread.fromBase64((new String(text) + "\r").getBytes()));
		assertNull(ConnectionThread.fromBase64("YW=Rt".getBytes()));
	}

	@Test
	public void userListReplyIsReadAndAnUnansweredRequestFails() throws Exception {
		Gateway g = AppHarness.startGateway();
		AppHarness.loginAdmin();
		ConnectionThread ct = Model.getInstance().getConnectionThread();
		LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
		// Every Message goes into the queue until deleteListener detaches it at the end.
		ct.setListener(messages::add);

		ct.getUserList();
		List<User> users = User.getUserList(next(messages, Message.Type.USER_LIST).getFrame().getData());
		assertEquals(1, users.size());
		assertEquals("admin", users.get(0).getLogin());
		assertTrue(users.get(0).isAdmin());

		// Every frame is now dropped, so the delete gets no reply, and the failure has to come
		// from ConnectionThread itself.
		g.setSilent(true);
		ct.deleteUser(new User("jan", "", '1'));
		assertNotNull(next(messages, Message.Type.USER_NOT_DELETED));
		ct.deleteListener();
	}

	/**
	 * Polls up to 20 times for 500 ms each, about ten seconds in all, and throws away messages of
	 * other types; if the wanted type never comes, it throws AssertionError.
	 */
	private static Message next(LinkedBlockingQueue<Message> messages, Message.Type type) throws Exception {
		for (int i = 0; i < 20; i++) {
			Message m = messages.poll(500, TimeUnit.MILLISECONDS);
			if (m != null && m.getType() == type)
				return m;
		}
		throw new AssertionError("no " + type);
	}
}
