/* Replacement for the edtFTPj/PRO class Logger, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.debug;

/**
 * The logger of the edtFTPj/PRO classes. It hands every message on to java.util.logging,
 * under the logger "com.enterprisedt" (class loggers under their class name, named
 * loggers under "com.enterprisedt." plus the name).
 */
public class Logger {

    /** parent of all edtFTPj/PRO loggers; kept here so its level is not lost */
    private static final java.util.logging.Logger ROOT = java.util.logging.Logger.getLogger("com.enterprisedt");

    static {
        // silent until a level is set (unless logging.properties sets one)
        if (ROOT.getLevel() == null) {
            ROOT.setLevel(java.util.logging.Level.OFF);
        }
    }

    private final java.util.logging.Logger log;

    private Logger(java.util.logging.Logger log) {
        this.log = log;
    }

    /**
     * @param name short category name, e.g. "ProFTPClient"
     */
    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(ROOT.getName() + "." + name));
    }

    public static Logger getLogger(Class<?> clazz) {
        String name = clazz.getName();
        if (!name.startsWith(ROOT.getName() + ".")) {
            name = ROOT.getName() + "." + name;
        }
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    /**
     * Sets the level of all edtFTPj/PRO logging.
     *
     * @param level new level, null for OFF
     */
    public static void setLevel(Level level) {
        ROOT.setLevel((level != null ? level : Level.OFF).toJulLevel());
    }

    public boolean isDebugEnabled() {
        return log.isLoggable(java.util.logging.Level.FINE);
    }

    public void debug(String msg) {
        log(java.util.logging.Level.FINE, msg, null);
    }

    public void debug(String msg, Throwable t) {
        log(java.util.logging.Level.FINE, msg, t);
    }

    public void info(String msg) {
        log(java.util.logging.Level.INFO, msg, null);
    }

    public void warn(String msg) {
        log(java.util.logging.Level.WARNING, msg, null);
    }

    public void warn(String msg, Throwable t) {
        log(java.util.logging.Level.WARNING, msg, t);
    }

    public void error(String msg) {
        log(java.util.logging.Level.SEVERE, msg, null);
    }

    public void error(String msg, Throwable t) {
        log(java.util.logging.Level.SEVERE, msg, t);
    }

    /** logs with the category as the source, since the caller is always this class */
    private void log(java.util.logging.Level level, String msg, Throwable t) {
        if (log.isLoggable(level)) {
            log.logp(level, log.getName(), null, msg, t);
        }
    }
}
