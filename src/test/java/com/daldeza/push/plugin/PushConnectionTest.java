/*
 * Checks PushService's socket client against a loopback ServerSocket owned by the test, which the
 * plugin is pointed at through the push.host and push.port properties. @Before opens push before
 * every test, so each test starts with OPENED already queued in scripts. If another test runs
 * before the message test, the pending connection waits in the shared server's backlog until that
 * test accepts it. The reboot tests swap push.port around plugin.reboot() to aim a new connection
 * at a separate server, then restore the port at once.
 */
package com.daldeza.push.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldeza.push.PushServiceExample;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 推送连接：测试在127.0.0.1上开启服务器
@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
	private static final String DEVICE_ID = "867530900000002";
	/**
	 * Status 1 matches JSUtil.OK, and the trailing true keeps the callback, so later messages
	 * reach the page under the same push ID.
	 */
	private static final String OPENED = "callback(\"push\", 1, [\"SUCCESS|" + DEVICE_ID + "\"], true);";
	// 只有本次运行中首次openNoticationPush会启动连接，服务器与连接因此共用
	private static ServerSocket server;
	private static Socket connection;

	/**
	 * A blocking queue is used because messages arrive from the plugin's own thread and are
	 * awaited with poll(5, SECONDS). Plain poll() returns null at once, so OPENED must already be
	 * queued when openNoticationPush returns.
	 */
	private final LinkedBlockingQueue<String> scripts = new LinkedBlockingQueue<>();
	private final PushService plugin = new PushService();

	@Before
	public void openNoticationPush() throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port; the properties are set only once, because
			// later tests reuse this server.
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			System.setProperty("push.host", "127.0.0.1");
			System.setProperty("push.port", String.valueOf(server.getLocalPort()));
		}
		PushServiceExample.givePhoneIdentity(DEVICE_ID);
		plugin.mApplicationContext = RuntimeEnvironment.getApplication();
		plugin.openNoticationPush(scripts::add, new JSONArray("[\"push\", \"doctor7\"]"));
	}

	// 读取客户端发来的内容，直到出现expected
	private static String readUntil(Socket client, String expected) throws Exception {
		client.setSoTimeout(15000);
		InputStream in = client.getInputStream();
		StringBuilder received = new StringBuilder();
		byte[] buffer = new byte[1024];
		int count;
		// Checking contains before each read returns as soon as expected is present, even when it
		// arrived split across reads, such as "C0" followed by "|…". End of stream (-1) also stops
		// the loop, and a silent client ends in SocketTimeoutException after 15 s.
		while (!received.toString().contains(expected) && (count = in.read(buffer)) > 0) {
			received.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
		}
		return received.toString();
	}

	private static void send(Socket client, String message) throws Exception {
		client.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void openNoticationPushConnectsAndHandsMessagesToThePage() throws Exception {
		assertEquals(OPENED, scripts.poll());
		server.setSoTimeout(15000);
		connection = server.accept();
		// The handshake must start with the device ID followed by the second JSON argument twice.
		assertTrue(readUntil(connection, "C0|").startsWith("C0|" + DEVICE_ID + "|doctor7|doctor7|"));

		// S1 is the heartbeat and is answered with C1 and the device ID; the next poll must return
		// the message callback, so the heartbeat puts nothing on the page.
		send(connection, "S1");
		assertTrue(readUntil(connection, "C1|" + DEVICE_ID).contains("C1|" + DEVICE_ID));
		// Any other text counts as a message: the client acknowledges it with C2 and passes
		// [message, device ID] to the page from its own thread, hence the timed poll.
		send(connection, "新消息");
		assertTrue(readUntil(connection, "C2|" + DEVICE_ID).contains("C2|" + DEVICE_ID));
		assertEquals("callback(\"push\", 1, [\"新消息\",\"" + DEVICE_ID + "\"], true);",
				scripts.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void callBackNoticationSendsTheSavedResultAgain() throws Exception {
		assertEquals(OPENED, scripts.poll());
		// Between them these two calls must queue OPENED twice on scripts, so the saved result
		// goes to the page given to openNoticationPush, not to the no-op page passed here.
		plugin.callBackNotication(script -> {}, new JSONArray());
		plugin.callback();
		assertEquals(OPENED, scripts.poll());
		assertEquals(OPENED, scripts.poll());
	}

	@Test
	public void rebootedClientConnectsAfterItsRetry() throws Exception {
		// 页面再次开启推送，握手消息只带一组设备信息
		plugin.openNoticationPush(scripts::add, new JSONArray("[\"push\", \"doctor7\"]"));
		int port;
		// Binding port 0 and closing at once leaves a port with nothing listening, so the
		// connection started by reboot is refused and the client has to retry.
		try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		System.setProperty("push.port", String.valueOf(port));
		plugin.reboot();
		// The test expects the retry to reach the closed port even after this restore, so the
		// address must be taken when reboot is called.
		System.setProperty("push.port", String.valueOf(server.getLocalPort()));
		// Waiting a second lets the first attempt fail before any listener exists on that port.
		Thread.sleep(1000);
		try (ServerSocket late = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			late.setSoTimeout(15000);
			try (Socket client = late.accept()) {
				String handshake = readUntil(client, "Voice mail");
				assertTrue(handshake.startsWith("C0|" + DEVICE_ID + "|doctor7|"));
				// Splitting on | must give exactly 22 pieces; a handshake that repeated the device
				// fields after the second open would give more.
				assertEquals(22, handshake.split("\\|").length);
			}
		}
	}

	@Test
	public void clientConnectsAgainAfterTheServerResetsIt() throws Exception {
		// A separate server is used, so resetting its client leaves the shared server untouched.
		try (ServerSocket resetting = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			System.setProperty("push.port", String.valueOf(resetting.getLocalPort()));
			plugin.reboot();
			System.setProperty("push.port", String.valueOf(server.getLocalPort()));
			resetting.setSoTimeout(15000);
			Socket first = resetting.accept();
			readUntil(first, "C0|");
			// Linger 0 makes close send a TCP reset instead of a normal shutdown. The second
			// accept only succeeds if the client treats that error as a reason to reconnect;
			// otherwise it times out after 15 s.
			first.setSoLinger(true, 0);
			first.close();
			try (Socket again = resetting.accept()) {
				assertTrue(readUntil(again, "C0|").startsWith("C0|" + DEVICE_ID));
			}
		}
	}
}
