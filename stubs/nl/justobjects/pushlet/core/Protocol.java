package nl.justobjects.pushlet.core;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * The names of the fields and event types that travel between client and server.
 */
public interface Protocol {
	String P_EVENT = "p_event";
	String P_ID = "p_id";
	String P_SUBJECT = "p_subject";
	String P_MODE = "p_mode";
	String P_REASON = "p_reason";
	String P_ERRORCODE = "p_errorcode";

	String E_JOIN = "join";
	String E_JOIN_ACK = "join-ack";
	String E_LISTEN = "listen";
	String E_LISTEN_ACK = "listen-ack";
	String E_SUBSCRIBE = "subscribe";
	String E_SUBSCRIBE_ACK = "subscribe-ack";
	String E_PUBLISH = "publish";
	String E_GET_DATA = "getdata";
	String E_PULL = "pull";
	String E_LEAVE = "leave";
	String E_LEAVE_ACK = "leave-ack";
	String E_DATA = "data";
	String E_HEARTBEAT = "hb";
	String E_ABORT = "abort";
	String E_NACK = "nack";
}
