package com.dornemex.messageCenter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Runs a web application of this project as jetty:run joins it, with example/web.xml added, and an H2
 * database of its own under target/h2. The server runs in a class loader of its own, so that its
 * ObjectFactory is apart from a client's in the tests' class loader.
 */
public class WebApps {
	static {
		// short pulls, so that heartbeats come and stops are quick
		System.setProperty("pull.wait.ms", "1000");
	}

	public static String url(String database) {
		return "jdbc:h2:./target/h2/" + database + ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1";
	}

	/** An emptied database with the project's schema. */
	public static JdbcTemplate database(String database) throws Exception {
		JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(url(database), "sa", ""));
		db.execute("DROP ALL OBJECTS");
		ScriptUtils.executeSqlScript(db.getDataSource().getConnection(), new ClassPathResource("schema.sql"));
		return db;
	}

	public static Server start(String webappDir, String database, int port, boolean ownClassLoader) throws Exception {
		System.setProperty("jdbc.url", url(database));
		WebAppContext app = new WebAppContext(webappDir, "/");
		app.setOverrideDescriptor("example/web.xml");
		app.setParentLoaderPriority(!ownClassLoader);
		if (ownClassLoader) {
			app.setExtraClasspath("target/classes,target/test-classes");
		}
		Server server = new Server(port);
		server.setHandler(app);
		ClassLoader caller = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(WebApps.class.getClassLoader());
		try {
			server.start();
		} finally {
			Thread.currentThread().setContextClassLoader(caller);
		}
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The body of a GET, also of an error answer. */
	public static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static List<String> ids(JdbcTemplate db, String table) {
		return db.queryForList("select FID from " + table + " order by FID", String.class);
	}

	/** What the logger of this name logs from now on; the server's log4j is the tests' one. */
	public static List<String> logged(String logger) {
		List<String> messages = new CopyOnWriteArrayList<String>();
		Logger.getLogger(logger).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		return messages;
	}

	public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}
}
