package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.shared.CaseInsensitiveMap;
import com.nortetix.shared.StringUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.io.BufferedOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * The abstract superclass of all plugins.
 */
public abstract class Plugin {

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(Plugin.class.getName());

	/**
	 * Whether the Plugin should capture plugin errors
	 */
	private boolean errorCapture = false;

	/**
	 * Whether window management is enabled
	 */
	private boolean windowManagementEnabled = true;

	/**
	 * @return the current Context object, the one at the top of the context stack, or null if the stack is empty.
	 */
	public final PluginContext getContext() {
		return this.currentContextStack.peek();
	}

	/**
	 * @return the plugin function currently being invoked.
	 */
	public final PluginFunction getCurrentFunction() {
		return this.currentFunctions.getLast();
	}

	private Short applicationType;

	private LinkedList<PluginFunction> currentFunctions = new LinkedList<PluginFunction>();
	/**
	 * Holds the last error.
	 */
	private Throwable lastError;

	/**
	 * Holds the PluginBridge2 instance.
	 */
	private PluginBridge2 pluginBridge;
	/** focus related things */
	/** Frame used to work with Swing components */
	private Frame frame = null;

	private long windowHandle = -1;


	/** END focus related things **/

	public abstract com.nortetix.fmkit.QuadChar getShortId();

	public abstract String getName();

	/**
	 * Returns the version for this plugin. Plugins MUST override this 
	 * method.
	 * <p>
	 * @return the plugin version.
	 */
	abstract protected VersionInfo getVersion();

	/**
	 * Returns the help text for this plugin. Plugins MUST override this
	 * method.
	 * @return the help text.
	 */
	public abstract String getHelpText();

	/**
	 * Returns the PluginBridge for this plugin. Guaranteed to be non-null
	 * @return the pluginBridge
	 */
	@NotNull
	public PluginBridge2 getPluginBridge() {
		//noinspection ConstantConditions
		return this.pluginBridge;
	}

	/**
	 * Called after this plugin instance is created. Do not override.
	 * <p>
	 * @param thePluginBridge The Bridge to the FileMaker Container
	 * @param firstInstance   Whether this is the first instance of this plugin
	 */
	final void init(PluginBridge2 thePluginBridge, boolean firstInstance) {
		this.pluginBridge = thePluginBridge;
		if (this.pluginBridge == null) {
			final String msg = "Plugin Bridge is null. How is this possible?";
			log.severe(msg);
			throw new RuntimeException(msg);
		}

		log.config("Created new plugin instance: " + this.getClass().getName()
				+ " named " + this.getName() + " on thread: "
				+ Thread.currentThread().getName() + "; version: "
				+ this.getVersion().stringVersion);

		this.init(firstInstance);
	}

	/**
	 * Returns a copy of the parameters suitable for logging. Values of parameters whose names contain "noLog"
	 * (case-insensitive) are hidden, and parameters named in {@code replacementParameters} get the given values.
	 * Additional name=value parameters are collected into an array in the last position.
	 *
	 * @param parameters            the converted parameters of the current function.
	 * @param replacementParameters parameter names mapped to the values to show instead.
	 * @return the masked parameters.
	 */
	public final Object[] maskParameters(Object[] parameters, HashMap replacementParameters) {
		Map requiredMap = new LinkedHashMap<>();
		Map additionalMap = new CaseInsensitiveMap<>();
		String prototype = this.getCurrentFunction().getPrototype();
		int indexOfAdditional = prototype.indexOf("{");
		String[] arguments;
		if (indexOfAdditional >= 0) {
			// only the required parameters come before the optional block
			arguments = prototype.substring(0, indexOfAdditional).replace(" ", "").split(";");
		} else {
			arguments = prototype.replace(" ", "").split(";");
		}
		Pattern noLogPattern = Pattern.compile(".*noLog.*", Pattern.CASE_INSENSITIVE);
		for (int i = 0; i < parameters.length; i++) {
			Object parameter = parameters[i];
			if (parameter instanceof Object[]) {
				Object[] additionalParameters = (Object[]) parameter;
				for (Object additionalParameter : additionalParameters) {
					String[] nameValuePair = String.valueOf(additionalParameter).split("=");
					if (nameValuePair.length == 2) {
						if (nameValuePair[0] != null && nameValuePair[1] != null
								&& noLogPattern.matcher(nameValuePair[0]).matches()) {
							nameValuePair[1] = "<NOT_LOGGED>";
						}
						additionalMap.put(nameValuePair[0], nameValuePair[0] + "=" + nameValuePair[1]);
					}
				}
			} else if (i < arguments.length) {
				String requiredParameterName = arguments[i];
				if (noLogPattern.matcher(requiredParameterName).matches()) {
					requiredMap.put(requiredParameterName, "<NOT_LOGGED>");
				} else {
					requiredMap.put(requiredParameterName, parameter);
				}
			}
		}
		Iterator it = replacementParameters.keySet().iterator();
		while (it.hasNext()) {
			Object replacementParameter = it.next();
			if (requiredMap.containsKey(replacementParameter)) {
				requiredMap.put(replacementParameter, replacementParameters.get(replacementParameter));
			}
			if (additionalMap.containsKey(replacementParameter)) {
				additionalMap.put(replacementParameter,
						replacementParameter + "=" + replacementParameters.get(replacementParameter));
			}
		}
		Object[] result = new Object[parameters.length];
		int i = 0;
		Iterator requiredValues = requiredMap.values().iterator();
		while (requiredValues.hasNext()) {
			result[i] = requiredValues.next();
			i++;
		}
		if (!additionalMap.isEmpty()) {
			result[i] = additionalMap.values().toArray();
		}
		return result;
	}

	/**
	 * Called after the plugin instance is created.
	 * Default implementation does nothing.
	 */
	public void init(boolean firstInstance) {
		/* do nothing. */
	}

	/**
	 * Allows Plugins to customize the properties of a particular StaticFunction.
	 * Default implementation registers every function unchanged.
	 *
	 * @param eachFunction the function to be customized
	 * @return true to register the function or false to ignore it
	 */
	public boolean customizeFunction(StaticFunction eachFunction) {
		return true;
	}

	/**
	 * Called when a plugin function throws an error. Plugins may override this
	 * method to perform custom handling of exceptions. By default the error is stored
	 * and a failure value is returned.
	 *
	 * @param e          the thrown throwable.
	 * @param parameters the parameters.
	 * @return the value to use as the function result.
	 */
	protected FMType handleException(final Throwable e, Object[] parameters) {
		return handleExceptionByStoringError(e, parameters);
	}

	/**
	 * Calls the plugin function specified with the already converted parameters and sets
	 * the result on {@code functionCall}. If an error is thrown, it is passed to
	 * {@link #handleException(Throwable, Object[])} and that return value is set as the result.
	 *
	 * @param theFunction           The func being invoked.
	 * @param functionCall          the context on which the result is set.
	 * @param convertedParams       the converted parameters.
	 * @param paramConvertException the exception that occurred during parameter conversion, or {@code null}
	 * @param GuiMode               whether the function is run on the Swing event thread.
	 */
	public final void invokeFunctionNoErrors(final PluginFunction theFunction, final PluginContext functionCall, final Object[] convertedParams, final Exception paramConvertException, final GuiMode GuiMode) {
		if (!theFunction.getName().endsWith(
				"LastError") && !theFunction.getName().endsWith("LastErrorMessage") && !theFunction.getName().endsWith(
				"LastStackTrace")) {
			this.lastError = null;
		}
		try {
			this.currentFunctions.addLast(theFunction);
			if (paramConvertException != null) {
				// thrown before function invocation
				throw paramConvertException;
			}

			if (log.isLoggable(Level.FINER)) {
				// convert all parameters to truncated strings
				List<String> paramsForLogging = new ArrayList<String>(convertedParams.length);
				for (Object parameter : convertedParams) {
					String eachParam = String.valueOf(parameter);
					if (eachParam.length() > 1024) {
						eachParam = eachParam.substring(0, 1024) + "...";
					}
					paramsForLogging.add(eachParam);
				}
				log.log(Level.CONFIG, "PluginFunction {0} invoked with converted args {1}", new Object[]{this, paramsForLogging});
			}

			try {


				if (GuiMode == com.nortetix.fmkit.GuiMode.Swing) {
					FutureTask<FMType> invokePluginFunctionTask = new FutureTask<FMType>(() -> {
						FMType returnValue;
						try {
							this.initFrame();
							returnValue = this.invokeFunction(theFunction, convertedParams);
						} catch (HeadlessException e) {
							throw new RuntimeException("Dialog windows cannot be shown while running in this environment: " + e.getMessage(), e);
						} finally {
							this.disposeFrame();
						}
						return returnValue;
					});
					SwingUtilities.invokeLater(invokePluginFunctionTask);
					try {
						functionCall.setFunctionResult(invokePluginFunctionTask.get());
					} catch (ExecutionException e) {
						// ExecutionException wraps exceptions thrown in task execution (the callable above)
						throw e.getCause();
					}
				} else {
					FMType result = this.invokeFunction(theFunction, convertedParams);
					functionCall.setFunctionResult(result);
				}
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		} catch (ThreadDeath e) {
			throw e;
		} catch (Throwable throwable) {
			// let the plugin handle the exception
			functionCall.setFunctionResult(this.handleException(throwable, convertedParams));
		} finally {
			this.currentFunctions.removeLast();
		}
	}

	/**
	 * Plugins may override this method to change how functions are invoked.
	 * The default implementation calls {@link PluginFunction#invoke(Plugin, Object[])}
	 * on the given function.
	 *
	 * @param function   the currently executing function.
	 * @param parameters the converted parameters.
	 * @return the result of the invocation.
	 * @throws Exception if anything goes wrong.
	 */
	protected FMType invokeFunction(PluginFunction function, Object[] parameters) throws Exception {
		return (FMType) function.invoke(this, parameters);
	}

	/**
	 * Shuts down this plugin.
	 * <p>
	 * Plugins may override this method to perform their own shutdown.
	 *
	 * @throws IOException if anything goes wrong shutting down.
	 */
	public void shutdown() throws IOException {
		// do nothing.
	}

	/**
	 * This method is called when a FileMaker session begins.
	 */
	public void onSessionBegin() {
	}

	/**
	 * Called when a FileMaker session ends.
	 */
	public void onSessionEnd() {
	}

	/**
	 * Called when an open database is about to be closed.
	 */
	public void onFileClose(long fileReference) {
		// not implemented by default.
	}

	/**
	 * Returns whether this plugin is compatible with the given API version and application type.
	 * Default implementation returns true.
	 */
	public boolean isVersionCompatible(short whichVersion, short whichApplicationType) {
		return true;
	}

	/**
	 * Sets the last error for this plugin. That error can then be retrieved using {@link #getLastError()}.
	 *
	 * @param t the throwable cause
	 * @param parameters the plugin function parameters
	 */
	protected void setLastError(Throwable t, final Object[] parameters) {
		if (t == null) {
			throw new IllegalArgumentException("lastError throwable must not be null.");
		}
		PluginFunction f = this.currentFunctions.getLast();
		this.lastError = t;
		if (parameters == null) {
			log.log(Level.SEVERE, "PluginFunction " + f + " got an error", t);
		} else {
			List<Object> paramList = new ArrayList<Object>(parameters.length);
			for (Object parameter : parameters) {
				if (parameter instanceof Object[]) {
					paramList.add(Arrays.asList((Object[]) parameter));
				} else {
					paramList.add(parameter);
				}
			}
			log.log(Level.SEVERE, "PluginFunction " + f + " got an error with converted args " + paramList, t);
		}
	}

	/**
	 * Returns the last error that occurred on this plugin.
	 *
	 * @return the last error that occurred on this plugin, or null if no error has occurred yet.
	 */
	protected Throwable getLastError() {
		return this.lastError;
	}

	/**
	 * Returns the text of the last error, as given by {@link #getLastErrorString()}.
	 * <p>
	 *
	 * @return A FMText result with the string value, or null if there is no last error
	 */
	protected FMText defaultLastError() {
		final String result = this.getLastErrorString();
		return result == null ? null : new FMText(getContext(),result);
	}

	protected String getLastErrorString() {
		Throwable t = getLastError();
		if (t == null) {
			return null;
		}
		String result;
		if (t instanceof Error || t instanceof RuntimeException || t.getMessage() == null) {
			// just return the throwable string representation
			result = t.toString();
		} else {
			result = t.getLocalizedMessage();
		}
		return result;
	}

	/**
	 * Returns the version string for this plugin.
	 *
	 * @return the version string for this plugin.
	 * @see Plugin#getVersion()
	 */
	protected FMType defaultVersion() {
		return new FMText(getContext(),getVersion().stringVersion);
	}

	/**
	 * Sets whether this plugin should capture errors. This also disables window management.
	 * <p>
	 *
	 * @param errorCapture whether errors are captured
	 */
	protected void defaultSetErrorCapture(final boolean errorCapture) {
		log.info("errorCapture set to " + errorCapture);
		this.errorCapture = errorCapture;
		this.getContext().disableWindowManagement();
		windowManagementEnabled = false;
	}

	/**
	 * Enables/disables window management from inside the Plugin.
	 * <p>
	 * @param windowManagementEnabled whether window management should be enabled
	 */
	protected void defaultSetWindowManagement(boolean windowManagementEnabled) {
		if (!windowManagementEnabled)
			this.getContext().disableWindowManagement();
		else
			this.getContext().enableWindowManagement();

		this.windowManagementEnabled = windowManagementEnabled;
	}

	/**
	 * Returns a FMText indicating failure.
	 * <p>
	 * @return a FMText indicating failure.
	 */
	protected FMText failureValue() {
		return new FMText(getContext(),"ERROR");
	}

	/**
	 * Handles an exception by storing it in the {@link #lastError} field and returning a value
	 * indicating failure.
	 *
	 * @param e          the thrown throwable.
	 * @param parameters the parameters.
	 */
	protected FMText handleExceptionByStoringError(final Throwable e, Object[] parameters) {
		try {
			this.setLastError(e, parameters);
			return this.failureValue();
		} catch (final Exception e1) {
			log.log(Level.SEVERE, "There was an error in the error handler itself!", e1);
			return new FMText(getContext(),"ERROR");
		}
	}

	/**
	 * Reports a problem to the bug report server.
	 *
	 * @param replyAddress       the address where replies should be sent.
	 * @param problemDescription the problem description.
	 * @param phone              the user's phone number.
	 * @param orderId            the order ID.
	 * @param licenseInfo        the license info, or null (if null, no license info is sent to server)
	 * @param includeLog         whether to append the log to this report. ensure this is false if the log is long!!
	 * @throws IOException if anything goes wrong communicating to the server.
	 */
	protected void reportProblem(final String replyAddress, final String problemDescription, final String phone, final Integer orderId, final String licenseInfo, final boolean includeLog) throws IOException {
		final String bugReportUrl = "https://bugreporter.example/BugReporter/Plugin";
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(bugReportUrl).openConnection();
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(10000);
		urlConnection.setDoOutput(true);
		final OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(urlConnection.getOutputStream()), "utf-8");
		try {
			this.sendData(writer, "email", replyAddress, true);
			this.sendData(writer, "phone", phone, false);
			this.sendData(writer, "problemReport", problemDescription, false);
			this.sendData(writer, "pluginName", this.getName(), false);
			this.sendData(writer, "pluginVersion", this.getVersion().toString(), false);
			if (this.getPluginBridge() != null) {
				String systemEnvironment = LogUtils.getSystemInfo(true, true, true);
				// also get deployment info
				try {
					DeploymentInfo deploymentInfo = DeploymentInfo.getApplicationInstance();
					systemEnvironment += "\n\n" + deploymentInfo.getSummary() + " " + deploymentInfo.getURL();
				} catch (Exception ignored) {
				}

				// also get FileMaker version info (only works if a file is opened too)
				try {
					// get the version, this call will throw an error if a file is not open
					final String filemakerVersion = this.getContext().evaluateExpression("Get(ApplicationVersion)").getStringData(getContext());
					systemEnvironment += "\nFileMaker version:" + filemakerVersion;
					log.info("Successfully retrieved fileMaker version during configure: " + filemakerVersion);
				} catch (FmCalculationException e) {
					if (e.getErrorCode() == 100) {
						log.warning("Couldn't get FileMaker version because there is no file open.");
					} else {
						log.warning("Couldn't get FileMaker version: " + e.toString());
					}
				}
				this.sendData(writer, "systemEnvironment", systemEnvironment, false);
			}
			if (licenseInfo != null) {
				if (orderId > 0) {
					this.sendData(writer, "orderId", "" + orderId, false);
				}
				this.sendData(writer, "licenseInfo", licenseInfo, false);
			}

			if (includeLog && this.getPluginBridge().getLogFile().exists()) {
				writer.write("&log=");
				final Reader logReader = new FileReader(this.getPluginBridge().getLogFile());
				try {
					final char[] buff = new char[8192];
					int charsRead;
					while ((charsRead = logReader.read(buff)) != -1) {
						final String logChunk = new String(buff, 0, charsRead);
						writer.write(URLEncoder.encode(logChunk, "utf-8"));
					}
				} finally {
					logReader.close();
				}
			}
		} finally {
			writer.close();
		}

		// Read response
		if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
			// success!
		} else {
			InputStream err = urlConnection.getErrorStream();
			try {
				byte[] errBytes = new byte[err.available()];
				int count = err.read(errBytes);
				String errString = new String(errBytes, 0, count);
				throw new IllegalStateException(errString);
			} finally {
				err.close();
			}
		}
	}

	private void sendData(final Writer writer, final String key, final String value, boolean isFirst) throws IOException {
		if (!isFirst) {
			writer.write("&");
		}
		writer.write(URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(value, "utf-8"));
	}

	/**
	 * Sets the application type.
	 * <p>
	 * @param applicationType A Short ID identifying the application type
	 */
	protected void setApplicationType(Short applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * Gets the application type.
	 * <p>
	 * @return A Short ID identifying the application type or null if not set
	 */
	protected Short getApplicationType() {
		return this.applicationType;
	}

	/**
	 * Gets the option string to return as part of registration
	 *
	 * @return an 11 character string where each position represents a plugin metadata option
	 */
	String getOptionString() {
		final StringBuilder buffer = new StringBuilder(11);
		buffer.append(this.getShortId().toString()); // Short ID
		buffer.append('1');
		buffer.append((this instanceof Configurable ? 'Y' : 'n')); // Configuration dialog (Y/N)
		buffer.append('n');
		buffer.append('Y');
		buffer.append((this instanceof IdleHandler ? 'Y' : 'n')); // Idle handler (Y/N)
		buffer.append('Y');
		buffer.append('n');
		final String result = buffer.toString();
		assert result.length() == 11;
		return result;
	}

	/**
	 * Sets the {@code PluginBridge2} instance. Use {@link com.nortetix.fmkit.Plugin#getPluginBridge()} to retrieve it.
	 *
	 * @param bridge the {@code PluginBridge2} instance.
	 */
	public void setPluginBridge(PluginBridge2 bridge) {
		this.pluginBridge = bridge;
	}

	public boolean isErrorCapture() {
		return errorCapture;
	}


	public boolean isWindowManagementEnabled() {
		return windowManagementEnabled;
	}

	/**
	 * Holds the stack of PluginContext objects to use. The current context is at the top of the stack. Functions must
	 * push onto and pop from this stack when called.
	 */
	final Deque<PluginContext> currentContextStack = new ArrayDeque<PluginContext>();

	/**
	 * Pushes a plugin function onto the call stack.
	 *
	 * @param pluginContext the function call to push.
	 */
	public void pushContext(PluginContext pluginContext) {
		if (currentContextStack.size() > 0) {
			List<PluginFunction> previousCalls = new ArrayList<PluginFunction>(this.currentContextStack.size());
			for (PluginContext context : this.currentContextStack) {
				previousCalls.add(context.getWhichFunction());
			}
			log.log(Level.WARNING, "pushContext called with function (" + pluginContext.getWhichFunction() + ") when stack size is " + this.currentContextStack.size() + "; this either means it was called re-entrantly, an idle handler was called without waiting for a return from a previous call, or pop was not called from last invocation. Current thread: " + Thread.currentThread().getName() + StringUtils.CR + "Previous calls: " + previousCalls);
			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "Here is the first operation on the context stack", lastOperationStackTrace);
			}
		} else if (log.isLoggable(Level.FINE)) {
			lastOperationStackTrace = new RuntimeException("First item on context queue is plugin function: " + pluginContext.getWhichFunction());
		}
		this.currentContextStack.push(pluginContext);
	}

	/**
	 * Pops a plugin function off the call stack.
	 *
	 */
	public void popContext() {
		try {
			PluginContext context = currentContextStack.pop();
			if (context.getWhichFunction() != null) {
				log.fine("Popped context for function " + context.getWhichFunction());
			}

			// iterate over the operation queue and fire events
			LinkedList<FileMakerOperation> queueCopy = new LinkedList<FileMakerOperation>(operationQueue);
			operationQueue.clear();
			for (FileMakerOperation operation : queueCopy) {
				try {
					operation.run(context);
				} catch (Exception e) {
					log.log(Level.SEVERE, "Unexpected error while calling queued " + FileMakerOperation.class.getSimpleName(), e);
				}
			}
		} catch (NoSuchElementException e) { // pop without a matching push
			log.log(Level.WARNING, "popContext was called with an empty currentContextStack." + " Current thread: " + Thread.currentThread().getName(), e);
		}
	}

	/**
	 * Stores the current list of FileMaker operations (set to execute). These will be executed when a plugin function
	 * call finishes and the stack is popped.
	 */
	final LinkedList<FileMakerOperation> operationQueue = new LinkedList<FileMakerOperation>();
	Exception lastOperationStackTrace = null;
	Throwable lastErrorComplainedAbout = null;
	boolean isErrorVisible = false;

	/** START FOCUS RELATED CODE * */
	private JDialog dialogForFocus = null;

	public void initFrame() {

		if (!this.windowManagementEnabled)
			return;

		log.info("Initiating Frame for platform: " + Platform.current.toString());

		if (Platform.isWin()) {// WIN only

			boolean resetFrame = false;

			if (windowHandle == -1) {
				windowHandle = getContext().getWindowHandle();
			}

			if (frame != null) {
				long previousWindowHandle = windowHandle;
				long CurrentWindowHandle = getContext().getWindowHandle();

				if (previousWindowHandle == CurrentWindowHandle) {
					log.info("Previous window handle still valid, will return current Parent Frame");
				} else {
					log.info("Previous window handle expired, creating new Parent Frame");
					windowHandle = CurrentWindowHandle;

					frame.dispose();
					resetFrame = true;
				}
			}

			if ((frame == null) || (resetFrame)) {
				log.log(Level.INFO, "Instantiating new Parent Frame for plugin...");
				try {
					Class<?> aClass = Class.forName("sun.awt.windows.WEmbeddedFrame");
					Constructor<?> constructor = aClass.getConstructor(long.class);
					Object anInstance = constructor.newInstance(windowHandle);
					frame = (Frame) anInstance;
				} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
					throw new RuntimeException("Could not load WEmbeddedFrame: " + e.getMessage(), e);
				}
			}

			log.log(Level.INFO, "Creating new Dialog For Focus...");
			dialogForFocus = new JDialog(frame);
			dialogForFocus.setUndecorated(true);
			dialogForFocus.setOpacity(0);
			dialogForFocus.setBounds(0, 0, 50, 50);
			dialogForFocus.setAutoRequestFocus(true);
			dialogForFocus.setFocusableWindowState(true);
			dialogForFocus.setModalityType(Dialog.ModalityType.MODELESS);
			dialogForFocus.setVisible(true);

			log.log(Level.INFO, "Disabling FM Windows...");
			getContext().disableFmWindows();


		} else {// other platforms - new parent frame

			frame = new JFrame();
			dialogForFocus = new JDialog(frame);
			dialogForFocus.setUndecorated(true);
			if (dialogForFocus.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT))
				dialogForFocus.setOpacity(0); // Linux without a compositing window manager has no translucency
			dialogForFocus.setBounds(0, 0, 50, 50);
			dialogForFocus.setAutoRequestFocus(true);
			dialogForFocus.setFocusableWindowState(true);
			dialogForFocus.setModalityType(Dialog.ModalityType.MODELESS);
			dialogForFocus.setVisible(true);
			getContext().disableFmWindows();
			getContext().enableFmWindows();

		}
}

		public Frame getFrame () {
			return frame;
		}
		/**
		 * Disposes the Frame
		 */
		public void disposeFrame () {
			if (frame != null && windowManagementEnabled) {
				if (dialogForFocus != null) {
					if (Platform.isWin()) {
						getContext().enableFmWindows();
					}
					dialogForFocus.dispose();
					dialogForFocus = null;
				}
				frame.dispose();
				frame = null;
			}
		}
		/** END FOCUS RELATED CODE **/

		@Override
		public String toString () {
			return "Plugin " + getName() + " / id " + System.identityHashCode(this);
		}
	}
