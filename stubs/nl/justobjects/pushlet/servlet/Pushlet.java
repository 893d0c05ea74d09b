package nl.justobjects.pushlet.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.justobjects.pushlet.core.Command;
import nl.justobjects.pushlet.core.Config;
import nl.justobjects.pushlet.core.ConfigDefs;
import nl.justobjects.pushlet.core.Event;
import nl.justobjects.pushlet.core.EventPullSource;
import nl.justobjects.pushlet.core.Protocol;
import nl.justobjects.pushlet.core.Session;
import nl.justobjects.pushlet.util.PushletException;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * Loads WEB-INF/pushlet.properties, starts the event sources named in the setting sources, and hands
 * each request (its parameters are the fields of the request event) to the session's Controller.
 */
public class Pushlet extends HttpServlet implements Protocol, ConfigDefs {
	private static final long serialVersionUID = 1L;

	private final List<EventPullSource> sources = new ArrayList<EventPullSource>();

	@Override
	public void init() throws ServletException {
		try {
			Config.load(getServletContext().getResourceAsStream("/WEB-INF/pushlet.properties"));
			for (String className : Config.getProperty(SOURCES, "").split(",")) {
				if (!className.trim().isEmpty()) {
					EventPullSource source = (EventPullSource) Config.newInstance(className.trim());
					source.start();
					sources.add(source);
				}
			}
		} catch (PushletException e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void destroy() {
		for (EventPullSource source : sources) {
			source.stop();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		Event reqEvent = new Event(null);
		for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
			reqEvent.setField(param.getKey(), param.getValue()[0]);
		}
		Session session;
		try {
			session = E_JOIN.equals(reqEvent.getEventType()) ? Session.create() : Session.get(reqEvent.getField(P_ID));
		} catch (PushletException e) {
			throw new ServletException(e);
		}
		if (session == null) {
			Event abort = new Event(E_ABORT);
			abort.setField(P_REASON, "unknown session");
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().println(abort.toQueryString());
			return;
		}
		session.getController().processCommand(new Command(session, reqEvent, response));
	}
}
