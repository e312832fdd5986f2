/*
 * Holds the state of one operation invocation inside a task: its id, owning TaskFrame, operation,
 * directory, close stack, context and start time, plus a mutable phase that starts as
 * configuration. closeResources delegates to the context, and outcome combines this state with the
 * final status, failures and end time into an InvocationOutcome.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

final class InvocationFrame {
    private final String invocationId;
    private final TaskFrame parent;
    private final OperationType<?, ?> operation;
    private final Path invocationDirectory;
    private final CloseStack closeStack;
    private final OperationContextImpl context;
    private final Instant startedAt;
    private final long startTicks;
    /**
     * Changed through phase(String); outcome records whatever value is current when it is called.
     */
    private String phase = "configuration";

    InvocationFrame(String invocationId, TaskFrame parent, OperationType<?, ?> operation,
                    Path invocationDirectory, CloseStack closeStack, OperationContextImpl context,
                    Instant startedAt, long startTicks) {
        this.invocationId = invocationId;
        this.parent = parent;
        this.operation = operation;
        this.invocationDirectory = invocationDirectory;
        this.closeStack = closeStack;
        this.context = context;
        this.startedAt = startedAt;
        this.startTicks = startTicks;
    }

    String invocationId() { return invocationId; }
    TaskFrame parent() { return parent; }
    OperationType<?, ?> operation() { return operation; }
    Path invocationDirectory() { return invocationDirectory; }
    CloseStack closeStack() { return closeStack; }
    OperationContextImpl context() { return context; }
    String phase() { return phase; }
    void phase(String phase) { this.phase = phase; }
    List<Throwable> closeResources() { return context.closeResources(); }

    InvocationOutcome outcome(InvocationStatus status, FailureInfo failure,
                              List<FailureInfo> secondaryFailures, Optional<CancelReason> cancellationReason,
                              Instant finishedAt, long endTicks) {
        // Negative tick differences clamp to 0 and the rest is divided by one million, e.g.
        // 2,500,000 ticks give 2; a null failure becomes an empty Optional.
        long duration = Math.max(0L, endTicks - startTicks) / 1_000_000L;
        return new InvocationOutcome(invocationId, parent.definition().id(), operation.id(), status,
                phase, Optional.of(startedAt), Optional.of(finishedAt), duration,
                Optional.ofNullable(failure), secondaryFailures, cancellationReason);
    }
}
