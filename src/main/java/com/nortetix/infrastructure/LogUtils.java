package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.ReflectionUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.nortetix.shared.StringUtils.CR;

/**
 * Contains helper functions related to logging
 */
public class LogUtils {
     private static final Logger log = Logger.getLogger(LogUtils.class.getName());

     // Cache so we don't have to look up external IP address every time we generate a report
     private static String externalIpAddress;

     private static final Map<String, File> tempLogFiles = new HashMap<String, File> (1);

    /**
     * Determine whether file-based logging is enabled. If not, we can turn it on with {@link #enableTempLogging}, e.g.
     * when an error occurs
     *
     * @return True if there is a file logging handler installed in the root logger
     */
    public static boolean isFileLoggingEnabled () {
        Logger rootLog = LogManager.getLogManager().getLogger( "" );
        for (Handler handler : rootLog.getHandlers()) {
            if (handler instanceof FileHandler)
                return true;
        }
        return false;
    } // isFileLoggingEnabled


    /**
     * Goes through all loggers installed in the log manager and replaces the formatter of any handler that uses a
     * {@link SimpleFormatter} (or a subclass of it) with a {@link SimpleFormatterThreadsafe}.
     */
    public static void enableThreadsafeLogging () {
        LogManager logManager = LogManager.getLogManager();
        ArrayList<String> loggerNames = Collections.list(logManager.getLoggerNames());
        for (String loggerName : loggerNames) {
            Logger logger = logManager.getLogger(loggerName);

            for (Handler handler : logger.getHandlers()) {
                if (handler.getFormatter() instanceof SimpleFormatter)
                    handler.setFormatter(new SimpleFormatterThreadsafe());
            }
        }
    } // enableThreadsafeLogging


    /**
     * Flushes the handlers of the given logger and all of its parents. Convenience method, equivalent to
     * <tt>rootLogger.getHandlers[i].flush()</tt> but without the syntax
     *
     * @param whichLog The log whose handlers we are to flush
     */
    public static void flush (@NotNull Logger whichLog) {
        Logger currLog = whichLog;
        do {
            for (Handler handler : currLog.getHandlers()) {
                handler.flush();
            }
            currLog = currLog.getParent();
        } while (currLog != null);
    } // flush


    /**
     * Creates a new FileHandler in the root log in a temporary location. The file is created in the recommended
     * location for the platform (e.g. /tmp for unix-like systems), or a user-writeable temp directory.
     * The running program must have write access to the destination directory.
     *
     * <p>
     *     Calling this again with the same filename does not install a second {@link FileHandler}; the log file
     *     created by the first call is returned.
     * </p>
     *
     * @param nameOfFile Name of the file to write into
     * @return Location of the newly created or existing log file
     * @throws IOException If a new log file could not be created for any reason. Note that we do NOT
     * throw an exception if there already is a file log that exists for this filename - we reuse the same filename that
     * was used in the same session.
     */
    public static File enableTempLogging (String nameOfFile) throws IOException {
        if (LogUtils.tempLogFiles.containsKey( nameOfFile ))
            return LogUtils.tempLogFiles.get( nameOfFile );

        // Create & install the file handler & add that to the root logger's handlers
        // (to reduce errors, we always use the root logger)
        File logDestFolder;
        if (Platform.current.unixLike)
            logDestFolder = new File( "/tmp" );
        else
            logDestFolder = new File( "C:\\Windows\\Temp" );

        // In order to ensure we end up writing our output to disk (therefore flushed) we check file permissions,
        // and if there's a problem, we find an appropriate user-writeable temporary location
        if (!logDestFolder.exists() || !logDestFolder.canWrite())
            logDestFolder = IOUtils.findWriteableTempDirectory();

        File logDest =  new File( logDestFolder, nameOfFile );
        if (logDest.exists() && (logDest.isDirectory() || !logDest.canWrite()))
            logDest = IOUtils.ensureUniqueFilename( logDest );

        try {
            FileHandler fileHandler = new FileHandler( logDest.getAbsolutePath() );
            fileHandler.setFormatter( new SimpleFormatter() );

            Logger.getLogger( "" ).addHandler( fileHandler );
            LogUtils.tempLogFiles.put( nameOfFile, logDest );

            log.info( "Temporary logging enabled to file " + logDest.getAbsolutePath() );
            return logDest;
        } catch (IOException e) {
            throw new IOException ("Could not enable temp logging because a new FileHandler could not be created", e);
        }
    } // enableTempLogging


    /**
     * Locates with most recent {@link FileHandler}'s log file, and returns a {@link File} object pointing to it
     *
     * @return The {@link File} object corresponding to the most recently used logfile
     * @throws FileNotFoundException If there are no current log files found
     * @see java.util.logging.FileHandler
     */
    public static File locateLogFile () throws FileNotFoundException {
        return locateLogFile( null );
    } // locateLogFile


    /**
     * Locates the log file that was used closest, time-wise, to the given <tt>requestedDate</tt>.
     *
     * @param requestedDate Specific date to look for a log file that was used close to that time, or null to get
     *                      the logfile most recently used
     * @return Log file closest-in-time to the requested time, or the most recently used logfile if <tt>requestedDate</tt>
     * is null.
     * @throws FileNotFoundException If there could be no log files identified for any reason (e.g. there is no
     * FileHandler added to java's built-in logging framework through it's LogManager)
     */
    public static File locateLogFile (@Nullable Date requestedDate) throws FileNotFoundException {
        List<File> matchingLogFiles = locateLogFiles();
        return getFile(requestedDate, matchingLogFiles);
    } // locateLogFile


    /**
     * Locates logfiles - that is, {@link FileHandler}s installed into the root logger through the {@link LogManager}.
     * For other handlers that have "directory" and "prefix" fields, the matching files in that directory are returned.
     *
     * @return All logfiles found on disk
     */
    public static List<File> locateLogFiles () {
        List<File> result = new ArrayList<File> ();
        Handler rootHandlers[] = LogManager.getLogManager().getLogger( "" ).getHandlers();
        Handler whichHandler = null;

        try {
            for (Handler handler : rootHandlers) {
                whichHandler = handler;
                try {
                    Class handlerClass = handler.getClass();
                    if (handler instanceof ConsoleHandler)
                        continue;
                    else if (handler instanceof FileHandler) {
                        Field filesField = handlerClass.getDeclaredField( "files" );
                        Field patternField = handlerClass.getDeclaredField( "pattern" );
                        filesField.setAccessible( true );
                        patternField.setAccessible( true );

                        String pattern = (String) patternField.get( handler );
                        File[] files = (File[]) filesField.get( handler );

                        for (File file : files) {
                            if (file.getAbsolutePath().startsWith( pattern ))
                                result.add( file );
                        } // for

                        // For now, it is highly unlikely that we'd have multiple FileHandlers attached to the root
                        // logger, so we'll stick with what we got
                        break;
                    } else {
                        // Maybe it's a ch.qos.logback.core.rolling.RollingFileAppender? If it is, then hopefully
                        // these get a "directory" and "prefix" instance variable...
                        String directory = (String) ReflectionUtils.getFieldValue( handler, "directory" );
                        final String logPrefix = (String) ReflectionUtils.getFieldValue( handler, "prefix" );

                        File logDirectory = new File( directory );
                        if (!logDirectory.exists() || !logDirectory.isDirectory())
                            log.log(Level.WARNING, "Log directory " + directory + " does not exist, or is not a directory");
                        else {
                            File log[] = logDirectory.listFiles(new FileFilter() {
                                @Override
                                public boolean accept (File pathname) {
                                    return pathname.getName().startsWith( logPrefix );
                                }
                            });

                            if (log == null || log.length == 0) {
                                // Nothing here, go find the next handler
                                continue;
                            } else
                                result.addAll( Arrays.asList( log ) );
                        }
                    } // else
                } catch (NoSuchFieldException e) {
                    // do nothing except continue to the next iteration
                    continue;
                }
            } // for
        } catch (IllegalAccessException e) {
            log.log(Level.WARNING, "Couldn't get log file", e);
        } finally {
            if (whichHandler != null)
                // Flush output of the last inspected handler
                whichHandler.flush();
        }
        return result;
    } // locateLogFiles


    /**
     * Given a list of log files and a requested, arbitrary point in time, return the first log file that was last
     * modified at or after the requested point in time, or the most recent one if there is none.
     *
     * @param requestedDate The desired point in time the user wants log content from, or null for the most recent file
     * @param logFiles List of log files to consider, e.g. returned from {@link #locateLogFiles()}
     * @return The log file which would have captured information at the given point in time
     * @throws FileNotFoundException If <tt>logFiles</tt> is empty
     */
    public static File getFile (java.util.Date requestedDate, List<File> logFiles) throws FileNotFoundException {
        // Sort by last modified time, oldest first
        logFiles.sort(new Comparator<File>() {
            @Override
            public int compare (File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        if (logFiles.size() == 0)
            throw new FileNotFoundException( "Cannot locate any log file" );

        if (requestedDate == null)
            return logFiles.get(logFiles.size() - 1);
        else {
            File result = logFiles.get(0);
            for (File logFile : logFiles) {
                result = logFile;
                if (logFile.lastModified() >= requestedDate.getTime())
                    // This log file was still written to at or after the requested point in time, so use it
                    break;
            }
            return result;
        }
    } // getFile


    /**
     * Returns a string with some generic high-level information about the system, e.g. platform, host, java version.
     * Includes some environment info, e.g. Java version, Catalina home and base directories, where this particular
     * class was located, special folders, e.g. the temp folder - no external IP lookup is performed.
     * There is no tailing \n
     * <p>
     *     See also:
     *     {@link #getSystemInfo(boolean, boolean, boolean)}
     *     {@link #getMemoryInfo()}
     *     {@link #getExternalAddress(boolean)}
     * </p>
     *
     * @return The system info as described above
     */
    public static String getSystemInfo () {
        return getSystemInfo( false, false, false );
    } // getSystemInfo


    /**
     * Returns a string with some generic high-level information about the system, e.g. platform, host, java version.
     * Includes some environment info, e.g. Java version, Catalina home and base directories, where this particular
     * class was located, special folders, e.g. the temp folder.
     * There is no tailing \n
     * <p>
     *     See also:
     *     {@link #getSystemInfo(boolean, boolean, boolean)}
     *     {@link #getMemoryInfo()}
     *     {@link #getExternalAddress(boolean)}
     * </p>
     *
     * @param lookupIpAddress If true, will perform a lookup of the external internet IP address, which might be
     *                        dependent on a 3rd party, therefore can be a performance issue
     * @return The system info as described above
     */
    public static String getSystemInfo (boolean lookupIpAddress) {
        return getSystemInfo( lookupIpAddress, false, false );
    } // getSystemInfo


    /**
     * Returns a string with some generic high-level information about the system, e.g. platform, host, java version.
     * Includes some environment info, e.g. Java version, Catalina home and base directories, where this particular
     * class was located, special folders, e.g. the temp folder.
     * There is no tailing \n
     * <p>
     *     See also:
     *     {@link #getMemoryInfo()}
     *     {@link #getExternalAddress(boolean)}
     * </p>
     *
     * @param lookupIpAddress If true, will perform a lookup of the external internet IP address, which might be
     *                        dependent on a 3rd party, therefore can be a performance issue
     * @param dumpSystemProperties If true, will include in the output the current values of all default System properties
     * @param dumpEnvironmentVariables If true, will include in the output the current values of all default environment
     *                                 variables
     * @return The system info as described above
     */
    public static String getSystemInfo (boolean lookupIpAddress, boolean dumpSystemProperties, boolean dumpEnvironmentVariables) {
        String catalinaHome = System.getenv("CATALINA_HOME"),
               catalinaBase = System.getenv("CATALINA_BASE");
        try {
            catalinaHome = new File( catalinaHome ).getCanonicalPath();
            catalinaBase = new File(catalinaBase).getCanonicalPath();
        } catch (Exception e) {
            // Do nothing
        }
        String tmpDirPath = System.getProperty( "java.io.tmpdir" );
        File tmpDir = new File( tmpDirPath );

        URL classUrl = LogUtils.class.getResource( "LogUtils.class" );

        String localhostHostname = "<Unknown>",
                localhostIp = "<Unknown>";
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            localhostIp = inetAddress.getHostAddress();
            localhostHostname = inetAddress.getCanonicalHostName();
        } catch (UnknownHostException e) {
            log.log( Level.WARNING, "Couldn't get local host", e );
        }
        String externalIp;
        if (lookupIpAddress)
            externalIp = getExternalAddress( false );
        else
            externalIp = "<Lookup disabled>";

        TimeZone defaultTimeZone = TimeZone.getDefault();

        String result = "java.version: " + System.getProperty( "java.version" )
                + " / jvm version: " + System.getProperty("java.vm.version") +
                " / JAVA_JVM_VERSION is " + System.getenv( "JAVA_JVM_VERSION" ) + CR
                + "java.home: " + System.getProperty( "java.home" ) + CR
                + "JVM name: " + System.getProperty( "java.vm.name" ) + CR
                + "Tomcat home directory: " + catalinaHome + "; Tomcat base directory: " + catalinaBase + CR
                + "LogUtils class location: " + classUrl + CR
                + "Operating system info: " + System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" )
                + " running on " + System.getProperty("os.arch") + " architecture (" + System.getProperty("sun.arch.data.model") + " bit)" + CR
                + "Temp directory: " + tmpDir.getAbsolutePath() + "; exists is " + tmpDir.exists() + "; writeable is " + tmpDir.canWrite() + CR
                + "Working directory: " + System.getProperty( "user.dir" ) + CR
                + "Local hostname: " + localhostHostname + " / local IP address: " + localhostIp + " / external IP address: " + externalIp + CR
                + "Process name/ID: " + ManagementFactory.getRuntimeMXBean().getName() + CR
                + "User name is " + System.getProperty( "user.name" ) + " and home directory is " + System.getProperty( "user.home" )
                    + "; writeable is " + new File( System.getProperty("user.home") ).canWrite() + CR
                + "Locale is " + Locale.getDefault().getDisplayName() + " and time zone is " + defaultTimeZone.getID()
                    + " / " + defaultTimeZone.getDisplayName( true, TimeZone.LONG, Locale.US )
                    + "(GMT offset " + defaultTimeZone.getOffset( System.currentTimeMillis()) + " milliseconds )" + CR
                + "Current local time is " + new Date() + CR
                + "Available processors: " + Runtime.getRuntime().availableProcessors() + CR
                + getMemoryInfo();


        result += CR + CR + "Launch arguments:";
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        for (String argument : runtimeMxBean.getInputArguments() )
            result += CR + argument;

        if (dumpEnvironmentVariables) {
            result += CR + CR + "Environment variables:";
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                result += CR + entry.getKey() + ": " + entry.getValue();
            } // for
        } // if


        if (dumpSystemProperties) {
            result += CR + CR + "System properties: ";
            for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
                result += CR + entry.getKey() + ": " + entry.getValue();
            }
        }

        return result;
    } // getSystemInfo


    public static String getExternalAddress (boolean forceRefresh) {
        if (LogUtils.externalIpAddress == null || forceRefresh) {
            try {
                URLConnection connection = new URL("http://echoserver.example/EchoServer/info").openConnection();
                connection.setConnectTimeout( 10000 );
                LogUtils.externalIpAddress = IOUtils.urlConnectionAsString( connection ).split( "\n" )[1];
            } catch (IOException e) {
                LogUtils.externalIpAddress = "<unknown>";
            }
        }
        return LogUtils.externalIpAddress;
    } // getExternalAddress


    /**
     * Returns a string with some high-level memory usage information about Java, e.g. total, max, free and available
     * memory. This is also included in {@link #getSystemInfo(boolean, boolean, boolean)}.
     * <p>There is no tailing \n</p>
     * @return The memory info as described above
     */
    public static String getMemoryInfo () {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        Runtime runtime = Runtime.getRuntime();
        long maxMem = runtime.maxMemory(), freeMem = runtime.freeMemory(), totalMem = runtime.totalMemory(), availableMem = (maxMem - totalMem ) + freeMem;

        return "Max heap size is " + numberFormat.format( maxMem )
                + "; free memory is " + numberFormat.format( freeMem )
                + "; total memory is " + numberFormat.format( totalMem )
                + "; available memory is " + numberFormat.format( availableMem );
    } // getMemoryInfo


    public static String dumpThreadStackTrace () {
        ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
        ThreadInfo[] threadInfos = threadMX.dumpAllThreads( false, false );
        NumberFormat numberFormat = NumberFormat.getInstance();
        StringBuilder sb = new StringBuilder();
        String delim = "";

        for (ThreadInfo info : threadInfos) {
            sb.append( delim )
                    .append( "ID: " + info.getThreadId() ).append( " / state: " + info.getThreadState().name() ).append( " / name: " + info.getThreadName() ).append( CR );

            if (threadMX.isThreadContentionMonitoringSupported() && threadMX.isThreadContentionMonitoringEnabled())
                sb.append( "Milliseconds spent waiting: " + numberFormat.format(info.getWaitedTime()) + " / blocked: " + numberFormat.format( info.getBlockedTime() ) ).append( CR );

            if (info.getThreadState() == Thread.State.BLOCKED)
                sb.append( "Currently waiting for lock " + info.getLockName() + " owned by " + info.getLockOwnerName() + " / thread ID " + info.getLockOwnerId() + "\n" );

            for (StackTraceElement traceElement : info.getStackTrace() )
                sb.append( "    " + traceElement.toString() + CR );

            delim = CR;
        } // for

        return sb.toString();
    } // dumpThreadStackTrace
}
