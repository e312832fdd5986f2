/*
 * Lists the four levels that TaskLogger takes in isEnabled and log.
 */
package ch.so.agi.gretl.runtime.api;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
