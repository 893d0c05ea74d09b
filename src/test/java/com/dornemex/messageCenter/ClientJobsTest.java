/*
 * Runs a server and a client web application side by side and drives both through the example
 * servlet. Each job is checked by the message ids that reach the two databases' history and active
 * tables. The client runs in the tests' class loader, so MessageClient.getInstance() here is the
 * client's own, while the server has a class loader of its own. The tests run in name order
 * because they share state: job6 stops and restarts both sides, and job7 leaves the client
 * stopped.
 */
package com.dornemex.messageCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornemex.messageCenter.pushletClient.MessageClient;

import java.net.ServerSocket;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A client web application (in the tests' class loader) beside a server (in a class loader of its
 * own), each driven through the example's servlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientJobsTest {
	private static JdbcTemplate serverDb;
	private static JdbcTemplate clientDb;
	private static int serverPort;
	private static Server server;
	private static Server client;
	private static String serverUrl;
	private static String clientUrl;

	@BeforeClass
	public static void start() throws Exception {
		// A free port is taken and released first, because the client's SERVERURL setting must
		// name the server's port before the server starts.
		try (ServerSocket socket = new ServerSocket(0)) {
			serverPort = socket.getLocalPort();
		}
		serverDb = WebApps.database("c-server");
		// Both sides hold the same key key1 for c1; job7 changes only the client's copy to see the
		// login refused.
		serverDb.update("insert into T_MCT_ClientSetting values ('SECRETKEY', 'c1', 'key1')");
		for (String subject : new String[] { "/demo/news", "/demo/echo", "/demo/reply" }) {
			// /demo/reply gets a worker on the server because ReplyWorker on the client pushes its
			// answers there.
			serverDb.update("insert into T_MCT_ClientSetting values ('WORKER', ?, 'example.EchoWorker')", subject);
		}
		clientDb = WebApps.database("c-client");
		clientDb.update("insert into T_MCT_ClientSetting values ('SETTING', 'CLIENTID', 'c1')");
		clientDb.update("insert into T_MCT_ClientSetting values ('SETTING', 'SERVERURL', ?)",
				"http://localhost:" + serverPort + "/pushlet.srv");
		clientDb.update("insert into T_MCT_ClientSetting values ('SECRETKEY', 'c1', 'key1')");
		clientDb.update("insert into T_MCT_ClientSetting values ('WORKER', '/demo/news', 'example.EchoWorker')");
		clientDb.update("insert into T_MCT_ClientSetting values ('WORKER', '/demo/ask', 'example.ReplyWorker')");
		// pushed by the client before, never sent
		clientDb.update("insert into T_MCT_MessageActive values ('early', 'c1', '/demo/news', '{}', CURRENT_TIMESTAMP, 10)");

		server = WebApps.start("src/main/webapp", "c-server", serverPort, true);
		client = WebApps.start("src/client/webapp", "c-client", 0, false);
		// threads that the client starts from here find its Spring context through this loader
		Thread.currentThread().setContextClassLoader(((org.eclipse.jetty.webapp.WebAppContext) client.getHandler()).getClassLoader());
		serverUrl = "http://localhost:" + serverPort + "/example?";
		clientUrl = "http://localhost:" + WebApps.port(client) + "/example?";
		// Setup fails if the client does not report running within 60 seconds.
		waitRunning();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
		server.stop();
	}

	private static void waitRunning() throws Exception {
		WebApps.waitFor("the client to listen", 60000, () -> MessageClient.STATUS_RUNNING.equals(MessageClient.getInstance().getStatus()));
	}

	private static boolean inHistory(JdbcTemplate db, String id) {
		return WebApps.ids(db, "T_MCT_MessageHistory").contains(id);
	}

	private static void waitHistoryOnBothSides(String id) throws Exception {
		WebApps.waitFor(id + " in both histories", 10000, () -> inHistory(serverDb, id) && inHistory(clientDb, id));
	}

	private static String push(String url) throws Exception {
		String answer = WebApps.get(url + "action=push&subject=/demo/news&TEXT=hello");
		assertTrue(answer, answer.startsWith("pushed "));
		// Strips the servlet's "pushed " prefix of seven characters: "pushed 42" gives "42".
		return answer.trim().substring(7);
	}

	@Test
	public void job1_startSendsUnpushedMessagesAndListens() throws Exception {
		// 'early' was inserted before the client started, so its reaching both histories shows
		// that the start sends what waited.
		waitHistoryOnBothSides("early");
		assertEquals(MessageClient.STATUS_RUNNING, MessageClient.getInstance().getStatus());
	}

	@Test
	public void job2_serverPushIsProcessedByTheClientsWorker() throws Exception {
		for (int i = 0; i < 2; i++) {
			String id = push(serverUrl + "client=c1&");
			waitHistoryOnBothSides(id);
			// On the client the history subject carries the client id as a prefix.
			assertEquals("/c1/demo/news", clientDb.queryForObject("select FSubject from T_MCT_MessageHistory where FID = ?", String.class, id));
		}
	}

	@Test
	public void job3_clientPushIsProcessedByTheServersWorker() throws Exception {
		for (int i = 0; i < 2; i++) {
			String id = push(clientUrl);
			waitHistoryOnBothSides(id);
			// The server records the client's push with the director value Message.RECEIVED.
			assertEquals(Integer.valueOf(Message.RECEIVED), serverDb.queryForObject("select FDirector from T_MCT_MessageHistory where FID = ?", Integer.class, id));
		}
	}

	@Test
	public void job4_clientRequestGetsTheServersReply() throws Exception {
		for (String text : new String[] { "one", "two" }) {
			String answer = WebApps.get(clientUrl + "action=get&subject=/demo/echo&TEXT=" + text);
			// The reply body is printed as a sorted map, such as {ANSWER=echo one, ...}, so the
			// field shows as ANSWER=echo one.
			assertTrue(answer, answer.contains("ANSWER=echo " + text));
		}
	}

	@Test
	public void job5_serverRequestGetsTheClientsReply() throws Exception {
		for (String text : new String[] { "one", "two" }) {
			// The server asks c1; its ReplyWorker answers by pushing on /demo/reply with the
			// request's id as SOURCEID.
			String answer = WebApps.get(serverUrl + "action=get&client=c1&subject=/demo/ask&TEXT=" + text);
			assertTrue(answer, answer.contains("ANSWER=reply to " + text));
		}
	}

	@Test
	public void job6_messagesWaitForTheOtherSide() throws Exception {
		MessageClient.getInstance().stopClient();
		String toClient = push(serverUrl + "client=c1&");
		// With the client stopped, the message stays in the server's active table.
		assertTrue(WebApps.ids(serverDb, "T_MCT_MessageActive").contains(toClient));
		MessageClient.getInstance().startClient(true);
		waitRunning();
		waitHistoryOnBothSides(toClient);

		server.stop();
		String answer = WebApps.get(clientUrl + "action=push&subject=/demo/news&TEXT=later");
		// With the server down the servlet answers with a failure text, which WebApps.get reads
		// from the error stream.
		assertTrue(answer, answer.startsWith("failed"));
		// The failed push stays in the client's active table with FDirector 10, the value the
		// 'early' row was inserted with; queryForObject needs it to be the only such row.
		String toServer = clientDb.queryForObject("select FID from T_MCT_MessageActive where FDirector = 10", String.class);
		// The same port again, since the client's SERVERURL names it.
		server = WebApps.start("src/main/webapp", "c-server", serverPort, true);
		// the client logs in again by itself and sends what waited
		WebApps.waitFor(toServer + " sent", 60000, () -> inHistory(serverDb, toServer) && inHistory(clientDb, toServer));
		waitRunning();
	}

	@Test
	public void job7_wrongKeyIsRefusedUntilStopped() throws Exception {
		MessageClient messageClient = MessageClient.getInstance();
		messageClient.stopClient();
		clientDb.update("update T_MCT_ClientSetting set FValue = 'wrong' where FDataType = 'SECRETKEY'");
		messageClient.startClient(true);
		// Polls getErrMessage for up to 10 seconds until the refusal appears.
		WebApps.waitFor("the refusal", 10000, () -> messageClient.getErrMessage().contains("秘钥"));
		assertEquals(MessageClient.STATUS_STOP, messageClient.getStatus());

		messageClient.stopClient();
		clientDb.update("update T_MCT_ClientSetting set FValue = 'key1' where FDataType = 'SECRETKEY'");
		Thread.sleep(2000);
		// Checks that, two seconds after the key is restored, the refused client is still stopped
		// and has not started again by itself.
		assertEquals(MessageClient.STATUS_STOP, messageClient.getStatus());
	}
}
