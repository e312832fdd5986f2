/*
 * Wraps one operation type and its request preparation as a task body, so the orchestrator can
 * schedule it like any other task while the actual call is handed to the runner's own context.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;

import java.util.Objects;

/**
 * Adaptiert eine Operation in den allgemeinen Orchestratorvertrag.
 */
public final class OperationTaskBody<C, R> implements TaskBody<R> {

    private final OperationType<C, R> operation;
    private final RequestPreparation<C> preparation;

    public OperationTaskBody(OperationType<C, R> operation,
                             RequestPreparation<C> preparation) {
        this.operation = Objects.requireNonNull(operation, "operation");
        this.preparation = Objects.requireNonNull(preparation, "preparation");
    }

    @Override
    public R execute(TaskContext context) throws Exception {
        // Only the runner's TaskContextImpl can invoke operations; any other context is rejected
        // instead of executed.
        if (context instanceof TaskContextImpl impl) {
            return impl.invokeOperation(operation, preparation);
        }
        throw new IllegalStateException("OperationTaskBody requires the runner task context");
    }

    public OperationType<C, R> operation() {
        return operation;
    }
}
