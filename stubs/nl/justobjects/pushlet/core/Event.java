package nl.justobjects.pushlet.core;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * An event is a set of string fields; p_event holds its type and p_subject its subject. On the wire
 * each event is its query string, one a line.
 */
public class Event implements Protocol, Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> attrs = new HashMap<String, String>();

	public Event(String anEventType) {
		setField(P_EVENT, anEventType);
	}

	public static Event createDataEvent(String aSubject, Map<String, String> theAttributes) {
		Event event = new Event(E_DATA);
		for (Map.Entry<String, String> attr : theAttributes.entrySet()) {
			event.setField(attr.getKey(), attr.getValue());
		}
		event.setField(P_EVENT, E_DATA);
		event.setField(P_SUBJECT, aSubject);
		return event;
	}

	public String getEventType() {
		return getField(P_EVENT);
	}

	public String getSubject() {
		return getField(P_SUBJECT);
	}

	public String getMessageId() {
		return getField("MESSAGEID");
	}

	public String getField(String aName) {
		return attrs.get(aName);
	}

	/** A null value removes the field. */
	public void setField(String aName, String aValue) {
		if (aValue == null) {
			attrs.remove(aName);
		} else {
			attrs.put(aName, aValue);
		}
	}

	public void setField(String aName, int aValue) {
		setField(aName, String.valueOf(aValue));
	}

	/** A copy of the fields. */
	public Map<String, String> getAttrs() {
		return new HashMap<String, String>(attrs);
	}

	public String toQueryString() {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> attr : attrs.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(attr.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(attr.getValue(), StandardCharsets.UTF_8));
		}
		return query.toString();
	}

	public static Event fromQueryString(String aQuery) {
		Event event = new Event(null);
		for (String pair : aQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				event.setField(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return event;
	}

	public String toString() {
		return toQueryString();
	}
}
