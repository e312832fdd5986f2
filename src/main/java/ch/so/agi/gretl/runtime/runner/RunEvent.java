/*
 * Immutable telemetry record passed to the run's event sink. The compact constructor requires a
 * non-blank eventName, a non-negative duration, and non-null timestamp, level and Optional
 * components. A null message becomes empty. phase and outcome are not checked and may be null, as
 * in progress events. Attributes are copied into an immutable map.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.LogLevel;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Interpretierte Run-Telemetrie. */
public record RunEvent(
        String eventName, String message, Instant timestamp, LogLevel level,
        Optional<UUID> runId, Optional<String> jobName, Optional<String> taskId,
        Optional<String> invocationId, Optional<String> operationId,
        String phase, String outcome, long durationMillis,
        Map<String, String> attributes, Optional<FailureInfo> failure) {
    public RunEvent {
        text(eventName, "eventName");
        message = message == null ? "" : message;
        Objects.requireNonNull(timestamp, "timestamp");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(runId, "runId"); Objects.requireNonNull(jobName, "jobName");
        Objects.requireNonNull(taskId, "taskId"); Objects.requireNonNull(invocationId, "invocationId");
        Objects.requireNonNull(operationId, "operationId"); Objects.requireNonNull(failure, "failure");
        // Zero is allowed; RunEnvironment passes zero for instantaneous events such as progress.
        if (durationMillis < 0) throw new IllegalArgumentException("durationMillis must not be negative");
        // Map.copyOf rejects a null map or null keys and values, and detaches the record from
        // later changes to the caller's map.
        attributes = Map.copyOf(attributes);
    }

    /**
     * Rejects null, empty and whitespace-only strings, as String.isBlank defines them.
     */
    private static void text(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
    }
}
