/*
 * Contract for invoking an operation type. The caller passes a callback that builds the
 * operation's input C from an operation context and a task context, and gets back R; both steps
 * may throw.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;

public interface OperationCaller {
    <C, R> R invoke(
            OperationType<C, R> operation,
            InvocationPreparation<C> preparation
    ) throws Exception;

    @FunctionalInterface
    interface InvocationPreparation<C> {
        C prepare(
                OperationContext context,
                TaskContext taskContext
        ) throws Exception;
    }
}
