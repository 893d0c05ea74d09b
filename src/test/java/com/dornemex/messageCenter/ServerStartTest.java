package com.dornemex.messageCenter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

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

		Server server = WebApps.start("src/main/webapp", "start", 0, true);
		try {
			assertEquals(Arrays.asList("m1", "m2"), WebApps.ids(db, "T_MCT_MessageHistory"));
			assertEquals(Arrays.asList("m3", "m4", "m5"), WebApps.ids(db, "T_MCT_MessageActive"));
		} finally {
			server.stop();
		}
	}
}
