/*
 * Gives one running task its view of the run: reading results of other tasks, invoking operations
 * and ending the whole job early. Result lookups pass this task's own reference along with the
 * requested one, so the shared result store answers relative to the asking task. The operation
 * entry points run the base-class checks and then reach the same invoker with this task's frame,
 * differing only in how the request is prepared.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

final class TaskContextImpl extends BaseContext implements TaskContext, OperationCaller {

    private final TaskRef<?> taskRef;
    private final TaskFrame frame;
    private final ResultStore resultStore;
    private final OperationInvoker invoker;

    TaskContextImpl(
            RunEnvironment environment,
            TaskRef<?> taskRef,
            TaskFrame frame,
            Path workDirectory,
            CloseStack closeStack,
            TimeBudget budget,
            ResultStore resultStore,
            OperationInvoker invoker
    ) {
        super(
                environment,
                environment.identity(taskRef.id(), null),
                workDirectory,
                closeStack,
                budget,
                Optional.empty(),
                Map.of()
        );
        this.taskRef = taskRef;
        this.frame = frame;
        this.resultStore = resultStore;
        this.invoker = invoker;
    }

    @Override
    public <R> R result(TaskRef<R> task) {
        checkDataAccess();
        return resultStore.require(taskRef, task);
    }

    @Override
    public <R> Optional<R> resultOptional(TaskRef<R> task) {
        checkDataAccess();
        return resultStore.optional(taskRef, task);
    }

    @Override
    public <C, R> R call(OperationType<C, R> type, C validatedRequest) throws Exception {
        checkWork();
        checkExecution();
        // Checked separately because isInstance returns false for null, which would otherwise
        // surface as the misleading "not an instance" message below.
        if (validatedRequest == null) {
            throw new IllegalArgumentException(
                    "validatedRequest must not be null");
        }
        if (!type.requestType().isInstance(validatedRequest)) {
            throw new IllegalArgumentException(
                    "request is not an instance of " + type.requestType().getName());
        }
        // The request is already built and type-checked, so the preparation ignores its argument
        // and just hands it back.
        return invokeOperation(type, ignored -> validatedRequest);
    }

    <C, R> R invokeOperation(
            OperationType<C, R> type,
            RequestPreparation<C> preparation
    ) throws Exception {
        checkWork();
        checkExecution();
        return invoker.invoke(type, preparation, frame);
    }

    @Override
    public <C, R> R invoke(
            OperationType<C, R> type,
            OperationCaller.InvocationPreparation<C> preparation
    ) throws Exception {
        checkWork();
        checkExecution();
        // Adapts the caller's preparation by giving it the invocation frame's context plus this
        // object as the caller, so nested calls go back through this task.
        return invoker.invoke(
                type,
                invocationFrame -> preparation.prepare(invocationFrame.context(), this),
                frame
        );
    }

    @Override
    public void finishJob(String reason) {
        checkWork();
        // The reason is validated before the execution check, so a blank reason is rejected even
        // when that check would also fail.
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("finish reason must not be blank");
        }
        checkExecution();
        environment().control().requestFinish(reason);
        // Thrown after the finish request is recorded, so this method never returns normally and
        // code after the call in the task does not run.
        throw new FinishSignal(reason);
    }

    TaskRef<?> taskRef() {
        return taskRef;
    }
}
