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
        log.log(java.util.logging.Level.FINE, msg);
    }

    public void debug(String msg, Throwable t) {
        log.log(java.util.logging.Level.FINE, msg, t);
    }

    public void info(String msg) {
        log.log(java.util.logging.Level.INFO, msg);
    }

    public void warn(String msg) {
        log.log(java.util.logging.Level.WARNING, msg);
    }

    public void warn(String msg, Throwable t) {
        log.log(java.util.logging.Level.WARNING, msg, t);
    }

    public void error(String msg) {
        log.log(java.util.logging.Level.SEVERE, msg);
    }

    public void error(String msg, Throwable t) {
        log.log(java.util.logging.Level.SEVERE, msg, t);
    }
}
