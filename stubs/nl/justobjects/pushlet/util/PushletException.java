package nl.justobjects.pushlet.util;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * An error of the Pushlet layer; the error code is the p_errorcode of a nack (0 when there is none).
 */
public class PushletException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode = 0;

	public PushletException(String aMessage) {
		super(aMessage);
	}

	public PushletException(int anErrorCode, String aMessage) {
		super(aMessage);
		errorCode = anErrorCode;
	}

	public PushletException(Throwable t) {
		super(t.getMessage(), t);
		if (t instanceof PushletException) {
			errorCode = ((PushletException) t).getErrorCode();
		}
	}

	public int getErrorCode() {
		return errorCode;
	}
}
