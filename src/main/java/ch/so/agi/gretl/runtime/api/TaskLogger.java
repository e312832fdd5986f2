/*
 * Structured logging for a context: level, event name, message, string fields and an optional
 * cause.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.Map;

/** Strukturiertes Log eines Contexts. */
public interface TaskLogger {
    boolean isEnabled(LogLevel level);

    void log(LogLevel level, String eventName, String message, Map<String, String> fields, Throwable cause);
}
