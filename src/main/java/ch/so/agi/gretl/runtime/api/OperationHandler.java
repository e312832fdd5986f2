package ch.so.agi.gretl.runtime.api;

/** Fuehrt eine Operation fuer eine Anfrage aus. */
@FunctionalInterface
public interface OperationHandler<C, R> {
    R execute(C request, OperationContext context) throws Exception;
}
