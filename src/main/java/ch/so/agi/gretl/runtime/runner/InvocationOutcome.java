/*
 * Immutable record of one operation invocation's result. The compact constructor enforces its
 * invariants: ids and phase are non-blank, the optionals are non-null, the duration is
 * non-negative, FAILED carries a failure, and a cancel reason is present exactly when the status
 * is CANCELLED.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record InvocationOutcome(
        String invocationId,
        String parentTaskId,
        String operationId,
        InvocationStatus status,
        String phase,
        Optional<Instant> startedAt,
        Optional<Instant> finishedAt,
        long durationMillis,
        Optional<FailureInfo> failure,
        List<FailureInfo> secondaryFailures,
        Optional<CancelReason> cancelReason
) {
    public InvocationOutcome {
        Objects.requireNonNull(cancelReason, "cancelReason");
        // Both sides must agree: CANCELLED with an empty reason throws, and so does any other
        // status with a reason present.
        if ((status == InvocationStatus.CANCELLED)
                != cancelReason.isPresent()) {
            throw new IllegalArgumentException(
                    "cancelReason required exactly for CANCELLED");
        }
        text(invocationId, "invocationId");
        text(parentTaskId, "parentTaskId");
        text(operationId, "operationId");
        Objects.requireNonNull(status, "status");
        text(phase, "phase");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(finishedAt, "finishedAt");
        Objects.requireNonNull(failure, "failure");
        if (durationMillis < 0) {
            throw new IllegalArgumentException("durationMillis must not be negative");
        }
        // Only FAILED demands a failure; the other statuses may still carry one.
        if (status == InvocationStatus.FAILED && failure.isEmpty()) {
            throw new IllegalArgumentException("FAILED invocation requires a failure");
        }
        // Copies into an unmodifiable list so later changes to the caller's list don't reach the
        // record; a null list or null element throws.
        secondaryFailures = List.copyOf(secondaryFailures);
    }

    private static void text(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
    }
}
