/*
 * Sets the level of a named logger on whichever logging backend is present. It tries Log4j2 first,
 * then Logback reached through SLF4J, then java.util.logging. Backends are reached by reflection
 * and class lookup by name, so none of them is needed at compile time. Each Log4j2 or Logback
 * attempt reports success, and the first one that succeeds ends the chain. Errors are swallowed,
 * so callers get no signal when no backend accepted the level.
 */
package net.mimefen.document.storage;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util class for SLF4J.
 */
public final class Slf4jLogSilencer {

    private Slf4jLogSilencer() {
    }

    /**
     * Set log level to suppress most of the log content
     *
     * @param loggerName Logger name
     */
    public static void setOff(String loggerName) {
        // best effort by backend
        if (tryLog4j2(loggerName)) {
            return;
        }
        // Logback is tried only when the Log4j2 attempt failed, for example because Log4j2's core
        // classes are not on the classpath.
        if (tryLogback(loggerName)) {
            return;
        }
        tryJUL(loggerName);
    }

    /**
     * Set log level
     *
     * @param loggerName Logger name
     * @param levelName  Log level
     */
    public static void setLevel(String loggerName, String levelName) {
        // The level name must suit each backend in turn. An unknown name makes the Log4j2 and
        // Logback attempts fail and fall through to the next one.
        if (tryLog4j2Set(loggerName, levelName)) {
            return;
        }
        if (tryLogbackSet(loggerName, levelName)) {
            return;
        }
        tryJULSet(loggerName, levelName);
    }

    private static boolean tryLog4j2(String loggerName) {
        return tryLog4j2Set(loggerName, "OFF");
    }

    private static boolean tryLog4j2Set(String loggerName, String levelName) {
        try {
            // Any Throwable, such as a missing class or a failed reflective call, returns false,
            // so the caller moves on to the next backend.
            var levelClz  = Class.forName("org.apache.logging.log4j.Level");
            // valueOf throws for an unknown name, so the attempt fails before any logger is
            // touched.
            Object level  = levelClz.getMethod("valueOf", String.class).invoke(null, levelName);
            var cfgClz  = Class.forName("org.apache.logging.log4j.core.config.Configurator");
            Method setLevel = cfgClz.getMethod("setLevel", String.class, levelClz);
            setLevel.invoke(null, loggerName, level);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static boolean tryLogback(String loggerName) {
        return tryLogbackSet(loggerName, "OFF");
    }

    private static boolean tryLogbackSet(String loggerName, String levelName) {
        try {
            var loggerFactoryClz = Class.forName("org.slf4j.LoggerFactory");
            Object slf4jLogger = loggerFactoryClz.getMethod("getLogger", String.class).invoke(null, loggerName);
            // Check it's actually Logback
            var logbackLoggerClz = Class.forName("ch.qos.logback.classic.Logger");
            // When SLF4J is bound to another backend, the returned logger is not a Logback one,
            // and this attempt returns false.
            if (!logbackLoggerClz.isInstance(slf4jLogger)) {
                return false;
            }
            var levelClz   = Class.forName("ch.qos.logback.classic.Level");
            // The name must match a public static Level field exactly: "DEBUG" works, but "debug"
            // throws and the attempt returns false.
            Object level = levelClz.getField(levelName).get(null); // e.g., Level.OFF
            Method setLevel = logbackLoggerClz.getMethod("setLevel", levelClz);
            setLevel.invoke(slf4jLogger, level);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static void tryJUL(String loggerName) {
        tryJULSet(loggerName, "OFF");
    }

    private static void tryJULSet(String loggerName, String levelName) {
        try {
            Logger jul = Logger.getLogger(loggerName);
            // Level.parse accepts JUL names such as "OFF" or "FINE", and also numeric values.
            // "DEBUG" is not a JUL level, so parse throws and the logger's level stays unchanged.
            Level level = Level.parse(levelName);
            jul.setLevel(level);
        } catch (Exception ignore) { /* best-effort */ }
    }
}
