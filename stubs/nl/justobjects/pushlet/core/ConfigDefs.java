package nl.justobjects.pushlet.core;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * The keys of the Pushlet settings (WEB-INF/pushlet.properties) that the replacement itself reads.
 */
public interface ConfigDefs {
	/** the Controller class of each session */
	String CONTROLLER_CLASS = "controller.class";
	/** the Subscriber class of each session */
	String SUBSCRIBER_CLASS = "subscriber.class";
	/** EventPullSource classes started with the servlet, comma separated */
	String SOURCES = "sources";
	/** how long a pull waits for events before it answers with a heartbeat */
	String PULL_WAIT_MS = "pull.wait.ms";
}
