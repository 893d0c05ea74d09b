package nl.justobjects.pushlet.core;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nl.justobjects.pushlet.util.PushletException;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * One joined client: its Controller and Subscriber come from the settings controller.class and
 * subscriber.class. A session is known to the server from its accepted join until it leaves.
 */
public class Session implements ConfigDefs {
	private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private final String id = UUID.randomUUID().toString();
	private String enterpriseId;
	private Controller controller;
	private Subscriber subscriber;

	public static Session create() throws PushletException {
		Session session = new Session();
		session.controller = (Controller) Config.createObject(CONTROLLER_CLASS, Controller.class.getName());
		session.controller.session = session;
		session.subscriber = (Subscriber) Config.createObject(SUBSCRIBER_CLASS, Subscriber.class.getName());
		return session;
	}

	public static Session get(String anId) {
		return anId == null ? null : sessions.get(anId);
	}

	static Collection<Session> getSessions() {
		return sessions.values();
	}

	void start() {
		sessions.put(id, this);
	}

	void stop() {
		sessions.remove(id);
	}

	public String getId() {
		return id;
	}

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String anEnterpriseId) {
		enterpriseId = anEnterpriseId;
	}

	public Controller getController() {
		return controller;
	}

	Subscriber getSubscriber() {
		return subscriber;
	}
}
