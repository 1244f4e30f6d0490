/* Replacement for the edtFTPj/PRO class Level, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.debug;

/**
 * The logging levels of the edtFTPj/PRO classes, each mapped onto a java.util.logging level.
 */
public final class Level {

    public static final Level OFF = new Level("OFF", 0, java.util.logging.Level.OFF);

    public static final Level FATAL = new Level("FATAL", 1, java.util.logging.Level.SEVERE);

    public static final Level ERROR = new Level("ERROR", 2, java.util.logging.Level.SEVERE);

    public static final Level INFO = new Level("INFO", 3, java.util.logging.Level.INFO);

    public static final Level DEBUG = new Level("DEBUG", 4, java.util.logging.Level.FINE);

    public static final Level ALL = new Level("ALL", 5, java.util.logging.Level.ALL);

    private static final Level[] LEVELS = { OFF, FATAL, ERROR, INFO, DEBUG, ALL };

    private final String name;

    private final int level;

    private final java.util.logging.Level julLevel;

    private Level(String name, int level, java.util.logging.Level julLevel) {
        this.name = name;
        this.level = level;
        this.julLevel = julLevel;
    }

    /**
     * @return the numeric level, 0 (OFF) to 5 (ALL)
     */
    public int getLevel() {
        return level;
    }

    /**
     * @return the java.util.logging level this level stands for
     */
    java.util.logging.Level toJulLevel() {
        return julLevel;
    }

    /**
     * Finds a level by name, ignoring case. Never throws.
     *
     * @param name level name as the user typed it, may be null
     * @return the level, or null if no level has this name
     */
    public static Level getLevel(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (Level l : LEVELS) {
            if (l.name.equalsIgnoreCase(trimmed)) {
                return l;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
