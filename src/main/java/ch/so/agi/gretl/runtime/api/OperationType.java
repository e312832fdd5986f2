/*
 * Describes an operation by id, symbol, request type and result type, with a supplier that yields
 * a handler for executing it.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.Objects;
import java.util.function.Supplier;

/** Beschreibung einer Operation; die Fabrik liefert je Aufruf einen Handler. */
public record OperationType<C, R>(
        String id,
        String symbol,
        Class<C> requestType,
        Class<R> resultType,
        Supplier<OperationHandler<C, R>> handlerFactory
) {
    /**
     * Every component is required; a null one throws NullPointerException naming that component.
     */
    public OperationType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(symbol, "symbol");
        Objects.requireNonNull(requestType, "requestType");
        Objects.requireNonNull(resultType, "resultType");
        Objects.requireNonNull(handlerFactory, "handlerFactory");
    }
}
