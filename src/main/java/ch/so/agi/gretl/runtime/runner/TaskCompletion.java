/*
 * Records how a task ended: its status, result slot, optional reason, primary and secondary
 * failures, cancel reason and failure phase. The compact constructor checks which fields each
 * status allows, so an illegal combination fails at construction with IllegalArgumentException or
 * NullPointerException. The static factories build the common cases: they map a null success value
 * to the empty slot and turn a throwable into failure info. None of the factories sets the failure
 * phase, so it stays null on every completion they build.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record TaskCompletion(
        TaskStatus status,
        ResultSlot slot,
        String reason,
        FailureInfo primaryFailure,
        List<FailureInfo> secondaryFailures,
        Optional<CancelReason> cancelReason,
        String failurePhase) {

    public TaskCompletion(
            TaskStatus status,
            ResultSlot slot,
            String reason,
            FailureInfo primaryFailure,
            List<FailureInfo> secondaryFailures) {
        // This form defaults to no cancel reason, so it cannot build a CANCELLED completion; the
        // compact constructor would reject that combination.
        this(status, slot, reason, primaryFailure, secondaryFailures, Optional.empty(), null);
    }

    public TaskCompletion {
        Objects.requireNonNull(cancelReason, "cancelReason");
        // A cancel reason must be present exactly when the status is CANCELLED, so SUCCEEDED with
        // a cancel reason and CANCELLED without one both throw.
        if ((status == TaskStatus.CANCELLED) != cancelReason.isPresent()) {
            throw new IllegalArgumentException("cancelReason required exactly for CANCELLED");
        }
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(slot, "slot");
        // A reason is optional, but when given it must contain non-whitespace text.
        if (reason != null && reason.isBlank()) throw new IllegalArgumentException("reason must not be blank when present");
        if (status == TaskStatus.FAILED && primaryFailure == null) {
            throw new IllegalArgumentException("FAILED requires a primary failure");
        }
        if (status != TaskStatus.FAILED && primaryFailure != null) {
            throw new IllegalArgumentException("only FAILED may carry a primary failure");
        }
        if ((status == TaskStatus.SKIPPED || status == TaskStatus.NOT_RUN)
                && (reason == null || reason.isBlank())) {
            throw new IllegalArgumentException(status + " requires a reason");
        }
        // SKIPPED, CANCELLED and NOT_RUN must use the shared NoValue slot; only SUCCEEDED and
        // FAILED pass this check while holding a value.
        if ((status == TaskStatus.SKIPPED || status == TaskStatus.CANCELLED
                || status == TaskStatus.NOT_RUN) && slot != ResultSlot.NoValue.INSTANCE) {
            throw new IllegalArgumentException(status + " cannot carry a value");
        }
        // List.copyOf makes an unmodifiable copy and throws on a null list or null element, so
        // later changes to the caller's list are not seen here.
        secondaryFailures = List.copyOf(secondaryFailures);
    }

    /**
     * A null value becomes the NoValue slot; any other value, even an empty collection, is wrapped
     * in Value.
     */
    public static TaskCompletion succeeded(Object value) {
        return new TaskCompletion(
                TaskStatus.SUCCEEDED,
                value == null ? ResultSlot.NoValue.INSTANCE : new ResultSlot.Value(value),
                null, null, List.of());
    }

    public static TaskCompletion succeeded(Object value, List<FailureInfo> secondary) {
        return new TaskCompletion(
                TaskStatus.SUCCEEDED,
                value == null ? ResultSlot.NoValue.INSTANCE : new ResultSlot.Value(value),
                null, null, secondary);
    }

    public static TaskCompletion failed(Throwable primary) {
        return failed(primary, List.of());
    }

    public static TaskCompletion failed(Throwable primary, List<FailureInfo> secondary) {
        return new TaskCompletion(TaskStatus.FAILED, ResultSlot.NoValue.INSTANCE,
                null, FailureInfo.from(primary), secondary);
    }

    public static TaskCompletion failed(FailureInfo primary, List<FailureInfo> secondary) {
        return new TaskCompletion(TaskStatus.FAILED, ResultSlot.NoValue.INSTANCE, null, primary, secondary);
    }

    public static TaskCompletion skipped(String reason) {
        return new TaskCompletion(TaskStatus.SKIPPED, ResultSlot.NoValue.INSTANCE, reason, null, List.of());
    }

    /**
     * Optional.of throws NullPointerException on a null reason before the constructor runs.
     */
    public static TaskCompletion cancelled(
            CancelReason reason, List<FailureInfo> secondary) {
        return new TaskCompletion(
                TaskStatus.CANCELLED, ResultSlot.NoValue.INSTANCE, null, null,
                secondary, Optional.of(reason), null);
    }

    public static TaskCompletion notRun(String reason) {
        return new TaskCompletion(TaskStatus.NOT_RUN, ResultSlot.NoValue.INSTANCE, reason, null, List.of());
    }
}
