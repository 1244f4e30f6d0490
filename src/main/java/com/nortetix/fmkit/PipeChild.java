/*
 * Runs the child side of a two-way pipe protocol. A dispatch thread reads framed commands from
 * standard input, and a single worker thread carries them out through PluginBridge2 and writes
 * replies to the original standard output. Each incoming message has three parts: a fixed header
 * parsed by receiveCommand, command-specific fields, and a -1 separator. The dispatch thread holds
 * inputLock from the header until those fields are consumed, then queues the work. During a
 * callback, the calling thread writes a request and blocks on a per-thread lock object. When the
 * dispatch thread sees the callbackResult header, it hands over the pipe and waits until the
 * caller has read the rest. The lifeCycle field moves from running to closing to shutdown and
 * decides whether the dispatch loop keeps reading.
 */
package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.thread.MyThreadFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Main class that runs in a FileMaker child process. It receives commands from PipeParent, dispatches
 * the function handling to {@link PluginBridge2}, and sends back the results.
 *
 * <p>PipeChild uses a single thread to read all messages from its parent. It passes the requests
 * onto a worker thread which performs the actual work.</p>
 *
 * <p>Messages are terminated by a {@code -1} separator byte.</p>
 *
 * <p>While a request (such as doFunction) is being processed, the child can still receive
 * notifications (such as end-of-session, end of thread, and idle) and can make callbacks into
 * FileMaker. For callbacks, PipeChild keeps a lock object per parent thread; the reading thread
 * hands the callback result to the waiting thread through that lock.</p>
 */
public class PipeChild {
    /**
     * Gets the standard-error handler added in the static block below, so records from this class
     * go to standard error.
     */
    private static final Logger log = Logger.getLogger(PipeChild.class.getName());
    /**
     * Result code sent back for init when PluginBridge2 cannot be created.
     */
    private static final short BAD_VERSION = -1;
    /**
     * Used only in the startup log line.
     */
    private static final float THIS_VERSION = 1.0F;

    /**
     * Read by the dispatch thread and, during a callback, by the calling thread while the dispatch
     * thread still holds inputLock.
     */
    static final JackInputStream in = new JackInputStream(System.in);
	/**
	 * Field initializers run before the static block below, so this wraps the real standard output
	 * before System.out is pointed at standard error; it stays the pipe to the parent.
	 */
	private static final JackOutputStream out = new JackOutputStream(System.out);
	
	/**
	 * Held by the dispatch thread from reading a header until the whole message has been consumed,
	 * including any callback payload read on another thread; only the dispatch thread locks and
	 * unlocks it.
	 */
	private final ReentrantLock inputLock = new ReentrantLock();

	/**
	 * Null until the init task has run on the worker thread; every use of it is inside a task on
	 * that same worker.
	 */
	private PluginBridge2 pluginBridge;
    /**
     * One worker thread, so queued tasks run one at a time in the order they were submitted.
     */
    private ExecutorService pluginThread = Executors.newFixedThreadPool(1,
        new MyThreadFactory("PluginBridge worker"));
    /**
     * Parent thread IDs, mapped to objects that the thread waits on while it waits for the
     * result of a FileMaker callback. The presence of a lock in this map indicates that the
     * callback has started.
     */
    private final Map<Long, Object>	threadsWaitingForCallback = new HashMap<>();
    /**
     * Callback replies handed from the dispatch thread to the waiting caller, keyed by parent
     * thread ID; an entry exists from handleCallback putting it until callback takes it out.
     */
    private final Map<Long, MessageFromParent>	activeCallbackResponses = new HashMap<>();
    /**
     * Set to closing by the dispatch thread in doShutdown and to shutdown by the worker; read by
     * the dispatch loop.
     */
    private LifeCycle lifeCycle;

    private enum LifeCycle {
        running,
        closing,
        shutdown
    }

    static {
        // System.out is the pipe to the parent; rewire System.out to System.err so that
        // nothing else writes into the pipe.
        System.setOut(System.err);

        // Handshake on System.err, telling PipeParent that the child process is ready.
        System.err.print("IMALIVE");
        System.err.flush();

        try {
            // Handshake on the pipe itself.
            out.writeUTF("IMALIVE");
            out.flush();

            // The bundled logging.properties next to this class is loaded only when no
            // configuration file was named by system property.
            if (System.getProperty("java.util.logging.config.file") == null) {
                LogManager.getLogManager().readConfiguration(
                    PipeChild.class.getResourceAsStream("logging.properties"));
            }
        } catch (IOException e) {
            // An exception here fails class initialization, so the child never reaches main.
            throw new RuntimeException(e);
        }

        //
        // Route all java logging to standard error, which is being captured by the outer plug-in
        // at this point.
        //

        DataOutputStream err = new DataOutputStream(System.err);
        // Writes each formatted record straight to standard error, then the two fixed bytes below,
        // and flushes at once so nothing waits in the handler's buffer.
        StreamHandler handler = new StreamHandler(err, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                String msg;
                try {
                    msg = getFormatter().format(record);
                } catch (Exception ex) { // report the format error
                    // A record that cannot be formatted is reported to the ErrorManager and not
                    // written at all.
                    reportError(null, ex, ErrorManager.FORMAT_FAILURE);
                    return;
                }
                try {
                    err.write(msg.getBytes(StandardCharsets.UTF_8));
                    // Every record is followed by the same two bytes.
                    err.write(new byte[]{11,12});
                    err.flush();
                } catch (Exception ex) {
                    //we got an error while publishing
                    reportError(null, ex, ErrorManager.WRITE_FAILURE);
                }
            }
        };

        log.addHandler(handler);

        log.info("Configured console logging for version " + THIS_VERSION);
    }

    /**
     * Runs the dispatch loop on a separate non-daemon thread; main returns at once and the JVM
     * stays alive while that thread runs.
     */
    public static void main(String[] args) throws InterruptedException {
        Thread mainThread = new Thread("Message dispatch thread") {
            @Override
            public void run() {
                new PipeChild().run();
            }
        };
        // Errors escaping run, such as the IllegalStateException thrown when stdin fails, are
        // logged here.
        mainThread.setUncaughtExceptionHandler((thread, e) ->
            log.log(Level.SEVERE, "An uncaught exception occurred in thread " + thread.getName(), e)
        );
        mainThread.start();
    }

	private PipeChild() {
	}

    /**
     * Reads one message per pass and queues its work on the worker, until the shutdown task sets
     * lifeCycle to shutdown.
     */
    private void run()  {
        try {
            lifeCycle = LifeCycle.running;
            while (true) {
                if (lifeCycle == LifeCycle.shutdown)
                    break;

                boolean expectMessage;
                // In the running state every pass reads one message without checking the callback
                // map.
                if (lifeCycle == LifeCycle.running) {
                    expectMessage = true;
                } else {
                    synchronized (threadsWaitingForCallback) {
                        // Sleeps until callback registers a waiting thread or the shutdown task
                        // changes lifeCycle; both notify this monitor.
                        while (lifeCycle == LifeCycle.closing && threadsWaitingForCallback.isEmpty()) {
                            try {
                                threadsWaitingForCallback.wait();
                            } catch (InterruptedException e) {
                                // An interrupt during this wait ends the whole process.
                                System.exit(0);
                            }
                        }
                        // While closing, only read further messages if a thread is still
                        // waiting for a callback result.
                        expectMessage = !threadsWaitingForCallback.isEmpty();
                    }
                }

                if (expectMessage) {
                    MessageFromParent messageFromParent;
                    // Taken before the header so the lock covers every byte of this message; each
                    // branch releases it only after its separator is consumed.
                    obtainInputLock();
                    messageFromParent = receiveCommand();
                    long threadId = messageFromParent.threadId;

                    // Each branch reads exactly its own trailing fields and then the separator;
                    // reading too few or too many bytes makes consumeSeparator throw on this or
                    // the next message.
                    if (messageFromParent.codeToChild == CodeToChild.shutdown) {
                        // A shutdown message carries one boolean after the header.
                        boolean unsafeCalls = in.readBoolean();
                        log.info("Shutting down plug-in " + messageFromParent.quadChar.toString() + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                        consumeSeparator();
                        releaseInputLock();
                        doShutdown(unsafeCalls, threadId);
                    } else if (messageFromParent.codeToChild == CodeToChild.sessionEnded) {
                        log.info("Shutting down session " + messageFromParent.sessionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                        consumeSeparator();
                        releaseInputLock();
                        // Notifications are queued behind any work already on the worker rather
                        // than run on this thread.
                        pluginThread.submit(() -> {
                            pluginBridge.onSessionEnd(messageFromParent.sessionId, threadId);
                        });
                    } else if (messageFromParent.codeToChild == CodeToChild.fileShutdown) {
                        log.info("Shutting down file " + messageFromParent.fileId + " / session " + messageFromParent.sessionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                        consumeSeparator();
                        releaseInputLock();
                        pluginThread.submit(() -> {
                            pluginBridge.onFileClose(messageFromParent.sessionId, messageFromParent.fileId);
                        });
                    } else if (messageFromParent.codeToChild == CodeToChild.threadEnded) {
                        // The ended thread's ID follows the header and is separate from the
                        // sender's threadId.
                        long thread_that_ended = in.readLong();
                        log.fine("Shutting down thread " + thread_that_ended + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                        consumeSeparator();
                        releaseInputLock();
                        pluginThread.submit(() -> {
                            pluginBridge.onThreadEnd(thread_that_ended);
                        });
                    } else if (messageFromParent.codeToChild == CodeToChild.callbackResult) {
                        log.fine("Handling callback for threadId " + threadId + " / session " + messageFromParent.sessionId + " on thread " + Thread.currentThread().getName());
                        // handleCallback releases the input lock once the waiting thread has read the result
                        handleCallback(messageFromParent);
                    } else {
                        // All remaining codes go to handleMessage.
                        handleMessage(messageFromParent);
                    }
                }
            }

            // Reached once lifeCycle is shutdown; interrupts the worker if it is still running a
            // task.
            pluginThread.shutdownNow();
        } catch (IOException e) {
            String message = "Could not read from stdin; process will exit";
            log.log(Level.SEVERE, message, e);
            // Escapes the thread and is logged by the uncaught exception handler set in main.
            throw new IllegalStateException(message);
        }
    }


    /**
	 * Acquires a lock on the input stream. This should be done when a message has been received
	 * from the parent process and needs to be dispatched.
	 */
	private void obtainInputLock() {
		inputLock.lock();
	}

	/**
	 * Releases a lock on the input stream, so that other messages can be received from the parent
	 * process.
	 */
	private void releaseInputLock() {
		// Must run on the dispatch thread, which owns the lock; a ReentrantLock throws
		// IllegalMonitorStateException when unlocked by a thread that does not hold it.
		inputLock.unlock();
    }


    /**
     * Reads the fixed header every message starts with: parent thread ID, session ID and file ID
     * as longs, the command as a short, then the QuadChar string. Command-specific fields and the
     * separator are left on the stream for the caller.
     */
    private MessageFromParent receiveCommand() throws IOException {
		MessageFromParent result = new MessageFromParent();
		long parentThreadId = in.readLong();
        result.threadId = parentThreadId;
		log.fine("Parent thread id: " + parentThreadId);
		log.fine("Reading session id");
		result.sessionId = in.readLong();
	    log.fine("Session id: " + result.sessionId);
		log.fine("Reading file id");
		result.fileId = in.readLong();
	    log.fine("File id: " + result.fileId);
		log.fine("Reading code to child");
		short codeToChild = in.readShort();
        // The short is an ordinal into CodeToChild, e.g. 0 maps to the first constant; a value
        // outside the enum throws ArrayIndexOutOfBoundsException.
        result.codeToChild = CodeToChild.values()[codeToChild];
		log.fine("Command: " + result.codeToChild.name());
		log.fine("Reading QuadChar");
		result.quadChar = new QuadChar(in.readUTF16String());
	    log.fine("QuadChar: " + result.quadChar.toString());
		log.fine("Received message from PipeParent: " + result);
        return result;
	}


    /**
     * Performs the actual shutdown of this plugin instance on the plugin thread, then sends a
     * finished message back to the parent.
     * @throws IOException
     */
    private void doShutdown(boolean unsafeCalls, long parentThreadId) throws IOException {
        // The shutdown runs on the plugin thread, after any work already queued there.
        lifeCycle = LifeCycle.closing;
        pluginThread.submit(() -> {
            System.err.print(LogUtils.dumpThreadStackTrace());
            log.info("End of PipeChild run loop");
            pluginBridge.fmxShutdown(unsafeCalls, parentThreadId);
            try {
                // The parent receives finished with 0 only after fmxShutdown has returned.
                sendMessage(CodeToParent.finished, parentThreadId, out -> out.writeInt(0), Level.INFO);
            } catch (IOException e) {
                log.log(Level.SEVERE, "Could not send finished message back to PipeParent", e);
            }

            // Setting shutdown and notifying wakes the dispatch loop if it is waiting in the
            // closing state, so it falls through and breaks out.
            lifeCycle = LifeCycle.shutdown;
            synchronized (threadsWaitingForCallback) {
                threadsWaitingForCallback.notifyAll();
            }

            if (Platform.isWin()) {
                // Make sure the process really does end on Windows.
                System.exit(0);
            }
        });
    }

    /**
     * Sends a request to the parent on behalf of parentThreadId and blocks until the matching
     * callbackResult arrives, then reads its payload with receiver. Runs on the calling thread,
     * not the dispatch thread, and returns null when receiver is null. Pipe I/O failures become
     * RuntimeException.
     */
    public <E> E callback(CodeToParent codeToParent, long parentThreadId,
                          PipeMessageSource messageToParent, PipeMessageReader<E> receiver) {
        try {
            Object lockObject = new Object();
            E result;
            synchronized (threadsWaitingForCallback) {
                // Registering first wakes a dispatch loop waiting in the closing state, so it goes
                // on reading until this reply arrives.
                threadsWaitingForCallback.put(parentThreadId, lockObject);
                threadsWaitingForCallback.notifyAll();
            }

            // handleCallback needs this monitor, so it can only deposit the reply once this thread
            // releases it by waiting below.
            synchronized (lockObject) {
                // Drops any reply left under this thread ID so the loop below waits for the answer
                // to this request.
                activeCallbackResponses.remove(parentThreadId);
                sendMessage(codeToParent, parentThreadId, messageToParent, Level.FINE);
                log.fine("Sent callback message to parent: " + codeToParent);

                // Loops so spurious wakeups and ignored interrupts go back to waiting.
                while (!activeCallbackResponses.containsKey(parentThreadId)) {
                    try {
                        lockObject.wait();
                    } catch (InterruptedException e) {
                        log.warning("Waiting for callback; ignoring interruption on thread " +
                            Thread.currentThread().getName());
                    }
                }
                MessageFromParent messageFromParent = activeCallbackResponses.remove(parentThreadId);
                if (messageFromParent.codeToChild != CodeToChild.callbackResult) {
                    throw new IllegalStateException("Expected a callbackResult message from parent " +
                        "for message " + codeToParent + ", but received " + messageFromParent +
                        ". This error is fatal.");
                }

                // Read the rest of the callback result from the pipe.
                result = null;
                if (receiver != null) {
                    // The dispatch thread still holds inputLock and is blocked in handleCallback,
                    // so this thread can read the reply's payload from the shared input.
                    result = receiver.getResult(in);
                }
                // The separator must follow exactly what receiver read, or this throws.
                consumeSeparator();
                synchronized (threadsWaitingForCallback) {
                    // Removing the entry lets a closing dispatch loop stop reading once no
                    // callback is pending.
                    threadsWaitingForCallback.remove(parentThreadId);
                    threadsWaitingForCallback.notifyAll();
                }
                // Wakes handleCallback, which sees the reply gone and releases the input lock.
                lockObject.notifyAll();
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException("IOException while reading/writing pipe to parent process. This is a fatal error.", e);
        }
    }

    /**
     * Runs on the dispatch thread with inputLock held. It hands the reply to the thread waiting in
     * callback and blocks until that thread has read the payload, so the next header is not read
     * while the payload is still on the stream. The waiting thread's lock must already be in
     * threadsWaitingForCallback under this thread ID.
     */
    private void handleCallback(MessageFromParent messageFromParent) {
        Object lockObject = threadsWaitingForCallback.get(messageFromParent.threadId);
        synchronized (lockObject) {
            activeCallbackResponses.put(messageFromParent.threadId, messageFromParent);
            lockObject.notifyAll();
            // wait releases lockObject, letting callback take the reply; the loop ends once
            // callback has removed it.
            while (activeCallbackResponses.containsKey(messageFromParent.threadId)) {
                try {
                    lockObject.wait();
                } catch (InterruptedException e) {
                    log.warning("Handling callback; ignoring interruption on thread " +
                        Thread.currentThread().getName());
                }
            }
            releaseInputLock();
        }
    }

    /**
     * For doIdle, showErrorDialog, doFunction, configure and init, it reads the trailing fields on
     * the dispatch thread, releases the input lock, and queues the call on the worker, which
     * replies with a finished message carrying an int. Any code other than these and guiToBack
     * throws IllegalStateException.
     */
    private void handleMessage(MessageFromParent message) throws IOException {
        CodeToChild codeToChild = message.codeToChild;
        long threadId = message.threadId;
        if (codeToChild == CodeToChild.doIdle) {
            // The byte is sign-extended, so a byte 0xFF gives idleState -1.
            short idleState = (short) in.readByte();
            boolean unsafeCalls = in.readBoolean();
            consumeSeparator();
            releaseInputLock();
            pluginThread.submit(() -> {
                // This command doesn't return a value
                pluginBridge.fmxIdle(idleState, unsafeCalls, threadId, message.sessionId);
                try {
                    // Commands without a value still answer finished with 0.
                    sendMessage(CodeToParent.finished, threadId, out -> out.writeInt(0), Level.FINEST);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not send finished message after doIdle", e);
                }
            });
        } else if (codeToChild == CodeToChild.showErrorDialog) {
            String pluginName = in.readUTF16String();
            String lastErrorString = in.readUTF16String();
            int errorLevel = in.readInt();
            boolean isExpired = in.readBoolean();
            consumeSeparator();
            releaseInputLock();
            pluginThread.submit(() -> {
                // This command doesn't return a value
                pluginBridge.showErrorDialog(pluginName, lastErrorString, errorLevel, isExpired, message.sessionId, threadId);
                try {
                    sendMessage(CodeToParent.finished, threadId, out -> out.writeInt(0), Level.FINEST);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not send finished message after showErrorDialog", e);
                }
            });
        } else if (codeToChild == CodeToChild.doFunction) {
            log.info("-> doFunction started " + "on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);

            final short functionId;
            final long[] params;
            final long resultHolderToken;
            final boolean unsafeCalls;
            final boolean isGui;
            // Uses the same monitor as sendMessage, so no message to the parent is written while
            // these parameters are read.
            synchronized(this) {
                functionId = in.readShort();
                log.fine("functionId: " + functionId);
                // An int count precedes the longs; a count of 3 reads 24 more bytes.
                params = new long[in.readInt()];
                for(int n = 0; n < params.length; n++) {
                    params[n] = in.readLong();
                }

                resultHolderToken = in.readLong();
                log.fine("resultHolderToken: " + resultHolderToken);

                unsafeCalls = in.readBoolean();
                log.fine("unsafeCalls: " + unsafeCalls);
                isGui = in.readBoolean();
                log.fine("isGui: " + isGui);

                consumeSeparator();
                releaseInputLock();
            }
            pluginThread.submit(() -> {
                log.info("-> doFunction started function id: " + functionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                short resultCode = pluginBridge.doFunction(functionId, params, resultHolderToken, unsafeCalls, threadId, message.sessionId, message.fileId, isGui);
                log.info("<- doFunction finished function id: " + functionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
                try {
                    // The short result code from PluginBridge2 is sent widened to an int.
                    sendMessage(CodeToParent.finished, threadId, out -> out.writeInt(resultCode), Level.INFO);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not send finished message after doFunction", e);
                }

            });
        } else if (codeToChild != CodeToChild.guiToBack) {
            if (codeToChild == CodeToChild.configure) {
                log.info("Configure called on thread " + Thread.currentThread().getName());
                boolean unsafeCalls = in.readBoolean();
                consumeSeparator();
                releaseInputLock();
                pluginThread.submit(() -> {
                    // This command doesn't return a value
                    pluginBridge.fmxDoAppPreferences(unsafeCalls, threadId);
                    try {
                        sendMessage(CodeToParent.finished, threadId, out -> out.writeInt(0), Level.INFO);
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Could not send finished message after doAppPreferences", e);
                    }
                });
            } else if (codeToChild == CodeToChild.init) {
                log.info("Init called on thread " + Thread.currentThread().getName());
                log.info("Reading api version");
                // Init fields are read in this fixed order: API version, version string, instance
                // ID, unsafe-calls flag, path info, log path, application type, process ID.
                short apiVersion = in.readShort();
                log.info("API version: " + apiVersion);
                log.info("Reading version string");
                String versionString = in.readUTF16String();
                log.info("Version string: " + versionString);
                log.info("Reading instance id");
                long instanceId = in.readLong();
                log.info("Instance ID: " + instanceId);
                log.info("Reading unsafe calls");
                boolean unsafeCalls = in.readBoolean();
                log.info("Unsafe calls: " + unsafeCalls);
                log.info("Reading path info");
                String pathInfo = in.readUTF16String();
                log.info("Path info: " + pathInfo);
                String logPath = in.readUTF16String();
                log.info("Reading application type");
                short applicationType = in.readShort();
                log.info("Application type: " + applicationType);
                log.info("Reading process identifier");
                int pid = in.readInt();
                log.info("Process identifier: " + pid);
                consumeSeparator();
                releaseInputLock();
                log.info("Init called with sessionId " + message.sessionId);
                pluginThread.submit(() -> {
                    short resultCode;
                    try {
                        // Created on the worker, so tasks queued after this one see the bridge.
                        this.pluginBridge = new PluginBridge2(this, pathInfo, logPath, applicationType, apiVersion, versionString, instanceId, unsafeCalls, threadId);
                        // On success the parent gets its own API version back; any failure,
                        // checked or not, sends BAD_VERSION (-1).
                        resultCode = apiVersion;
                    } catch(BadApiVersionException e) {
                        log.log(Level.SEVERE, "BadVersionException", e);
                        resultCode = BAD_VERSION;
                    }
                    catch(Throwable t) {
                        // Unexpected failure: log it and return -1.
                        log.log(Level.SEVERE,"Unexpected error while creating PluginBridge", t);
                        resultCode = BAD_VERSION;
                    }

                    final short finalResultCode = resultCode;
                    try {
                        sendMessage(CodeToParent.finished, threadId, out -> out.writeInt(finalResultCode), Level.INFO);
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Could not send finished message after fmxInit", e);
                    }
                });
            } else {
                // The exception propagates out of run and ends the dispatch thread.
                throw new IllegalStateException("No child handler for code: " + codeToChild);
            }
        }
    }

    /**
     * Checks that the byte after a message's fields is the -1 separator; any other value means the
     * fields read did not match what was sent, and it throws.
     */
    private void consumeSeparator() throws IOException {
        byte separator = in.readByte();
        if (separator != -1) {
            throw new IllegalStateException("Expected a -1 separator byte, but received " + separator +
                ". This probably indicates that the child did not consume the entire message.");
        }
    }

    /**
     * Holds the header read by receiveCommand; the command's other fields stay on the stream.
     */
    class MessageFromParent {
        CodeToChild codeToChild;
        QuadChar quadChar;
        long sessionId;
        long fileId;
        /**
         * ID of the parent thread that sent the message; replies and callbacks are addressed with
         * it.
         */
        long threadId;

        @Override
        public String toString() {
            return "MessageFromParent{ "
                + "threadId=" + threadId
                + ", codeToChild=" + codeToChild
                + ", quadChar=" + quadChar
                + ", sessionId=" + sessionId
                + ", fileId=" + fileId
                + '}';
        }
    }

    /**
     * Writes one message to the parent: the parent thread ID, a -1 byte, the CodeToParent ordinal
     * as a short, the optional payload from source, a final -1 byte, then a flush. Synchronized so
     * worker replies and callback requests never interleave on the pipe.
     */
    private synchronized void sendMessage(CodeToParent codeToParent, long parentThreadId,
                                          @Nullable PipeMessageSource source, Level logLevel) throws IOException {
        log.fine("Writing parent thread ID " + parentThreadId);
        out.writeLong(parentThreadId);
        // The parent reads the thread ID to route the message to the correct thread.

        log.fine("Writing separator after the parent thread ID");
        out.writeByte(-1);

        log.log(logLevel, "Sending message to parent: " + codeToParent + ", parent thread ID " + parentThreadId + " from thread " + Thread.currentThread().getName());
        // The command is sent as its ordinal, so reordering CodeToParent constants changes what is
        // sent.
        out.writeShort((short) codeToParent.ordinal());
        if (source != null) {
            // The source writes its fields directly into the pipe between the two separators.
            source.putParams(out);
        }
        log.fine("Writing separator for " + codeToParent.name() + " command");
        out.writeByte(-1);
        out.flush();
    }
}
