package nl.justobjects.pushlet.pushletclient;

import nl.justobjects.pushlet.core.Event;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * What a listening PushletClient hands on: data events, heartbeats, an abort from the server (it no
 * longer knows the session) and errors (the server can't be reached).
 */
public interface PushletClientListener {
	void onAbort(Event theEvent);

	void onData(Event theEvent);

	void onHeartbeat(Event theEvent);

	void onError(String message, Throwable t);
}
