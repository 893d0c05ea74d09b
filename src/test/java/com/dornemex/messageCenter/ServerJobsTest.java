/*
 * Plays a Pushlet client against one server web application and checks each server job by the
 * events it gets back and by the message ids in the database's active and history tables. The
 * server runs in a class loader of its own on a free port, with keys for c1 and 11444044 and
 * EchoWorker on /demo/news and /demo/echo. Each test joins its own session through join, then
 * subscribes, listens, publishes or asks for data.
 */
package com.dornemex.messageCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.messageCenter.utils.SecretKeyUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nl.justobjects.pushlet.core.Event;
import nl.justobjects.pushlet.pushletclient.PushletClient;
import nl.justobjects.pushlet.pushletclient.PushletClientListener;
import nl.justobjects.pushlet.util.PushletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The server's jobs, from a PushletClient's request to its result. */
public class ServerJobsTest {
	private static JdbcTemplate db;
	private static Server server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		db = WebApps.database("server");
		db.update("insert into T_MCT_ClientSetting values ('SECRETKEY', 'c1', 'key1')");
		db.update("insert into T_MCT_ClientSetting values ('SECRETKEY', '11444044', 'key2')");
		db.update("insert into T_MCT_ClientSetting values ('WORKER', '/demo/news', 'example.EchoWorker')");
		db.update("insert into T_MCT_ClientSetting values ('WORKER', '/demo/echo', 'example.EchoWorker')");
		// Config.getProperty prefers a system property, so this names the event source that the
		// servlet starts; it is cleared in finally so later startups in the JVM do not inherit it.
		System.setProperty("sources", "com.dornemex.messageCenter.server.EventSourceTester");
		try {
			server = WebApps.start("src/main/webapp", "server", 0, true);
		} finally {
			System.clearProperty("sources");
		}
		url = "http://localhost:" + WebApps.port(server);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static PushletClient join(String id, String key, long t) throws PushletException {
		PushletClient client = new PushletClient(url + "/pushlet.srv");
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("ENTERPRISEID", id);
		// The key itself is not sent, only r made from id, key and t; refusalsAreNacks varies the
		// key and t.
		attrs.put("r", SecretKeyUtil.encrypt(id, key, t));
		attrs.put("t", String.valueOf(t));
		client.join(attrs);
		return client;
	}

	/**
	 * Collects data events in a queue and counts heartbeats; aborts and errors are ignored.
	 */
	private static class Recorder implements PushletClientListener {
		final BlockingQueue<Event> data = new LinkedBlockingQueue<Event>();
		final AtomicInteger heartbeats = new AtomicInteger();

		public void onData(Event event) {
			data.add(event);
		}

		public void onHeartbeat(Event event) {
			heartbeats.incrementAndGet();
		}

		public void onAbort(Event event) {
		}

		public void onError(String message, Throwable t) {
		}

		Event next() throws InterruptedException {
			// Waits at most 20 seconds, then fails the test instead of blocking.
			Event event = data.poll(20, TimeUnit.SECONDS);
			assertTrue("no data event", event != null);
			return event;
		}
	}

	private static Recorder listen(PushletClient client, String subject) throws PushletException {
		Recorder recorder = new Recorder();
		client.subscribe(subject);
		// Listens in pull mode; each pull waits pull.wait.ms, set to 1000 by WebApps, before it
		// answers with a heartbeat.
		client.listen(recorder, "pull");
		return recorder;
	}

	private static boolean inHistory(String id) {
		return WebApps.ids(db, "T_MCT_MessageHistory").contains(id);
	}

	@Test
	public void listenGetsUnpushedMessagesThenHeartbeats() throws Exception {
		String insert = "insert into T_MCT_MessageActive values (?, ?, '/demo/news', '{\"TEXT\":\"waiting\"}', CURRENT_TIMESTAMP, 10)";
		db.update(insert, "u1", "c1");
		db.update(insert, "u2", "c1");
		// u1 and u2 wait for c1, u3 for another client.
		db.update(insert, "u3", "c2");
		PushletClient client = join("c1", "key1", System.currentTimeMillis());
		Recorder recorder = listen(client, "/c1/demo/news");
		// Compared as sets because the two events may come in either order.
		assertEquals(new TreeSet<String>(Arrays.asList("u1", "u2")),
				new TreeSet<String>(Arrays.asList(recorder.next().getMessageId(), recorder.next().getMessageId())));
		WebApps.waitFor("u1, u2 in history", 5000, () -> inHistory("u1") && inHistory("u2"));
		WebApps.waitFor("a heartbeat", 5000, () -> recorder.heartbeats.get() > 0);
		// c1's listen left c2's message in the active table.
		assertTrue(WebApps.ids(db, "T_MCT_MessageActive").contains("u3"));
		client.stopListen();
	}

	@Test
	public void serverPushReachesSubscribedSessionAndMovesToHistory() throws Exception {
		PushletClient client = join("c1", "key1", System.currentTimeMillis());
		Recorder recorder = listen(client, "/c1/demo/news");
		for (String text : new String[] { "one", "two" }) {
			// substring(7) drops the "pushed " prefix from the servlet's answer, leaving the id.
			String id = WebApps.get(url + "/example?action=push&client=c1&subject=/demo/news&TEXT=" + text).trim().substring(7);
			Event event = recorder.next();
			assertEquals(id, event.getMessageId());
			assertEquals(text, event.getField("TEXT"));
			// The event's subject carries the client id as a prefix.
			assertEquals("/c1/demo/news", event.getSubject());
			WebApps.waitFor(id + " in history", 5000, () -> inHistory(id));
		}
		client.stopListen();
	}

	@Test
	public void publishIsProcessedOnceAndMovedToHistory() throws Exception {
		// the example worker logs each message it processes
		List<String> processed = WebApps.logged("example.EchoWorker");
		PushletClient client = join("c1", "key1", System.currentTimeMillis());
		// p1 is published twice, and the checks follow without waiting.
		for (String id : new String[] { "p1", "p2", "p1" }) {
			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("MESSAGEID", id);
			attrs.put("TEXT", "published");
			client.publish("/demo/news", attrs);
		}
		// The history row takes the enterprise id of the joined session, though the published
		// fields carry none.
		assertEquals("c1", db.queryForObject("select FEnterpriseId from T_MCT_MessageHistory where FID = 'p1'", String.class));
		assertTrue(inHistory("p2"));
		// The id stands between spaces in EchoWorker's log line, so " p1 " matches p1 and not an
		// id such as p10; a count of 1 shows the second p1 was not processed.
		assertEquals(1, processed.stream().filter(m -> m.contains(" p1 ")).count());
	}

	@Test
	public void getDataReturnsTheWorkersReply() throws Exception {
		PushletClient client = join("c1", "key1", System.currentTimeMillis());
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("MESSAGEID", "g1");
		attrs.put("TEXT", "question");
		Event reply = client.getData("/demo/echo", attrs);
		assertEquals("echo question", reply.getField("ANSWER"));
		assertEquals("/demo/echo", reply.getSubject());
		// The reply carries the asker's enterprise id c1 as a field.
		assertEquals("c1", reply.getField("ENTERPRISEID"));
		// done with, so not run again at the next start
		assertTrue(inHistory("g1"));
	}

	@Test
	public void unansweredServerRequestsAreForgotten() throws Exception {
		PushletClient client = join("c1", "key1", System.currentTimeMillis());
		Recorder recorder = listen(client, "/c1/demo/ask");
		// sent but not answered, and not sent at all
		for (String to : new String[] { "c1", "c9" }) {
			// Both requests end in "no reply": c1 gets the request but nothing on this side
			// answers it, and c9 never joined.
			assertEquals("no reply", WebApps.get(url + "/example?action=get&subject=/demo/ask&client=" + to).trim());
		}
		// Confirms that c1's listener did receive the request.
		recorder.next();
		client.stopListen();
		// Reads the static needRespMessage map through the server's own class loader; it must be
		// empty once both requests have ended.
		Field waiting = ((WebAppContext) server.getHandler()).getClassLoader()
				.loadClass("com.dornemex.messageCenter.server.ServerAdapter").getDeclaredField("needRespMessage");
		waiting.setAccessible(true);
		assertTrue(((Map<?, ?>) waiting.get(null)).isEmpty());
	}

	@Test
	public void refusalsAreNacks() throws Exception {
		long now = System.currentTimeMillis();
		// Expected codes: 410 for a wrong key, 411 for a time 13 hours old, and 0 for an id
		// without a key.
		assertNack(410, () -> join("c1", "wrong", now));
		assertNack(411, () -> join("c1", "key1", now - 13L * 60 * 60 * 1000));
		assertNack(0, () -> join("nobody", "key1", now));
		PushletClient client = join("c1", "key1", now);
		try {
			// A publish without a subject is refused with a PushletException.
			client.publish(null, new HashMap<String, String>());
			fail("publish without subject accepted");
		} catch (PushletException e) {
			assertEquals("no subject provided", e.getMessage());
		}
		// A request on a subject without a worker is refused with code 411.
		assertNack(411, () -> client.getData("/demo/noworker", Map.of("MESSAGEID", "g2")));
	}

	private interface Request {
		Object run() throws Exception;
	}

	/**
	 * Fails if the request is accepted; on a wrong code, the exception's message explains the
	 * failure.
	 */
	private static void assertNack(int errorCode, Request request) throws Exception {
		try {
			request.run();
			fail("accepted");
		} catch (PushletException e) {
			assertEquals(e.getMessage(), errorCode, e.getErrorCode());
		}
	}

	@Test
	public void eventSourceTesterReachesItsSubject() throws Exception {
		PushletClient client = join("11444044", "key2", System.currentTimeMillis());
		Event event = listen(client, "/11444044/client/mytest").next();
		// EventSourceTester, started through the sources property, sends a TEST=DATA field on the
		// subject of 11444044.
		assertEquals("DATA", event.getField("TEST"));
		client.stopListen();
	}
}
