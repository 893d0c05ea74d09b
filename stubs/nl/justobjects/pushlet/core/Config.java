package nl.justobjects.pushlet.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import nl.justobjects.pushlet.util.PushletException;

/**
 * Stand-in for the Pushlet library, which no registry serves: written from this project's callers.
 * The Pushlet settings of this class loader; a JVM system property of the same name wins over them.
 */
public class Config implements ConfigDefs {
	private static final Properties properties = new Properties();

	public static void load(InputStream in) throws PushletException {
		if (in == null) {
			throw new PushletException("WEB-INF/pushlet.properties not found");
		}
		try (InputStream stream = in) {
			properties.load(stream);
		} catch (IOException e) {
			throw new PushletException(e);
		}
	}

	public static String getProperty(String aName, String aDefault) {
		return System.getProperty(aName, properties.getProperty(aName, aDefault));
	}

	/** An instance of the class named by the setting aKey, or by aDefaultClassName where it is not set. */
	public static Object createObject(String aKey, String aDefaultClassName) throws PushletException {
		String className = getProperty(aKey, aDefaultClassName);
		if (className == null) {
			throw new PushletException("no class set for " + aKey);
		}
		return newInstance(className.trim());
	}

	public static Object newInstance(String aClassName) throws PushletException {
		try {
			return Class.forName(aClassName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new PushletException(e);
		}
	}
}
