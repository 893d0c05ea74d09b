package nl.justobjects.pushlet.core;

import java.io.IOException;
import java.util.Collections;

import nl.justobjects.pushlet.util.PushletException;

import org.apache.log4j.Logger;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * Carries out the requests of one session; the do* methods are the hooks that a subclass named in
 * the setting controller.class fills.
 */
public class Controller implements Protocol {
	private static final Logger logger = Logger.getLogger(Controller.class);

	protected Session session;

	public void processCommand(Command aCommand) {
		String eventType = aCommand.reqEvent.getEventType();
		try {
			if (E_JOIN.equals(eventType)) {
				doJoinBefore(aCommand);
				session.start();
				aCommand.setResponseEvent(ack(E_JOIN_ACK));
			} else if (E_LISTEN.equals(eventType)) {
				aCommand.setResponseEvent(ack(E_LISTEN_ACK));
				sendControlResponse(aCommand);
				dolistenAfter(aCommand);
			} else if (E_SUBSCRIBE.equals(eventType)) {
				session.getSubscriber().addSubscription(aCommand.reqEvent.getSubject());
				aCommand.setResponseEvent(ack(E_SUBSCRIBE_ACK));
			} else if (E_PUBLISH.equals(eventType)) {
				doPublish(aCommand);
			} else if (E_GET_DATA.equals(eventType)) {
				doGetData(aCommand);
			} else if (E_PULL.equals(eventType)) {
				session.getSubscriber().fetchEvents(aCommand);
			} else if (E_LEAVE.equals(eventType)) {
				session.stop();
				aCommand.setResponseEvent(ack(E_LEAVE_ACK));
			} else {
				aCommand.setResponseEvent(nack("unknown request " + eventType, 0));
			}
		} catch (PushletException e) {
			aCommand.setResponseEvent(nack(e.getMessage(), e.getErrorCode()));
		} catch (Exception e) {
			warn(eventType + " failed: " + e);
			aCommand.setResponseEvent(nack("unexpected error: " + e, 0));
		}
		sendControlResponse(aCommand);
	}

	private Event ack(String anEventType) {
		Event event = new Event(anEventType);
		event.setField(P_ID, session.getId());
		return event;
	}

	private Event nack(String aReason, int anErrorCode) {
		Event event = ack(E_NACK);
		event.setField(P_REASON, aReason);
		event.setField(P_ERRORCODE, anErrorCode);
		return event;
	}

	/** Runs before a join is accepted; a PushletException refuses it. */
	protected void doJoinBefore(Command aCommand) throws PushletException {
	}

	/** Runs after a listen is accepted and answered. */
	protected void dolistenAfter(Command aCommand) throws PushletException {
	}

	protected void doPublish(Command aCommand) {
		aCommand.setResponseEvent(nack("publish not supported", 0));
	}

	protected void doGetData(Command aCommand) {
		aCommand.setResponseEvent(nack("getdata not supported", 0));
	}

	/** Sends the command's response event, unless the request has been answered already. */
	protected void sendControlResponse(Command aCommand) {
		try {
			if (aCommand.getResponseEvent() != null) {
				aCommand.send(Collections.singletonList(aCommand.getResponseEvent()));
			}
		} catch (IOException e) {
			warn("response not sent: " + e);
		}
	}

	protected void warn(String aMessage) {
		logger.warn(aMessage);
	}
}
