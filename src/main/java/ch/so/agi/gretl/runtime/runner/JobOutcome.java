/*
 * Records the final result of one run: status, exit code, targets, per-task outcomes, diagnostics,
 * failures, timing, and finish and cancel details. The compact constructor copies the lists and
 * rejects inconsistent combinations. cancelReason must be present exactly for CANCELLED,
 * primaryFailure exactly for FAILED, exitCode must equal status.exitCode(), jobName must not be
 * blank and the duration must not be negative. task and invocations read the copied task list.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.Diagnostic;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record JobOutcome(
        UUID runId,
        UUID definitionId,
        String jobName,
        RunStatus status,
        int exitCode,
        List<String> requestedTargets,
        List<TaskOutcome> tasks,
        List<Diagnostic> diagnostics,
        Optional<FailureInfo> primaryFailure,
        List<FailureInfo> secondaryFailures,
        Instant startedAt,
        Instant finishedAt,
        long durationMillis,
        boolean finishRequested,
        Optional<String> finishReason,
        boolean workRetained,
        Optional<CancelReason> cancelReason
) {
    public JobOutcome {
        Objects.requireNonNull(cancelReason, "cancelReason");
        // Comparing the two booleans with != works as an exclusive or: it fails for a CANCELLED
        // run without a reason and for any other status that carries one.
        if ((status == RunStatus.CANCELLED)
                != cancelReason.isPresent()) {
            throw new IllegalArgumentException(
                    "cancelReason required exactly for CANCELLED");
        }
        Objects.requireNonNull(runId, "runId");
        Objects.requireNonNull(definitionId, "definitionId");
        if (jobName == null || jobName.isBlank()) {
            throw new IllegalArgumentException("jobName must not be blank");
        }
        Objects.requireNonNull(status, "status");
        // exitCode repeats what status already implies, so the two values can never disagree.
        if (exitCode != status.exitCode()) {
            throw new IllegalArgumentException("exitCode does not match status");
        }
        requestedTargets = List.copyOf(requestedTargets);
        tasks = List.copyOf(tasks);
        diagnostics = List.copyOf(diagnostics);
        Objects.requireNonNull(primaryFailure, "primaryFailure");
        secondaryFailures = List.copyOf(secondaryFailures);
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(finishedAt, "finishedAt");
        Objects.requireNonNull(finishReason, "finishReason");
        // Only the sign is checked; durationMillis is not compared with startedAt and finishedAt.
        if (durationMillis < 0) {
            throw new IllegalArgumentException("durationMillis must not be negative");
        }
        if (status == RunStatus.FAILED && primaryFailure.isEmpty()) {
            throw new IllegalArgumentException("FAILED run requires a primary failure");
        }
        if (status != RunStatus.FAILED && primaryFailure.isPresent()) {
            throw new IllegalArgumentException("only FAILED run may carry a primary failure");
        }
    }

    public Optional<TaskOutcome> task(String taskId) {
        return tasks.stream().filter(task -> task.taskId().equals(taskId)).findFirst();
    }

    public List<InvocationOutcome> invocations() {
        // Flattens in task order, then in invocation order within each task; toList returns an
        // unmodifiable list.
        return tasks.stream().flatMap(task -> task.invocations().stream()).toList();
    }
}
