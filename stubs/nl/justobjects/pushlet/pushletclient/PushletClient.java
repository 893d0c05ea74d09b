package nl.justobjects.pushlet.pushletclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.justobjects.pushlet.core.Event;
import nl.justobjects.pushlet.core.Protocol;
import nl.justobjects.pushlet.util.PushletException;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * Each request is a form POST of the request event's fields to the server's Pushlet URL; the answer
 * is a list of events, one query string a line. A nack or an abort answer throws PushletException
 * with the nack's p_errorcode. listen starts a thread that pulls the session's events in turn.
 */
public class PushletClient implements Protocol {
	private final String url;
	private Proxy proxy = Proxy.NO_PROXY;
	private boolean debug = false;
	private String id = null;
	private volatile Thread listenThread = null;
	private volatile HttpURLConnection pullConnection = null;

	public PushletClient(String aHostURL) {
		url = aHostURL;
	}

	/** Only the proxy's host and port are used: this replacement does not sign in to a proxy. */
	public void setProxyOptions(String aHost, String aPort, String aUser, String aPassword, String aDomain,
			String aWorkstation) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(aHost, Integer.parseInt(aPort)));
	}

	public void setDebug(boolean aDebug) {
		debug = aDebug;
	}

	public void join(Map<String, String> theAttributes) throws PushletException {
		id = request(E_JOIN, null, theAttributes).getField(P_ID);
	}

	public void subscribe(String aSubject) throws PushletException {
		request(E_SUBSCRIBE, aSubject, null);
	}

	public void listen(final PushletClientListener aListener, String aMode) throws PushletException {
		Event listen = request(E_LISTEN, null, Map.of(P_MODE, aMode));
		// The listener thread always polls with repeated pull requests, whatever aMode says; the
		// mode only reaches the server as p_mode. Pushlet's own client, in stream mode, instead
		// reads events from one connection that stays open.
		Thread thread = new Thread(() -> pull(aListener), "PushletClient " + listen.getField(P_ID));
		thread.setDaemon(true);
		listenThread = thread;
		thread.start();
	}

	public void stopListen() throws PushletException {
		listenThread = null;
		HttpURLConnection connection = pullConnection;
		if (connection != null) {
			connection.disconnect();
		}
		request(E_LEAVE, null, null);
	}

	public void publish(String aSubject, Map<String, String> theAttributes) throws PushletException {
		request(E_PUBLISH, aSubject, theAttributes);
	}

	public Event getData(String aSubject, Map<String, String> theAttributes) throws PushletException {
		return request(E_GET_DATA, aSubject, theAttributes);
	}

	private void pull(PushletClientListener aListener) {
		Thread me = Thread.currentThread();
		while (listenThread == me) {
			List<Event> events;
			try {
				events = send(E_PULL, null, null, true);
			} catch (IOException e) {
				if (listenThread == me) {
					listenThread = null;
					aListener.onError("pull failed: " + e, e);
				}
				return;
			}
			for (Event event : events) {
				if (listenThread != me) {
					return;
				}
				if (E_DATA.equals(event.getEventType())) {
					aListener.onData(event);
				} else if (E_HEARTBEAT.equals(event.getEventType())) {
					aListener.onHeartbeat(event);
				} else {
					listenThread = null;
					aListener.onAbort(event);
					return;
				}
			}
		}
	}

	private Event request(String anEventType, String aSubject, Map<String, String> theAttributes)
			throws PushletException {
		List<Event> events;
		try {
			events = send(anEventType, aSubject, theAttributes, false);
		} catch (IOException e) {
			throw new PushletException(e);
		}
		if (events.isEmpty()) {
			throw new PushletException("no answer to " + anEventType);
		}
		Event answer = events.get(0);
		if (E_NACK.equals(answer.getEventType()) || E_ABORT.equals(answer.getEventType())) {
			String errorCode = answer.getField(P_ERRORCODE);
			throw new PushletException(errorCode == null ? 0 : Integer.parseInt(errorCode), answer.getField(P_REASON));
		}
		return answer;
	}

	private List<Event> send(String anEventType, String aSubject, Map<String, String> theAttributes, boolean isPull)
			throws IOException {
		Event request = new Event(anEventType);
		if (theAttributes != null) {
			for (Map.Entry<String, String> attr : theAttributes.entrySet()) {
				request.setField(attr.getKey(), attr.getValue());
			}
		}
		request.setField(P_EVENT, anEventType);
		request.setField(P_SUBJECT, aSubject);
		request.setField(P_ID, id);
		p("send " + request);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		if (isPull) {
			pullConnection = connection;
		}
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toQueryString().getBytes(StandardCharsets.UTF_8));
			}
			List<Event> events = new ArrayList<Event>();
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (!line.isEmpty()) {
						events.add(Event.fromQueryString(line));
					}
				}
			}
			p("received " + events);
			return events;
		} finally {
			if (isPull) {
				pullConnection = null;
			}
		}
	}

	private void p(String s) {
		if (debug) {
			System.out.println("[PushletClient] " + s);
		}
	}
}
