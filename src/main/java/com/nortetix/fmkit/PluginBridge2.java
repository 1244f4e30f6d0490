package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.ExpiredLicenseException;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Connects the plugin to FileMaker through {@link PipeChild}. It creates the plugin named by
 * {@code fullyQualifiedName} in deployment.properties, registers its {@link FMFunction} methods and
 * runs the requests that PipeChild hands on (function calls, idle, configure, error dialogs, shutdown).
 * Every request runs on PipeChild's worker thread; no method throws back into PipeChild.
 */
public class PluginBridge2 {
	private static final Logger log = Logger.getLogger(PluginBridge2.class.getName());

	private final PipeChild pipe;
	private final String pathInfo;
	private final String logPath;
	private final short applicationType;
	private final short apiVersion;
	private final String versionString;
	private final long instanceId;
	/** FileMaker's major version, from the version string (not the licence major version). */
	final int majorVersion;
	private final Plugin plugin;
	/** Registered functions by id. */
	private final Map<Short, StaticFunction> functions = new TreeMap<Short, StaticFunction>();
	private FileHandler logHandler;

	PluginBridge2(PipeChild pipe, String pathInfo, String logPath, short applicationType, short apiVersion,
			String versionString, long instanceId, boolean unsafeCalls, long threadId) throws BadApiVersionException {
		this.pipe = pipe;
		this.pathInfo = pathInfo;
		this.logPath = logPath;
		this.applicationType = applicationType;
		this.apiVersion = apiVersion;
		this.versionString = versionString;
		this.instanceId = instanceId;
		Matcher digits = Pattern.compile("\\d+").matcher(versionString);
		this.majorVersion = digits.find() ? Integer.parseInt(digits.group()) : 0;
		try {
			logHandler = new FileHandler(logPath, true);
			logHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(logHandler);
		} catch (Exception e) {
			log.log(Level.WARNING, "Could not log to " + logPath, e);
		}
		log.info("Starting plugin bridge: FileMaker " + versionString + ", API version " + apiVersion
				+ ", application type " + applicationType + ", instance " + instanceId + ", path " + pathInfo);

		String className = DeploymentInfo.getApplicationInstance().getFullyQualifiedName();
		try {
			plugin = (Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not create the plugin " + className, e);
		}
		if (!plugin.isVersionCompatible(apiVersion, applicationType)) {
			throw new BadApiVersionException(plugin.getName() + " does not run with API version " + apiVersion
					+ " and application type " + applicationType);
		}
		plugin.setApplicationType(applicationType);

		PluginContext context = new PluginContext(this, unsafeCalls, Thread.currentThread(), threadId, 0, 0, null, false);
		plugin.pushContext(context);
		try {
			plugin.init(this, true);
			registerFunctions(context);
		} finally {
			plugin.popContext();
		}
	}

	/**
	 * Registers the plugin's functions, with ids given in the order of the method names so that they
	 * stay the same from one start to the next.
	 */
	private void registerFunctions(PluginContext context) {
		List<Method> methods = MethodScanner.findFMFunctions(plugin.getClass());
		methods.sort(Comparator.comparing(Method::getName).thenComparing(Method::toString));
		short id = 0;
		for (Method method : methods) {
			FMFunction annotation = method.getAnnotation(FMFunction.class);
			MethodScanner.ParamInfo paramInfo;
			try {
				paramInfo = MethodScanner.parsePrototype(method, annotation.prototype());
			} catch (IllegalArgumentException e) {
				log.log(Level.WARNING, "Will not register " + method.getName() + ": " + e.getMessage(), e);
				continue;
			}
			StaticFunction function = new StaticFunction(id, method, annotation, paramInfo);
			if (!plugin.customizeFunction(function)) {
				continue;
			}
			String prototype = function.getPrototype().trim().isEmpty() ? function.getName()
					: function.getName() + " ( " + function.getPrototype().trim() + " )";
			short functionId = id;
			short error = context.callback(CodeToParent.registerFunction, out -> {
				out.writeShort(functionId);
				out.writeUTF16String(function.getName());
				out.writeUTF16String(prototype);
				out.writeUTF16String(function.getDescription());
				out.writeShort(function.getMinArgs());
				out.writeShort(function.getMaxArgs());
				out.writeInt(function.getCalculationFunctionFlags(context));
			}, in -> in.readShort());
			if (error != 0) {
				log.warning("FileMaker refused to register " + function.getName() + ": error " + error);
				continue;
			}
			functions.put(id, function);
			id++;
		}
		log.info("Registered " + functions.size() + " functions for " + plugin.getName());
	}

	public PipeChild getPipe() {
		return pipe;
	}

	public short getApiVersion() {
		return apiVersion;
	}

	public File getLogFile() {
		return new File(logPath);
	}

	public static boolean isHeadless() {
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * Queues an operation that must run on the FileMaker thread; it runs when the current function call or
	 * the next idle call ends.
	 *
	 * @param wait whether to block until the operation has run
	 */
	public void queueFileMakerOperation(FileMakerOperation operation, Plugin plugin, boolean wait) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		synchronized (plugin.operationQueue) {
			plugin.operationQueue.add(context -> {
				try {
					operation.run(context);
				} finally {
					done.countDown();
				}
			});
		}
		if (wait) {
			done.await();
		}
	}

	/**
	 * Runs a plugin function. The result, or "ERROR" if it failed, is written into the result token.
	 *
	 * @return 0, or kPluginErrResult1 if the function is unknown or the call itself failed.
	 */
	short doFunction(short functionId, long[] params, long resultHolderToken, boolean unsafeCalls, long threadId,
			long sessionId, long fileId, boolean isGui) {
		try {
			StaticFunction function = functions.get(functionId);
			if (function == null) {
				log.warning("No function is registered with id " + functionId);
				return PluginException.kPluginErrResult1;
			}
			Thread thread = Thread.currentThread();
			FMData[] data = new FMData[params.length];
			for (int i = 0; i < params.length; i++) {
				data[i] = new FMData(params[i], thread);
			}
			PluginContext context = new PluginContext(this, unsafeCalls, thread, threadId, sessionId, fileId, function, false);
			plugin.pushContext(context);
			try {
				Object[] args = null;
				Exception convertException = null;
				try {
					args = function.convertParams(data, context);
				} catch (Exception e) {
					convertException = e;
				}
				GuiMode mode = !isGui || isHeadless() ? GuiMode.None : function.getGuiMode();
				// the only way in: it applies the licence check and the error handling
				plugin.invokeFunctionNoErrors(function, context, args, convertException, mode);
				FMType result = context.getFunctionResult();
				if (result != null) {
					result.writeToData(context, new FMData(resultHolderToken, thread));
				}
				reportError(context, isGui);
			} finally {
				plugin.popContext();
			}
			return 0;
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Could not run function " + functionId, t);
			return PluginException.kPluginErrResult1;
		}
	}

	/**
	 * Tells FileMaker about a new error of the last call, unless errors are captured or no dialog can be shown.
	 * FileMaker answers later with showErrorDialog.
	 */
	private void reportError(PluginContext context, boolean isGui) {
		Throwable error = plugin.getLastError();
		if (error == null || error == plugin.lastErrorComplainedAbout || plugin.isErrorCapture() || !isGui || isHeadless()) {
			return;
		}
		plugin.lastErrorComplainedAbout = error;
		String message = plugin.getLastErrorString();
		boolean isExpired = error instanceof ExpiredLicenseException;
		context.callback(CodeToParent.onError, out -> {
			out.writeUTF16String(message);
			out.writeInt(JOptionPane.ERROR_MESSAGE);
			out.writeBoolean(isExpired);
		}, null);
	}

	void fmxIdle(short idleState, boolean unsafeCalls, long threadId, long sessionId) {
		try {
			plugin.pushContext(new PluginContext(this, unsafeCalls, Thread.currentThread(), threadId, sessionId, 0, null, false));
			try {
				if (plugin instanceof IdleHandler) {
					((IdleHandler) plugin).doIdle(idleState);
				}
			} finally {
				plugin.popContext(); // runs the queued FileMaker operations
			}
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Error in idle handler", t);
		}
	}

	void fmxDoAppPreferences(boolean unsafeCalls, long threadId) {
		if (!(plugin instanceof Configurable) || isHeadless()) {
			return;
		}
		try {
			plugin.pushContext(new PluginContext(this, unsafeCalls, Thread.currentThread(), threadId, 0, 0, null, false));
			try {
				((Configurable) plugin).configure();
			} finally {
				plugin.popContext();
			}
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Could not show the configuration dialog", t);
		}
	}

	/**
	 * Shows an error that was reported with onError: the licence dialog if the licence has expired,
	 * otherwise a message dialog with the given JOptionPane message type.
	 */
	void showErrorDialog(String pluginName, String error, int level, boolean isExpired, long sessionId, long threadId) {
		if (isHeadless()) {
			return;
		}
		try {
			plugin.pushContext(new PluginContext(this, false, Thread.currentThread(), threadId, sessionId, 0, null, false));
			plugin.isErrorVisible = true;
			try {
				SwingUtilities.invokeAndWait(() -> {
					if (isExpired && plugin instanceof RegisterablePlugin) {
						RegisterablePlugin registerable = (RegisterablePlugin) plugin;
						registerable.showConfigurationDialog(registerable.getRegistration(), true);
					} else {
						JOptionPane.showMessageDialog(null, error, pluginName, level);
					}
				});
			} finally {
				plugin.isErrorVisible = false;
				plugin.popContext();
			}
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Could not show the error dialog", t);
		}
	}

	/**
	 * Unregisters the functions, shuts the plugin down and closes the log file.
	 */
	void fmxShutdown(boolean unsafeCalls, long threadId) {
		try {
			PluginContext context = new PluginContext(this, unsafeCalls, Thread.currentThread(), threadId, 0, 0, null, false);
			plugin.pushContext(context);
			try {
				for (Short id : functions.keySet()) {
					short error = context.callback(CodeToParent.unregisterFunction, out -> out.writeShort(id), in -> in.readShort());
					if (error != 0) {
						log.warning("FileMaker could not unregister function " + id + ": error " + error);
					}
				}
				plugin.shutdown();
			} finally {
				plugin.popContext();
			}
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Error while shutting down " + plugin, t);
		}
		log.info("Plugin bridge shut down");
		if (logHandler != null) {
			Logger.getLogger("").removeHandler(logHandler);
			logHandler.close();
		}
	}

	void onSessionEnd(long sessionId, long threadId) {
		try {
			plugin.onSessionEnd();
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Error at end of session " + sessionId, t);
		}
	}

	void onFileClose(long sessionId, long fileId) {
		try {
			plugin.onFileClose(fileId);
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Error while closing file " + fileId, t);
		}
	}

	/**
	 * The bridge keeps no state per FileMaker thread; contexts live only for one request.
	 */
	void onThreadEnd(long threadId) {
		log.fine("FileMaker thread " + threadId + " ended");
	}

	@Override
	public String toString() {
		return "PluginBridge2{FileMaker " + versionString + ", API " + apiVersion + ", app type " + applicationType + "}";
	}
}
