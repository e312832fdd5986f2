/*
 * Combines how a task's work ended, a ControlSnapshot of finish and cancellation requests, and the
 * errors from closing its resources into one TaskCompletion. resolve checks cases in a fixed
 * priority: a work failure, then cancellation, then close errors led by a TaskCancelledException,
 * which are rerouted as cancellation, then skipped, finished and value results. Close errors turn
 * an otherwise skipped, finished or successful result into a failure.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskCancelledException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Deterministically converts task work and close results into one terminal outcome. */
public final class FailureArbiter {
    public sealed interface WorkCompletion {
        record Value(Object value) implements WorkCompletion {}
        record Failure(Throwable error) implements WorkCompletion {
            public Failure { Objects.requireNonNull(error, "error"); }
        }
        record Finished(String reason) implements WorkCompletion {
            public Finished { if (reason == null || reason.isBlank()) throw new IllegalArgumentException("reason must not be blank"); }
        }
        record Skipped(String reason) implements WorkCompletion {
            public Skipped { if (reason == null || reason.isBlank()) throw new IllegalArgumentException("reason must not be blank"); }
        }
        record Cancelled(Throwable secondary) implements WorkCompletion {
            public Cancelled() { this(null); }
        }
    }

    public TaskCompletion resolve(WorkCompletion work, ControlSnapshot control, List<Throwable> closeErrors) {
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(control, "control");
        List<Throwable> failures = closeErrors == null ? List.of() : closeErrors;
        List<FailureInfo> closeFailures = failures.stream().map(FailureInfo::from).toList();

        if (work instanceof WorkCompletion.Failure failure) {
            // Close errors are suppressed into the work error before its snapshot is taken, so
            // they appear inside it, and are also listed separately; the identity check avoids
            // self-suppression, which Throwable rejects.
            for (Throwable closeError : failures)
                if (closeError != failure.error()) failure.error().addSuppressed(closeError);
            return TaskCompletion.failed(FailureInfo.from(failure.error()), closeFailures);
        }

        if (work instanceof WorkCompletion.Cancelled cancelled) {
            ArrayList<FailureInfo> secondary = new ArrayList<>();
            if (cancelled.secondary() != null) secondary.add(FailureInfo.from(cancelled.secondary()));
            // A bare TaskCancelledException, with no cause and nothing suppressed, only echoes the
            // cancellation and is dropped; anything carrying more is kept as secondary.
            failures.stream()
                    .filter(error -> !(error instanceof TaskCancelledException) || error.getCause() != null
                            || error.getSuppressed().length > 0)
                    .map(FailureInfo::from)
                    .forEach(secondary::add);
            // The snapshot must hold a cancellation reason here, otherwise orElseThrow throws
            // NoSuchElementException.
            return TaskCompletion.cancelled(control.cancellationReason().orElseThrow(), secondary);
        }

        // Goes through the Cancelled branch with the same close errors, where a bare cancellation
        // exception is filtered out.
        if (!failures.isEmpty() && failures.getFirst() instanceof TaskCancelledException)
            return resolve(new WorkCompletion.Cancelled(), control, failures);

        if (work instanceof WorkCompletion.Skipped skipped) {
            return failures.isEmpty()
                    ? TaskCompletion.skipped(skipped.reason())
                    : failureFromCloseErrors(failures);
        }

        if (work instanceof WorkCompletion.Finished finished) {
            if (!failures.isEmpty()) return failureFromCloseErrors(failures);
            return control.cancellationReason().isPresent()
                    ? TaskCompletion.cancelled(control.cancellationReason().orElseThrow(), closeFailures)
                    : TaskCompletion.skipped(finished.reason());
        }

        WorkCompletion.Value value = (WorkCompletion.Value) work;
        // A requested job finish turns a value into a skip, defaulting the reason to JOB_FINISHED,
        // unless close errors make it a failure; a value only succeeds with no close errors and no
        // cancellation.
        if (control.finishRequested()) {
            return failures.isEmpty()
                    ? TaskCompletion.skipped(control.finishReason().orElse("JOB_FINISHED"))
                    : failureFromCloseErrors(failures);
        }
        if (!failures.isEmpty()) return failureFromCloseErrors(failures);
        if (control.cancellationReason().isPresent()) {
            return TaskCompletion.cancelled(control.cancellationReason().orElseThrow(), List.of());
        }
        return TaskCompletion.succeeded(value.value());
    }

    /**
     * Needs at least one error: the first is primary, the rest are suppressed into it and returned
     * as secondary. Example: [e1, e2, e3] gives primary e1 with e2 and e3 suppressed and listed.
     */
    private static TaskCompletion failureFromCloseErrors(List<Throwable> closeErrors) {
        Throwable primary = closeErrors.get(0);
        for (int index = 1; index < closeErrors.size(); index++)
            if (closeErrors.get(index) != primary) primary.addSuppressed(closeErrors.get(index));
        List<FailureInfo> secondary = closeErrors.subList(1, closeErrors.size()).stream()
                .map(FailureInfo::from)
                .toList();
        return TaskCompletion.failed(FailureInfo.from(primary), secondary);
    }

    /**
     * Rethrows VirtualMachineError and ThreadDeath unchanged and returns normally for anything
     * else.
     */
    static void rethrowFatal(Throwable failure) {
        if (failure instanceof VirtualMachineError fatal) throw fatal;
        if (failure instanceof ThreadDeath threadDeath) throw threadDeath;
    }
}
