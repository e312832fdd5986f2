package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable monitoring record for one task.
 *
 * @param taskId stable task ID
 * @param status terminal task status
 * @param reason status reason
 * @param slot result slot; no value for skipped, cancelled and not-run tasks
 * @param startedAt optional start time
 * @param finishedAt optional end time
 * @param durationMillis elapsed milliseconds
 * @param invocations ordered invocation outcomes
 * @param failure optional primary failure
 * @param secondaryFailures ordered secondary failures
 * @param cancelReason reason, required exactly for cancelled tasks
 * @param failurePhase failure phase
 */
public record TaskOutcome(
        String taskId,
        TaskStatus status,
        String reason,
        ResultSlot slot,
        Optional<Instant> startedAt,
        Optional<Instant> finishedAt,
        long durationMillis,
        List<InvocationOutcome> invocations,
        Optional<FailureInfo> failure,
        List<FailureInfo> secondaryFailures,
        Optional<CancelReason> cancelReason,
        String failurePhase
) {
    public TaskOutcome {
        Objects.requireNonNull(cancelReason, "cancelReason");
        if ((status == TaskStatus.CANCELLED) != cancelReason.isPresent()) {
            throw new IllegalArgumentException(
                    "cancelReason required exactly for CANCELLED");
        }
        text(taskId, "taskId");
        Objects.requireNonNull(status, "status");
        if (status == TaskStatus.PENDING || status == TaskStatus.RUNNING) {
            throw new IllegalArgumentException("TaskOutcome requires a terminal status");
        }
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(finishedAt, "finishedAt");
        Objects.requireNonNull(failure, "failure");
        if (durationMillis < 0) {
            throw new IllegalArgumentException("durationMillis must not be negative");
        }
        if (status == TaskStatus.NOT_RUN) {
            if (startedAt.isPresent() || finishedAt.isPresent() || durationMillis != 0) {
                throw new IllegalArgumentException("NOT_RUN cannot have task times");
            }
            if (slot != ResultSlot.NoValue.INSTANCE || failure.isPresent()) {
                throw new IllegalArgumentException("NOT_RUN cannot have a value or failure");
            }
        } else if (startedAt.isEmpty() || finishedAt.isEmpty()) {
            throw new IllegalArgumentException("executed task requires start/end times");
        }
        if (status == TaskStatus.FAILED && failure.isEmpty()) {
            throw new IllegalArgumentException("FAILED task requires a failure");
        }
        if ((status == TaskStatus.SKIPPED || status == TaskStatus.CANCELLED)
                && slot != ResultSlot.NoValue.INSTANCE) {
            throw new IllegalArgumentException(status + " cannot carry a value");
        }
        invocations = List.copyOf(invocations);
        secondaryFailures = List.copyOf(secondaryFailures);
    }

    private static void text(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
    }
}
