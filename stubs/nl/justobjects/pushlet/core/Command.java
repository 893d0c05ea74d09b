package nl.justobjects.pushlet.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * One request of a client and the events that answer it.
 */
public class Command {
	public final Session session;
	public final Event reqEvent;
	private final HttpServletResponse httpRsp;
	private Event responseEvent;
	private boolean sent = false;

	public Command(Session aSession, Event aReqEvent, HttpServletResponse aResponse) {
		session = aSession;
		reqEvent = aReqEvent;
		httpRsp = aResponse;
	}

	public void setResponseEvent(Event anEvent) {
		responseEvent = anEvent;
	}

	public Event getResponseEvent() {
		return responseEvent;
	}

	/** Writes the events, one query string a line; a request is answered once. */
	synchronized void send(List<Event> events) throws IOException {
		if (sent) {
			return;
		}
		sent = true;
		httpRsp.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = httpRsp.getWriter();
		for (Event event : events) {
			out.println(event.toQueryString());
		}
		out.flush();
		httpRsp.flushBuffer();
	}
}
