package nl.justobjects.pushlet.core;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * A thread that calls pullEvent every getSleepTime() ms and multicasts the event.
 */
public abstract class EventPullSource implements Runnable {
	private volatile Thread thread;

	protected abstract long getSleepTime();

	protected abstract Event pullEvent();

	public void start() {
		thread = new Thread(this, getClass().getName());
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		Thread running = thread;
		thread = null;
		if (running != null) {
			running.interrupt();
		}
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(getSleepTime());
			} catch (InterruptedException e) {
				return;
			}
			Event event = pullEvent();
			if (event != null) {
				Dispatcher.getInstance().multicast(event);
			}
		}
	}
}
