package ch.so.agi.gretl.runtime.api;

/**
 * Typisierte Referenz auf einen registrierten Task.
 */
public interface TaskRef<R> {
    String id();

    Class<R> resultType();
}
