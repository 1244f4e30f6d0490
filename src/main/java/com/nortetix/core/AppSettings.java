package com.nortetix.core;

import com.nortetix.io.IOUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Settings for an application.
 */
public class AppSettings extends Properties {
	private static final Logger log = Logger.getLogger(AppSettings.class.getName());

	private final String[] args;
	private final int argKeyLength;

	private static AppSettings sharedInstance;

	/**
	 * Initializes AppSettings, loading values from the given properties file and any defaults passed.
	 * @param mainClass may be a class to use to locate the {@code propertiesPath}.
	 * @param propertiesPath may be used to load a properties file.
	 * @param defaults may be used to provide defaults.
	 * @param applicationArgs may be used to override any properties loaded by a properties file,
	 *     and should be the application args passed to the application's main method.
	 *     See {@link AppSettings#getApplicationArgs}.
	 * @return the initialized AppSettings instance.
	 */
	@SuppressWarnings("ThrowFromFinallyBlock")
	public static AppSettings init(Class<?> mainClass, String propertiesPath, Properties defaults, @NotNull String[] applicationArgs) {
		InputStream propertiesStream = null;
		if ((mainClass != null) && (propertiesPath != null)) {
			propertiesStream = mainClass.getResourceAsStream(propertiesPath);
			if (propertiesStream == null)
				throw new IllegalArgumentException("Could not load input stream for file " + propertiesPath);
		}
		try {
			return init(propertiesStream, defaults, applicationArgs);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (propertiesStream != null)
				IOUtils.closeQuietly(propertiesStream);
		}
	}

	/**
	 * Initializes AppSettings, loading values from the given properties and defaults.
	 * @param propertiesStream may be a properties stream.
	 * @param defaults may provide defaults.
	 * @param applicationArgs may be the application args passed from the main method.
	 * @return the initialized AppSettings instance.
	 * @throws IOException in case of a problem reading the properties stream.
	 */
	public static AppSettings init(InputStream propertiesStream, Properties defaults, String[] applicationArgs) throws IOException {
		if (sharedInstance != null)
			throw new IllegalStateException("init() cannot be called more than once.");
		sharedInstance = new AppSettings(propertiesStream, defaults, applicationArgs);
		return sharedInstance;
	}

	/**
	 * Initializes AppSettings without any overrides (no properties, no defaults, no args).
	 * @return the initialized AppSettings instance.
	 */
	public static AppSettings init() {
		if (sharedInstance != null)
			throw new IllegalStateException("init() cannot be called more than once.");
		try {
			sharedInstance = new AppSettings(null, null, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sharedInstance;
	}

	/**
	 * @return the initialized AppSettings instance; if {@code init()} has not been called, a warning is logged
	 *     and {@code init()} is called without arguments.
	 */
	public static AppSettings getSharedInstance() {
		if (sharedInstance == null) {
			log.log(Level.WARNING, "AppSettings.init() was not called. This can be ignored," +
				" but it is preferable to call it explicitly, to avoid threading issues.",
				new RuntimeException("Stack trace only"));
			init();
		}
		return sharedInstance;
	}

	/**
	 * Constructs an instance of AppSettings.
	 * @param propertiesStream may be a stream containing properties (may be null).
	 * @param defaults may provide defaults (may be null).
	 * @param applicationArgs may be args passed to a {@code main()} method (may be null).
	 * @throws IOException in case of problems accessing the properties stream.
	 */
	@SuppressWarnings("SameParameterValue")
	private AppSettings(InputStream propertiesStream, Properties defaults, String[] applicationArgs)
		throws IOException
	{
		super(defaults);
		if (propertiesStream != null)
			load(propertiesStream);
		this.args = applicationArgs;
		if (args == null)
			argKeyLength = 0;
		else
			argKeyLength = args.length - 1;
	}

	/**
	 * After calling {@code init()}, this may be used to get the args that were passed to {@code init()}.
	 * This could be the application's args passed to the application's main method.
	 * @return an array of args that were passed to the application's {@code main()} method.
	 */
	public String[] getApplicationArgs() {
		return args;
	}

	/**
	 * Applies properties and application arguments to the given target.
	 * First, all the properties are matched with each target's bean property by name (ignoring case).
	 * Then, for each application arg key that matches a method that takes 1 String argument,
	 *   the launch arg (which follows the key) is applied to the matching method.
	 * For example, if the target has setters for properties {@code myProp1} and {@code myProp2},
	 *   the properties file defines {@code myProp1=myVal1},
	 *   and the app-args define {@code -myProp1 myVal3 -myProp2 myVal2},
	 *   then {@code myProp1} will end up set to {@code myVal3} and {@code myProp2} to {@code myVal2}.
	 * @param target a Java Bean to apply properties and arguments to.
	 */
	public void applySettings(Object target) {
		try {
			Map<String, Method> setters = scanSetters(target.getClass());
			applyProperties(target, setters);
			applyArgs(target, setters);
		} catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Scans and returns a map of lower case bean property names to their write methods.
	 * @param targetClass the target class whose setters to return.
	 * @return a map of all setter methods by lower case property name.
	 * @throws IntrospectionException if the bean introspection fails.
	 */
	private Map<String, Method> scanSetters(Class<?> targetClass) throws IntrospectionException {
		BeanInfo beanInfo = Introspector.getBeanInfo(targetClass);
		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
		Map<String,Method> result = new HashMap<>(descriptors.length);
		for (PropertyDescriptor descriptor : descriptors) {
			Method writer = descriptor.getWriteMethod();
			if (writer != null) {
				result.put(descriptor.getName().toLowerCase(), writer);
			}
		}
		return result;
	}

	/**
	 * Applies all properties from this wrapper to the target.
	 * @param target the Java Bean object to apply properties to.
	 * @param setters a map of all setter methods by property name.
	 * @throws IllegalAccessException if something goes wrong internally.
	 * @throws InvocationTargetException if something goes wrong internally.
	 */
	private void applyProperties(Object target, Map<String, Method> setters)
		throws IllegalAccessException, InvocationTargetException
	{
		for (Enumeration<?> names = propertyNames(); names.hasMoreElements(); ) {
			String key = (String) names.nextElement();
			String value = super.getProperty(key);
			Method writer = setters.get(key.toLowerCase());
			if (writer != null) {
				writer.invoke(target, value);
			}
		}
	}

	/**
	 * Applies all application arguments to the given target.
	 * This method applies all application args that follow a - (dash), treating each
	 *   as a string argument to the corresponding setter.
	 * The arg set name is kept lower-case for lookup, but the actual arg value is copied verbatim.
	 * @param target the Java Bean object to apply properties to.
	 * @param setters a map of setter methods by property name (lower case).
	 * @throws IllegalAccessException if something goes wrong internally.
	 * @throws InvocationTargetException if something goes wrong internally.
	 */
	private void applyArgs(Object target, Map<String, Method> setters)
		throws IllegalAccessException, InvocationTargetException
	{
		// argKeyLength is 0 without args and excludes the last arg, which has no value after it
		for (int n = 0; n < argKeyLength; n++) {
			if (args[n].charAt(0) == '-') {
				String key = args[n].substring(1).toLowerCase();
				Method writer = setters.get(key);
				if (writer != null) {
					if (takesOneStringParam(writer)) {
						String value = args[++n];
						writer.invoke(target, value);
					}
				}
			}
		}
	}

	/**
	 * Checks if the given method takes only one argument of type String.
	 * @param writer the method to check.
	 * @return true if the given method takes only one argument of type String.
	 */
	private boolean takesOneStringParam(Method writer) {
		return writer.getParameterTypes().length == 1
			&& writer.getParameterTypes()[0] == String.class;
	}

	/**
	 * Returns true if the given key is in this property set, or if it was passed as an application arg.
	 * @param key a AppSetting key name.
	 * @return true if the given key is present in this property set, or contained in the application args.
	 */
	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key) || (getProperty(key.toString()) != null);
	}

	/**
	 * Returns the application arg value if present, else the property value (falling back to the defaults).
	 * Application argument values override the properties-file values.
	 * @param key a AppSetting property name.
	 * @return the application arg or property value if present, else the default value (or null if there is no default).
	 */
	@Override
	public String getProperty(String key) {
		String result;
		String[] matchingArgs = launchParamsAfterKey("-" + key);
		if (matchingArgs.length > 0) {
			result = matchingArgs[0];
		} else {
			result = super.getProperty(key);
		}
		return result;
	}

	/**
	 * Returns the value of all launch arguments that follow any occurrence of key.
	 * This method checks each launch argument to see if it equals 'key' (ignoring case),
	 *   and if it does, then stores the following launch argument in a List,
	 *   which is returned as an array at the end of this method.
	 * @param key the key to search for.
	 * @return All launch arguments found after any key.
	 */
	public String[] launchParamsAfterKey(String key) {
		LinkedList<String> result = new LinkedList<>();
		key = key.toLowerCase();
		for (int i = 0; i < argKeyLength; i++) {
			String eachParam = args[i].toLowerCase();
			if (eachParam.equals(key)) {
				result.add(args[++i]);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Sets the AppSetting key to the given value.
	 * If value is null, it is ignored (rejected).
	 * Always use this setter, instead of explicitly putting values,
	 *   when storing values in this property instance.
	 * @param key the property name.
	 * @param value the value (may be null).
	 * @return any existing value, or null if none (or null if the value is null).
	 */
	@Override
	public Object setProperty(@NotNull String key, String value) {
		if (value == null) {
			log.config("You cannot store a null value in AppSettings (key is " + key + "); ignoring.");
			return null;
		}
		return super.setProperty(key, value);
	}

	/**
	 * @return the File for the 'tempFilesDir' app setting, or defaulting to the default Java temp dir.
	 */
	public File getTempDir() {
		return new File(getProperty("tempFilesDir", System.getProperty("java.io.tmpdir")));
	}

}
