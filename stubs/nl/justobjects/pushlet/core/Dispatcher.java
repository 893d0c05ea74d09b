package nl.justobjects.pushlet.core;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 */
public class Dispatcher {
	private static final Dispatcher instance = new Dispatcher();

	public static Dispatcher getInstance() {
		return instance;
	}

	/** Queues the event for each session subscribed to a subject that the event's subject begins with. */
	public void multicast(Event anEvent) {
		for (Session session : Session.getSessions()) {
			if (session.getSubscriber().match(anEvent)) {
				session.getSubscriber().onEvent(anEvent);
			}
		}
	}
}
