/*
 * Runs whole jobs through TestJobs.run and checks the JobOutcome: task and run status, reasons,
 * exit codes, result slots, cancellation, cleanups, resources and work directories. Tasks run one
 * after another in plan order. A failure stops the remaining tasks, and finishJob ends the run
 * without data. A run timeout, a task timeout, an outside cancel or an interrupt cancels the run.
 * Each test registers its tasks on the builder field, which is new for each test instance, and
 * freezes it before running.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import static ch.so.agi.gretl.runtime.runner.TestJobs.code;
import static ch.so.agi.gretl.runtime.runner.TestJobs.input;
import static ch.so.agi.gretl.runtime.runner.TestJobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SequentialJobRunnerTest {
    @TempDir
    Path root;

    /**
     * The definition root is left empty; work directories come from the root given to each run's
     * input.
     */
    private final JobDefinitionBuilder builder = new JobDefinitionBuilder(Path.of(""));

    @Test
    void runsTasksInPlanOrderPassingTypedResults() {
        TaskRef<String> read = builder.register(TaskRegistration.builder("read", String.class)
                .body(context -> "a,b,c").build());
        TaskRef<Integer> count = builder.register(TaskRegistration.builder("count", Integer.class)
                .dependsOn(read).body(context -> context.result(read).split(",").length).build());
        builder.register(TaskRegistration.builder("print", String.class).dependsOn(count)
                .body(context -> context.result(read) + "=" + context.resultOptional(count).orElseThrow()).build());

        JobOutcome outcome = run(builder.freeze(), input(root), "print");

        assertEquals(RunStatus.SUCCEEDED, outcome.status());
        assertEquals(0, outcome.exitCode());
        assertEquals(List.of("read", "count", "print"), outcome.tasks().stream().map(TaskOutcome::taskId).toList());
        assertEquals(new ResultSlot.Value("a,b,c=3"), outcome.task("print").orElseThrow().slot());
    }

    @Test
    void failureFinishConditionAndResultRulesDecideTaskAndRunStatus() {
        // Its condition is false, so the task is skipped with reason PREDICATE_FALSE and leaves no
        // value.
        TaskRef<String> skipped = register("skipped", String.class, context -> "x", false);
        TaskRef<String> first = builder.register(TaskRegistration.builder("first", String.class).dependsOn(skipped)
                .body(context -> context.resultOptional(skipped).orElse("none")).build());
        // sneaky is only ordered after first, not dependent on it, so result(first) fails with
        // ResultAccessException and the run fails.
        builder.register(TaskRegistration.builder("sneaky", String.class).after(first)
                .body(context -> context.result(first)).build());
        register("finish", String.class, context -> {
            context.finishJob("NOTHING_TO_DO");
            return "never";
        }, true);
        // A task that declares an operation must not return null; the same null returned by
        // plainNull below is accepted as no value.
        builder.register(TaskRegistration.builder("nullResult", String.class)
                .operation(new OperationType<>("test.echo", "echo", String.class, String.class,
                        () -> (request, context) -> request))
                .body(context -> null).build());
        TaskRef<String> plainNull = register("plainNull", String.class, context -> null, true);
        builder.register(TaskRegistration.builder("reader", String.class).dependsOn(plainNull)
                .body(context -> context.resultOptional(plainNull).orElse("empty")).build());
        // The raw cast lets an Integer reach a task declared to return String, which the runner
        // refuses as a contract breach.
        @SuppressWarnings({"unchecked", "rawtypes"})
        TaskBody<String> wrongType = (TaskBody) context -> 42;
        register("wrongType", String.class, wrongType, true);
        register("last", String.class, context -> "last", true);
        JobDefinition definition = builder.freeze();

        JobOutcome failed = run(definition, input(root), "skipped", "first", "sneaky", "last");
        assertEquals(TaskStatus.SKIPPED, failed.task("skipped").orElseThrow().status());
        assertEquals("PREDICATE_FALSE", failed.task("skipped").orElseThrow().reason());
        assertEquals(new ResultSlot.Value("none"), failed.task("first").orElseThrow().slot());
        assertEquals(RunStatus.FAILED, failed.status());
        // Exit code 10 marks a failed run; tasks not reached after the failure get NOT_RUN with
        // reason FAIL_FAST.
        assertEquals(10, failed.exitCode());
        assertEquals(ResultAccessException.class.getName(), failed.primaryFailure().orElseThrow().type());
        assertEquals("FAIL_FAST", failed.task("last").orElseThrow().reason());
        assertEquals(TaskStatus.NOT_RUN, failed.task("last").orElseThrow().status());

        // finishJob ends the run as NO_DATA with exit code 0; its reason goes to the finishing
        // task, and later tasks get JOB_FINISHED.
        JobOutcome finished = run(definition, input(root), "finish", "last");
        assertEquals(RunStatus.NO_DATA, finished.status());
        assertEquals(0, finished.exitCode());
        assertEquals("NOTHING_TO_DO", finished.task("finish").orElseThrow().reason());
        assertEquals("JOB_FINISHED", finished.task("last").orElseThrow().reason());

        JobOutcome noValue = run(definition, input(root), "reader");
        assertEquals(RunStatus.SUCCEEDED, noValue.status());
        assertEquals(TaskStatus.SUCCEEDED, noValue.task("plainNull").orElseThrow().status());
        assertEquals(ResultSlot.NoValue.INSTANCE, noValue.task("plainNull").orElseThrow().slot());
        assertEquals(new ResultSlot.Value("empty"), noValue.task("reader").orElseThrow().slot());

        for (String id : List.of("nullResult", "wrongType")) {
            JobOutcome outcome = run(definition, input(root), id);
            assertEquals(TaskStatus.FAILED, outcome.task(id).orElseThrow().status());
            assertEquals(ProviderContractException.class.getName(), outcome.primaryFailure().orElseThrow().type());
        }
    }

    @Test
    void runTimeoutCancelsRunAndLeavesRestNotRun() {
        // A fake monotonic clock in nanoseconds; the body itself advances it past the run timeout.
        AtomicLong ticks = new AtomicLong();
        List<Object> seen = new ArrayList<>();
        register("slow", String.class, context -> {
            // Six seconds pass against the five-second run timeout set below.
            ticks.addAndGet(Duration.ofSeconds(6).toNanos());
            seen.add(context.cancellation().reason());
            seen.add(context.budget().remaining());
            return "late";
        }, true);
        register("next", String.class, context -> "next", true);

        JobOutcome outcome = run(builder.freeze(),
                input(root).monotonicClock(ticks::get).timeout(Duration.ofSeconds(5)), "slow", "next");

        assertEquals(RunStatus.CANCELLED, outcome.status());
        // Exit code 20 marks a cancelled run.
        assertEquals(20, outcome.exitCode());
        assertEquals(Optional.of(CancelReason.TIMEOUT), outcome.cancelReason());
        // Inside the body the token already reports TIMEOUT, and the remaining budget is clamped
        // at zero rather than going negative.
        assertEquals(List.of(Optional.of(CancelReason.TIMEOUT), Optional.of(Duration.ZERO)), seen);
        // The task is cancelled although it returned a value, and next never starts.
        assertEquals(TaskStatus.CANCELLED, outcome.task("slow").orElseThrow().status());
        assertEquals("CANCELLED_BEFORE_START", outcome.task("next").orElseThrow().reason());
    }

    @Test
    void taskTimeoutOutsideCancelAndInterruptCancelTheRun() throws Exception {
        AtomicLong ticks = new AtomicLong();
        builder.register(TaskRegistration.builder("timed", String.class).timeout(Duration.ofSeconds(1)).body(context -> {
            // Two seconds pass against the task's own one-second timeout.
            ticks.addAndGet(Duration.ofSeconds(2).toNanos());
            return context.budget().expired() ? "expired" : "in time";
        }).build());
        // Passed to the run through runControl below, so a thread outside the runner can request
        // the cancel.
        RunControl control = new RunControl(SystemMonotonicClock.INSTANCE, Optional.empty());
        register("watched", String.class, context -> {
            Thread outside = new Thread(() -> control.requestCancel(CancelReason.TIMEOUT));
            outside.start();
            // join ensures the request has been made before the token is checked.
            outside.join();
            context.cancellation().throwIfCancellationRequested();
            return "not cancelled";
        }, true);
        register("interrupted", String.class, context -> {
            // Setting the interrupt flag is enough; the body still returns normally.
            Thread.currentThread().interrupt();
            return "interrupted";
        }, true);
        JobDefinition definition = builder.freeze();

        JobOutcome timed = run(definition, input(root).monotonicClock(ticks::get), "timed");
        // A task timeout cancels the whole run with reason TIMEOUT, not just the task.
        assertEquals(Optional.of(CancelReason.TIMEOUT), timed.cancelReason());
        assertEquals(TaskStatus.CANCELLED, timed.task("timed").orElseThrow().status());

        JobOutcome watched = run(definition, input(root).runControl(control), "watched");
        assertEquals(RunStatus.CANCELLED, watched.status());
        assertEquals(TaskStatus.CANCELLED, watched.task("watched").orElseThrow().status());

        JobOutcome interrupted = run(definition, input(root), "interrupted");
        // The runner leaves the flag set on the test thread; Thread.interrupted both asserts and
        // clears it, so later tests do not start interrupted.
        assertTrue(Thread.interrupted());
        assertEquals(Optional.of(CancelReason.INTERRUPTED), interrupted.cancelReason());
        assertEquals(20, interrupted.exitCode());
    }

    @Test
    void cleanupsRunInReverseOrderWhateverTheOutcome() {
        List<String> calls = new ArrayList<>();
        register("fails", String.class, context -> {
            throw new IllegalStateException("kaputt");
        }, true);
        builder.cleanup("first", context -> calls.add("first " + root.relativize(context.workPath("f")).getParent()));
        builder.cleanup("second", context -> calls.add("second " + context.budget().remaining().isPresent()));

        JobOutcome outcome = run(builder.freeze(), input(root).keepWork(KeepWork.ALWAYS), "fails");

        assertEquals(RunStatus.FAILED, outcome.status());
        Path cleanupDirectory = Path.of("work", outcome.runId().toString(), "cleanup-000");
        // Cleanups run in reverse registration order despite the failed run. second sees a budget
        // with a deadline, and first's work directory is numbered by its registration index.
        assertEquals(List.of("second true", "first " + cleanupDirectory), calls);
    }

    @Test
    void failingCleanupFailsGoodRunAndResourcesCloseInReverseOrder() {
        List<String> closed = new ArrayList<>();
        register("resources", String.class, context -> {
            // Two resources are managed, and the second throws while closing.
            context.resources().manage(() -> closed.add("first"));
            context.resources().manage(() -> {
                closed.add("second");
                throw new IllegalStateException("close failed");
            });
            return "done";
        }, true);
        register("good", String.class, context -> "good", true);
        builder.cleanup("broken", context -> {
            throw new IllegalStateException("cleanup failed");
        });
        JobDefinition definition = builder.freeze();

        JobOutcome closeFailure = run(definition, input(root), "resources");
        // They are closed in reverse order, and the failing close of second does not stop first
        // from being closed.
        assertEquals(List.of("second", "first"), closed);
        assertEquals(TaskStatus.FAILED, closeFailure.task("resources").orElseThrow().status());
        // The close failure fails the task although the body returned done, and its message
        // becomes the task's failure.
        assertEquals("close failed", closeFailure.task("resources").orElseThrow().failure().orElseThrow().message());

        JobOutcome cleanupFailure = run(definition, input(root), "good");
        // A failing cleanup fails a run whose only task succeeded, and it becomes the run's
        // primary failure.
        assertEquals(RunStatus.FAILED, cleanupFailure.status());
        assertEquals(TaskStatus.SUCCEEDED, cleanupFailure.task("good").orElseThrow().status());
        assertEquals("cleanup failed", cleanupFailure.primaryFailure().orElseThrow().message());
    }

    @Test
    void workspacesArePrivateAndRetainedByKeepWork() {
        List<Path> written = new ArrayList<>();
        register("write", String.class, context -> {
            // The parent directory out must exist for writeString; otherwise the task would fail
            // and written would stay empty.
            written.add(Files.writeString(context.workPath("out/data.txt"), "x"));
            return "ok";
        }, true);
        register("fail", String.class, context -> {
            throw new IllegalStateException("kaputt");
        }, true);
        JobDefinition definition = builder.freeze();

        JobOutcome never = run(definition, input(root).keepWork(KeepWork.NEVER), "write");
        Path runRoot = root.resolve("work").resolve(never.runId().toString());
        // Task work directories are numbered from zero under work/<runId> in the input root.
        assertEquals(runRoot.resolve("task-000000/out/data.txt"), written.getFirst());
        assertFalse(never.workRetained());
        // NEVER deletes the run directory once the run ends.
        assertFalse(Files.exists(runRoot));

        JobOutcome always = run(definition, input(root).keepWork(KeepWork.ALWAYS), "write");
        assertTrue(always.workRetained());
        assertTrue(Files.exists(written.getLast()));
        // ON_FAILURE deletes the work directory after a successful run and keeps it after a failed
        // one.
        assertFalse(run(definition, input(root).keepWork(KeepWork.ON_FAILURE), "write").workRetained());
        JobOutcome failed = run(definition, input(root).keepWork(KeepWork.ON_FAILURE), "fail");
        assertTrue(failed.workRetained());
        assertTrue(Files.isDirectory(root.resolve("work").resolve(failed.runId().toString())));

        // A failing workspace preparation aborts the start: run throws RunStartException instead
        // of returning an outcome. The lambda parameter cannot be named runRoot, because a local
        // variable of that name is in scope.
        assertThrows(RunStartException.class, () -> run(definition, input(root).workspacePreparation(runRoot1 -> {
            throw new java.io.IOException("no space");
        }), "write"));
    }

    @Test
    void workPathRefusesEmptyAbsoluteAndEscapingPaths() {
        List<String> codes = new ArrayList<>();
        register("paths", String.class, context -> {
            // Three paths are tried: an empty one, an absolute one (the temp root) and one that
            // escapes through the .. segments. They yield INVALID_PATH once and WORK_PATH_ESCAPE
            // twice.
            for (String path : List.of("", root.toString(), "a/../../escape")) {
                codes.add(code(() -> context.workPath(path)));
            }
            return "ok";
        }, true);

        run(builder.freeze(), input(root), "paths");

        assertEquals(List.of("INVALID_PATH", "WORK_PATH_ESCAPE", "WORK_PATH_ESCAPE"), codes);
    }

    /**
     * Registers a task whose when condition is fixed to the given flag; false makes the task
     * SKIPPED.
     */
    private <R> TaskRef<R> register(String id, Class<R> type, TaskBody<R> body, boolean condition) {
        return builder.register(TaskRegistration.builder(id, type).when(context -> condition).body(body).build());
    }
}
