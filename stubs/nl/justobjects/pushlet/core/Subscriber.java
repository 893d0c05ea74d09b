package nl.justobjects.pushlet.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * The subjects of one session and the events queued for it; afterPush is the hook that runs after
 * each event has been sent to the client.
 */
public class Subscriber implements Protocol, ConfigDefs {
	private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
	private final BlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();

	void addSubscription(String aSubject) {
		subscriptions.add(aSubject);
	}

	/** True when the event's subject begins with a subject of this session. */
	boolean match(Event anEvent) {
		String subject = anEvent.getSubject();
		for (String subscription : subscriptions) {
			if (subject != null && subject.startsWith(subscription)) {
				return true;
			}
		}
		return false;
	}

	void onEvent(Event anEvent) {
		queue.offer(anEvent);
	}

	/** Answers a pull with the queued events, or with a heartbeat when none comes within the wait. */
	void fetchEvents(Command aCommand) throws IOException, InterruptedException {
		long wait = Long.parseLong(Config.getProperty(PULL_WAIT_MS, "10000"));
		List<Event> events = new ArrayList<Event>();
		Event first = queue.poll(wait, TimeUnit.MILLISECONDS);
		if (first == null) {
			events.add(new Event(E_HEARTBEAT));
			aCommand.send(events);
			return;
		}
		events.add(first);
		queue.drainTo(events);
		aCommand.send(events);
		for (Event event : events) {
			afterPush(event);
		}
	}

	protected void afterPush(Event event) {
	}
}
