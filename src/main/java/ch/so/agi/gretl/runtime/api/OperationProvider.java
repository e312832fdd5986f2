package ch.so.agi.gretl.runtime.api;

import java.util.Collection;

/** Liefert Operationen; wird ueber ServiceLoader gefunden. */
public interface OperationProvider {
    Collection<OperationType<?, ?>> operations();
}
