package com.dornemex.messageCenter;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The server start: leftover messages go through their subject's worker into history. */
public class ServerStartTest {
	@Test
	public void startProcessesLeftoverMessages() throws Exception {
		JdbcTemplate db = WebApps.database("start");
		db.update("insert into T_MCT_ClientSetting values ('WORKER', '/demo/news', 'example.EchoWorker')");
		db.update("insert into T_MCT_ClientSetting values ('WORKER', '/demo/bad', 'no.such.Worker')");
		String insert = "insert into T_MCT_MessageActive values (?, 'c1', ?, '{\"TEXT\":\"left\"}', CURRENT_TIMESTAMP, ?)";
		db.update(insert, "m1", "/demo/news", 0);
		db.update(insert, "m2", "/demo/news", 0);
		db.update(insert, "m3", "/demo/none", 0); // no worker: stays
		db.update(insert, "m4", "/demo/bad", 0); // its worker does not load: stays
		db.update(insert, "m5", "/demo/news", 10); // waits to be pushed, not processed
		db.update("insert into T_MCT_ClientSetting values ('WORKER', '/demo/time', ?)", TimeWorker.class.getName());
		db.update("insert into T_MCT_MessageActive values ('m6', 'c1', '/demo/time', '{}', '2026-12-18 10:11:12', 0)");
		List<String> times = WebApps.logged(TimeWorker.class.getName());

		Server server = WebApps.start("src/main/webapp", "start", 0, true);
		try {
			assertEquals(Arrays.asList("m1", "m2", "m6"), WebApps.ids(db, "T_MCT_MessageHistory"));
			// the worker gets the stored update time with its time of day
			assertEquals(Arrays.asList(String.valueOf(Timestamp.valueOf("2026-12-18 10:11:12").getTime())), times);
			assertEquals(Arrays.asList("m3", "m4", "m5"), WebApps.ids(db, "T_MCT_MessageActive"));
		} finally {
			server.stop();
		}
	}

	/** Logs the update time of each message it gets. */
	public static class TimeWorker implements IWorker {
		public Message process(Message message) {
			Logger.getLogger(TimeWorker.class).info(message.getLastUpdatetime().getTime());
			return new Message();
		}
	}
}
