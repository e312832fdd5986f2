package ch.so.agi.gretl.runtime.runner;

/**
 * Bereitet die Anfrage eines Operationsaufrufs im Rahmen des Aufrufs vor.
 */
@FunctionalInterface
public interface RequestPreparation<C> {
    C prepare(InvocationFrame frame) throws Exception;
}
