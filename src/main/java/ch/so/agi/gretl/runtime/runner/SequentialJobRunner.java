/*
 * Runs the tasks selected by an execution plan one at a time inside a per-run workspace. It then
 * runs the job's cleanups in reverse registration order, settles a single run status, applies
 * workspace retention and returns a JobOutcome. run validates its input and hands over to execute,
 * which drives executeTask, completeTask and emitTaskTerminal for each task and records NOT_RUN
 * for any task left over. The ResultStore, FailureArbiter, OperationInvoker and the environment's
 * control object are created once per run and shared by every task. The control object is where
 * cancellation and finish requests are observed between tasks.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Declares no fields, so all state of a run lives in local variables of execute and the objects it
 * creates.
 */
public final class SequentialJobRunner {
    /**
     * The null checks and the definition-id check run before anything touches the file system, so
     * a mismatched plan fails without creating a workspace.
     */
    public JobOutcome run(JobDefinition definition, ExecutionPlan plan, RunInput input) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(input, "input");
        if (!definition.definitionId().equals(plan.definitionId())) {
            throw new IllegalArgumentException("execution plan belongs to another definition");
        }
        // The whole execution runs through FailureInfo.withSourceFiles with the definition's
        // source files, so that helper sees any outcome or exception execute produces.
        return FailureInfo.withSourceFiles(
                definition.sourceFiles(),
                () -> execute(definition, plan, input));
    }

    private JobOutcome execute(JobDefinition definition, ExecutionPlan plan, RunInput input) {
        var workspaceManager = new WorkspaceManager(input.workRoot());
        WorkspaceManager.Workspace workspace;
        try {
            workspace = workspaceManager.openRun(input.runId());
        } catch (IOException | SecurityException exception) {
            // No workspace exists yet at this point, so an open failure is wrapped directly with
            // nothing to discard.
            throw new RunStartException(exception);
        }
        Path jobRoot;
        try {
            jobRoot = input.prepareWorkspace(workspace.runRoot());
        } catch (IOException | RuntimeException exception) {
            // Setup failed: discard the freshly opened workspace before reporting.
            try {
                workspaceManager.applyRetention(workspace, RunStatus.FAILED, KeepWork.NEVER);
            } catch (IOException | RuntimeException cleanupFailure) {
                // The cleanup error is attached to the setup exception, so the setup failure stays
                // the reported cause. The warning goes straight to the input's event sink because
                // no RunEnvironment has been built yet.
                exception.addSuppressed(cleanupFailure);
                input.eventSink().emit(new RunEvent("gretl.workspace.retention_failed", "",
                        input.clock().instant(), LogLevel.WARN, Optional.of(input.runId()),
                        Optional.of(input.jobName()), Optional.empty(), Optional.empty(), Optional.empty(),
                        "setup", "FAILED", 0L,
                        Map.of("workspace.path", workspace.runRoot().toString()),
                        Optional.of(FailureInfo.from(cleanupFailure))));
            }
            throw new RunStartException(exception);
        }
        // The environment is only built after the job root has been prepared, and everything below
        // depends on it.
        var environment = new RunEnvironment(input, definition, plan, workspace, jobRoot);
        var results = new ResultStore(definition, plan);
        var invoker = new OperationInvoker(environment);
        var arbiter = new FailureArbiter();
        var runIdentity = environment.identity(null, null);
        // The run scope stays open until the outcome has been built, so task and cleanup events
        // are emitted inside it.
        try (var runScope = environment.openScope(runIdentity, Optional.empty())) {
            var startedAt = environment.now();
            // Monotonic ticks are kept apart from the wall-clock start time so that the duration
            // cannot go backwards if the wall clock is adjusted.
            var startedTicks = environment.monotonicClock().ticks();
            environment.emit("gretl.run.started", LogLevel.INFO, runIdentity, Optional.empty(), "run",
                    null, 0, Map.of("targets", String.join(",", plan.requestedTargets())), Optional.empty());
            // Three exit conditions for the loop: stopped means a task failed (fail fast), and the
            // other two come from cancellation or a finish request.
            var stopped = false;
            FailureInfo runFailure = null;
            var secondaryRunFailures = new ArrayList<FailureInfo>();
            var cancelledForward = false;
            var finishRequestedForward = false;
            String finishReasonForward = null;
            var index = 0;
            var selected = plan.selectedTasks();
            while (index < selected.size() && !stopped && !cancelledForward && !finishRequestedForward) {
                try {
                    // A finish or cancellation seen here breaks out before the current task starts
                    // and leaves index on that task, so the tail loop below records it as NOT_RUN.
                    environment.control().checkBeforeWork();
                } catch (FinishSignal finish) {
                    finishRequestedForward = true;
                    finishReasonForward = finish.reason();
                    break;
                } catch (TaskCancelledException cancelled) {
                    cancelledForward = true;
                    break;
                }
                TaskOutcome outcome;
                try {
                    outcome = executeTask(selected.get(index), environment, workspace, results, invoker, arbiter);
                } catch (IOException | SecurityException exception) {
                    var task = selected.get(index);
                    results.complete(
                            task.ref(),
                            new TaskCompletion(
                                    TaskStatus.FAILED, ResultSlot.NoValue.INSTANCE, null,
                                    FailureInfo.from(exception), List.of(), Optional.empty(), "task-setup"),
                            environment.now(), environment.monotonicClock().ticks());
                    outcome = results.outcome(task.ref());
                    emitTaskTerminal(environment, task, outcome);
                }
                if (outcome.status() == TaskStatus.FAILED) {
                    stopped = true;
                    // A FAILED outcome is expected to carry a failure; that failure becomes the
                    // run's primary failure later. A CANCELLED outcome only contributes secondary
                    // failures.
                    runFailure = outcome.failure().orElseThrow();
                    secondaryRunFailures.addAll(outcome.secondaryFailures());
                } else if (outcome.status() == TaskStatus.CANCELLED) {
                    cancelledForward = true;
                    secondaryRunFailures.addAll(outcome.secondaryFailures());
                }
                // A finish request raised while the task ran is picked up afterwards and stops the
                // loop. "JOB_FINISHED" is used when the control object gives no reason.
                if (environment.control().isFinishRequested() && !finishRequestedForward) {
                    finishRequestedForward = true;
                    finishReasonForward = environment.control().finishReason().orElse("JOB_FINISHED");
                }
                // After a task failure this check is skipped, so a failure is not also reported as
                // a cancellation.
                if (!stopped) {
                    try {
                        environment.control().throwIfCancellationRequested();
                    } catch (TaskCancelledException cancelled) {
                        cancelledForward = true;
                    }
                }
                index++;
            }
            if (stopped || cancelledForward || finishRequestedForward) {
                // Remaining tasks are recorded as NOT_RUN with the reason the run stopped.
                String reason = stopped ? "FAIL_FAST"
                        : cancelledForward ? "CANCELLED_BEFORE_START"
                        : "JOB_FINISHED";
                // Example: with five tasks, if task 1 fails, index has already moved to 2, so
                // tasks 2 to 4 are recorded as NOT_RUN with reason FAIL_FAST. A failure takes
                // precedence over a cancellation, and a cancellation over a finish.
                while (index < selected.size()) {
                    var task = selected.get(index);
                    results.complete(task.ref(), TaskCompletion.notRun(reason), environment.now(),
                            environment.monotonicClock().ticks());
                    emitTaskTerminal(environment, task, results.outcome(task.ref()));
                    index++;
                }
            }
            // Thread.interrupted() clears the thread's flag so that cleanups run without a pending
            // interrupt. The non-short-circuit | still asks the control object as well, and the
            // finally block restores the flag.
            var interrupted = Thread.interrupted() | environment.control().interrupted();
            try {
                // Cleanups run whatever the task loop ended with: failure, cancellation, finish or
                // success.
                var cleanupFailures = runCleanups(environment, workspace, definition);
                FailureInfo primary = null;
                var secondary = new ArrayList<FailureInfo>();
                RunStatus status;
                // Status precedence is task failure, then cancellation, then cleanup failure, then
                // finish request (NO_DATA), then success. A failing cleanup therefore turns a
                // finished run into FAILED, but not a cancelled one, which keeps no primary
                // failure.
                if (stopped) {
                    status = RunStatus.FAILED;
                    primary = runFailure;
                    secondary.addAll(secondaryRunFailures);
                    secondary.addAll(cleanupFailures);
                } else if (cancelledForward) {
                    status = RunStatus.CANCELLED;
                    secondary.addAll(secondaryRunFailures);
                    secondary.addAll(cleanupFailures);
                } else if (!cleanupFailures.isEmpty()) {
                    status = RunStatus.FAILED;
                    // Cleanups run in reverse order, so the first entry comes from the
                    // last-registered cleanup that failed.
                    primary = cleanupFailures.get(0);
                    secondary.addAll(cleanupFailures.subList(1, cleanupFailures.size()));
                    secondary.addAll(secondaryRunFailures);
                } else if (finishRequestedForward) {
                    status = RunStatus.NO_DATA;
                } else {
                    status = RunStatus.SUCCEEDED;
                }
                var finishedAt = environment.now();
                var finishedTicks = environment.monotonicClock().ticks();
                // Example: a difference of 2_500_000_000 ticks gives a duration of 2500. Math.max
                // keeps the value at zero if the tick counter reads lower at the end.
                var duration = Math.max(0, finishedTicks - startedTicks) / 1_000_000L;
                var retained = false;
                try {
                    if (workspace != null) {
                        retained = workspaceManager.applyRetention(workspace, status, input.keepWork());
                    }
                } catch (IOException | SecurityException exception) {
                    // A retention error does not change the status. The workspace is reported as
                    // retained, and the error becomes a secondary failure plus a WARN event.
                    retained = true;
                    secondary.add(FailureInfo.from(exception));
                    environment.emit("gretl.workspace.retention_failed", LogLevel.WARN, runIdentity,
                            Optional.empty(), "run", status.name(), 0,
                            Map.of("workspace.path", workspace.runRoot().toString()),
                            Optional.of(FailureInfo.from(exception)));
                }
                // The cancel_reason attribute, like the outcome's cancel reason below, is only
                // filled in for a CANCELLED run.
                environment.emit("gretl.run.finished", runLevel(status), runIdentity, Optional.empty(),
                        "run", status.name(), duration,
                        terminalAttributes(status == RunStatus.CANCELLED ? environment.control().snapshot().cancellationReason() : Optional.empty(),
                                Map.of("exit_code", Integer.toString(status.exitCode()),
                                        "targets", String.join(",", plan.requestedTargets()))),
                        Optional.ofNullable(primary));
                var outcome = new JobOutcome(
                        input.runId(), definition.definitionId(), input.jobName(), status, status.exitCode(),
                        plan.requestedTargets(), results.outcomes(), environment.diagnostics(), Optional.ofNullable(primary),
                        secondary, startedAt, finishedAt, duration, finishRequestedForward,
                        Optional.ofNullable(finishReasonForward), retained,
                        status == RunStatus.CANCELLED ? environment.control().snapshot().cancellationReason() : Optional.empty());
                // The environment is closed only after the outcome has been assembled, and only on
                // the path that returns normally.
                environment.close();
                return outcome;
            } finally {
                // The interrupt flag is set again if it was cleared above or if the control object
                // recorded an interrupt while cleanups ran.
                if (interrupted || environment.control().interrupted()) Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs one task inside its own scope and budget. It evaluates the condition, runs the body and
     * checks the result against the declared type. Every way of leaving, through a return or a
     * caught throwable, is turned into a WorkCompletion and handed to completeTask. Only fatal
     * errors, as chosen by rethrowFatal, escape; setup IOExceptions propagate to the caller.
     */
    private TaskOutcome executeTask(
            TaskDefinition<?> task,
            RunEnvironment environment,
            WorkspaceManager.Workspace workspace,
            ResultStore results,
            OperationInvoker invoker,
            FailureArbiter arbiter) throws IOException {
        // A task without a timeout uses the run's budget.
        var taskBudget = task.timeout() == null
                ? environment.control()
                : environment.control().childBudget(task.timeout());
        var taskIdentity = environment.identity(task.id(), null);
        try (var ignored = environment.openScope(taskIdentity, Optional.empty())) {
            // The start is recorded before the started event, so the outcome's duration counts
            // from here.
            results.start(task.ref(), environment.now(), environment.monotonicClock().ticks());
            environment.emit("gretl.task.started", LogLevel.INFO, taskIdentity,
                    Optional.ofNullable(task.operation() == null ? null : task.operation().id()),
                    "task", null, 0, Map.of("task.description", task.description()), Optional.empty());
            // Task directories are keyed by registration index, not by position in the selected
            // list.
            var taskDirectory = workspace.taskDirectory(task.registrationIndex());
            var frame = new TaskFrame(task, task.registrationIndex(), taskDirectory, taskBudget);
            var context = new TaskContextImpl(
                    environment, task.ref(), frame, taskDirectory, frame.closeStack(), taskBudget, results, invoker);
            // The frame and the context refer to each other, so the context is attached to the
            // frame after both have been constructed.
            frame.context(context);
            FailureArbiter.WorkCompletion work;
            try {
                // A cancellation or finish that arrived between tasks stops the task here, before
                // its condition is evaluated.
                context.checkExecution();
                var run = task.condition() == null || task.condition().test(context);
                // Re-check in case the predicate swallowed a cancellation.
                context.checkExecution();
                if (!run) {
                    // A skipped task still goes through completeTask, so any resources the
                    // condition registered get closed.
                    work = new FailureArbiter.WorkCompletion.Skipped("PREDICATE_FALSE");
                    return completeTask(environment, task, frame, context, work, results, arbiter);
                }
                var value = task.body().execute(context);
                // Check for cancellation again before accepting the result.
                context.checkExecution();
                // A null result is accepted when the task has no operation or its result type is
                // Void. Otherwise it is a provider contract failure, as is a non-null value of the
                // wrong type.
                if (value == null && task.operation() != null && task.resultType() != Void.class) {
                    work = new FailureArbiter.WorkCompletion.Failure(new ProviderContractException(
                            "NULL_TASK_RESULT",
                            Messages.format(
                                    environment.locale(), "runner.nullTaskResult",
                                    task.id(), task.resultType().getName())));
                } else if (value != null && !task.resultType().isInstance(value)) {
                    work = new FailureArbiter.WorkCompletion.Failure(new ProviderContractException(
                            "TASK_RESULT_TYPE_MISMATCH",
                            Messages.format(
                                    environment.locale(), "runner.taskResultMismatch",
                                    task.id(), value.getClass().getName(), task.resultType().getName())));
                } else {
                    work = new FailureArbiter.WorkCompletion.Value(value);
                }
            } catch (FinishSignal finish) {
                work = new FailureArbiter.WorkCompletion.Finished(finish.reason());
            } catch (TaskCancelledException cancelled) {
                environment.control().observeCancel(cancelled.reason());
                // The cancellation exception is kept only if it carries a cause or suppressed
                // errors; a bare cancellation is passed on as null.
                work = new FailureArbiter.WorkCompletion.Cancelled(cancelled.getCause() == null
                        && cancelled.getSuppressed().length == 0 ? null : cancelled);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored after catching, and the run's control object
                // records INTERRUPTED as the cancel reason.
                Thread.currentThread().interrupt();
                environment.control().observeCancel(CancelReason.INTERRUPTED);
                work = new FailureArbiter.WorkCompletion.Cancelled(interrupted);
            } catch (Throwable failure) {
                // Fatal throwables leave the method here. Any other failure that follows an
                // observed cancellation counts as part of the cancellation, unless the frame
                // places it before the cancellation.
                FailureArbiter.rethrowFatal(failure);
                if (environment.control().cancellationObserved()
                        && !frame.failureBeforeCancellation(failure)) {
                    work = new FailureArbiter.WorkCompletion.Cancelled(failure);
                } else {
                    work = new FailureArbiter.WorkCompletion.Failure(failure);
                }
            }
            return completeTask(environment, task, frame, context, work, results, arbiter);
        }
    }

    /**
     * Closes the task's resources first, so their errors can feed into the arbiter's decision. The
     * resolved completion's cancel reason is then passed to markClosed. Invocations are stored
     * before complete is called, so the stored outcome includes them.
     */
    private TaskOutcome completeTask(
            RunEnvironment environment,
            TaskDefinition<?> task,
            TaskFrame frame,
            TaskContextImpl context,
            FailureArbiter.WorkCompletion work,
            ResultStore results,
            FailureArbiter arbiter) {
        var closeErrors = context.closeResources();
        var completion = arbiter.resolve(work, environment.control().snapshot(), closeErrors);
        context.markClosed(completion.cancelReason());
        for (var invocation : frame.invocations()) {
            results.addInvocation(task.ref(), invocation);
        }
        results.complete(task.ref(), completion, environment.now(), environment.monotonicClock().ticks());
        var outcome = results.outcome(task.ref());
        emitTaskTerminal(environment, task, outcome);
        return outcome;
    }

    private static void emitTaskTerminal(
            RunEnvironment environment,
            TaskDefinition<?> task,
            TaskOutcome outcome) {
        // PENDING and RUNNING should not reach this point after complete; they still map to an
        // event name so the switch covers every status.
        var eventName = switch (outcome.status()) {
            case SUCCEEDED -> "gretl.task.finished";
            case SKIPPED -> "gretl.task.skipped";
            case FAILED -> "gretl.task.failed";
            case CANCELLED -> "gretl.task.cancelled";
            case NOT_RUN -> "gretl.task.not_run";
            case PENDING, RUNNING -> "gretl.task.unknown";
        };
        var level = switch (outcome.status()) {
            case FAILED -> LogLevel.ERROR;
            case CANCELLED -> LogLevel.WARN;
            default -> LogLevel.INFO;
        };
        // Insertion order puts the description before any reason in the emitted attributes.
        var attributes = new LinkedHashMap<String, String>();
        attributes.put("task.description", task.description());
        if (outcome.reason() != null) {
            attributes.put("reason", outcome.reason());
        }
        environment.emit(
                eventName,
                level,
                environment.identity(task.id(), null),
                Optional.ofNullable(task.operation() == null ? null : task.operation().id()),
                outcome.failurePhase() == null ? "task" : outcome.failurePhase(),
                outcome.status().name(),
                outcome.durationMillis(),
                terminalAttributes(outcome.cancelReason(), attributes),
                outcome.failure());
    }

    /**
     * Runs every cleanup, last registered first, and keeps going after failures. It returns one
     * FailureInfo per failing body or close error in that order, and an empty list when all
     * cleanups succeed.
     */
    private List<FailureInfo> runCleanups(
            RunEnvironment environment, WorkspaceManager.Workspace workspace, JobDefinition definition) {
        var failures = new ArrayList<FailureInfo>();
        // All cleanups share the control object's completion budget, not the run's task budget.
        var completionBudget = environment.control().completionBudget();
        var cleanups = definition.cleanups();
        for (var position = cleanups.size() - 1; position >= 0; position--) {
            var cleanup = cleanups.get(position);
            // Example: a cleanup with registration index 7 gets workRoot/<runId>/cleanup-007. The
            // workspace's own cleanup directory is only requested lazily through the supplier.
            var cleanupRoot = environment.input().workRoot()
                    .resolve(environment.runId().toString())
                    .resolve("cleanup-%03d".formatted(cleanup.registrationIndex()));
            var stack = new CloseStack();
            var context = new CleanupContextImpl(
                    environment, cleanupRoot, stack, completionBudget, cleanup.name(),
                    () -> workspace.cleanupDirectory(cleanup.registrationIndex()));
            var identity = environment.identity(null, null);
            environment.emit("gretl.cleanup.started", LogLevel.INFO, identity, Optional.empty(),
                    "cleanup", null, 0, Map.of("cleanup.name", cleanup.name()), Optional.empty());
            Throwable primary = null;
            try {
                context.checkExecution();
                cleanup.body().execute(context);
                context.checkExecution();
            } catch (Throwable throwable) {
                // A non-fatal throwable is recorded instead of propagating, so the remaining
                // cleanups still run.
                FailureArbiter.rethrowFatal(throwable);
                primary = throwable;
            }
            var closeErrors = context.closeResources();
            context.markClosed(Optional.empty());
            if (primary != null) {
                // The identity check avoids addSuppressed on the primary itself, which Throwable
                // rejects with IllegalArgumentException.
                for (var error : closeErrors) {
                    if (error != primary) primary.addSuppressed(error);
                }
            } else if (!closeErrors.isEmpty()) {
                // With no body failure, the first close error becomes the primary and the rest are
                // attached to it as suppressed.
                primary = closeErrors.get(0);
                for (var index = 1; index < closeErrors.size(); index++) {
                    if (closeErrors.get(index) != primary) primary.addSuppressed(closeErrors.get(index));
                }
            }
            if (primary == null) {
                environment.emit("gretl.cleanup.finished", LogLevel.INFO, identity, Optional.empty(),
                        "cleanup", "SUCCEEDED", 0, Map.of("cleanup.name", cleanup.name()), Optional.empty());
            } else {
                var failure = FailureInfo.from(primary);
                failures.add(failure);
                // Close errors other than the primary also get their own FailureInfo entries, in
                // addition to being suppressed on the primary.
                for (var error : closeErrors) {
                    if (error != primary) failures.add(FailureInfo.from(error));
                }
                environment.emit("gretl.cleanup.failed", LogLevel.ERROR, identity, Optional.empty(),
                        "cleanup", "FAILED", 0, Map.of("cleanup.name", cleanup.name()), Optional.of(failure));
            }
        }
        return failures;
    }

    /**
     * Copies the given attributes so the caller's map, which may be immutable, is never changed.
     * It adds cancel_reason only when a reason is present.
     */
    static Map<String, String> terminalAttributes(
            Optional<CancelReason> reason,
            Map<String, String> attributes) {
        var result = new LinkedHashMap<>(attributes);
        reason.ifPresent(value -> result.put("cancel_reason", value.name()));
        return result;
    }

    /**
     * NO_DATA logs at INFO like success, because a requested finish is not treated as a problem.
     */
    private static LogLevel runLevel(RunStatus status) {
        return switch (status) {
            case SUCCEEDED, NO_DATA -> LogLevel.INFO;
            case CANCELLED -> LogLevel.WARN;
            case FAILED -> LogLevel.ERROR;
        };
    }
}
