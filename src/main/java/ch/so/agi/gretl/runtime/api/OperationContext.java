package ch.so.agi.gretl.runtime.api;

/** Context eines einzelnen Operationsaufrufs. */
public interface OperationContext extends ContextView {
}
