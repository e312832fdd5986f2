package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.TaskLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static ch.so.agi.gretl.runtime.runner.TestJobs.input;
import static ch.so.agi.gretl.runtime.runner.TestJobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelemetryTest {
    @TempDir
    Path root;

    private final JobDefinitionBuilder builder = new JobDefinitionBuilder(Path.of(""));

    @Test
    void eachStepEmitsEventsAndLateLogsAreMarked() {
        List<TaskLogger> loggers = new ArrayList<>();
        builder.register(TaskRegistration.builder("first", String.class).body(context -> {
            context.log().log(LogLevel.INFO, "first.work", "arbeite", Map.of("rows", "3"), null);
            loggers.add(context.log());
            return "ok";
        }).build());
        builder.register(TaskRegistration.builder("second", String.class).dependsOn("first").when(context -> {
            loggers.getFirst().log(LogLevel.WARN, "first.late", "zu spaet", Map.of(), null);
            return false;
        }).body(context -> "never").build());
        builder.register(TaskRegistration.builder("third", String.class).dependsOn("second").body(context -> {
            throw new IllegalStateException("kaputt");
        }).build());
        builder.register(TaskRegistration.builder("fourth", String.class).dependsOn("third").body(context -> "x").build());
        builder.cleanup("tidy", context -> { });
        List<RunEvent> events = new ArrayList<>();

        run(builder.freeze(), input(root).eventSink(events::add), "fourth");

        assertEquals(List.of("gretl.run.started", "gretl.task.started first", "first.work first",
                "gretl.task.finished first", "gretl.task.started second", "gretl.late_log first",
                "gretl.task.skipped second", "gretl.task.started third", "gretl.task.failed third",
                "gretl.task.not_run fourth", "gretl.cleanup.started", "gretl.cleanup.finished",
                "gretl.run.finished"), events.stream()
                .map(event -> (event.eventName() + " " + event.taskId().orElse("")).trim()).toList());
        RunEvent late = events.get(5);
        assertEquals("first.late", late.attributes().get("original.event_name"));
        assertEquals("3", events.get(2).attributes().get("rows"));
        assertEquals("FAILED", events.getLast().outcome());
    }

    @Test
    void failingSinkNeverBreaksRunAndFailuresAreBoundedAndMappedToSources() {
        builder.register(TaskRegistration.builder("fails", String.class).body(context -> {
            throw new IllegalStateException("x".repeat(5_000));
        }).build());
        builder.sourceFiles(Map.of("TelemetryTest.java", Path.of("/jobs/build.gretl")));
        RunEventSink failing = new RunEventSink() {
            @Override
            public void emit(RunEvent event) {
                throw new IllegalStateException("sink down");
            }

            @Override
            public Scope openScope(ch.so.agi.gretl.runtime.api.ExecutionIdentity identity,
                                   java.util.Optional<String> operationId) {
                throw new IllegalStateException("no scope");
            }
        };

        JobOutcome outcome = run(builder.freeze(), input(root).eventSink(failing), "fails");

        assertEquals(RunStatus.FAILED, outcome.status());
        FailureInfo failure = outcome.primaryFailure().orElseThrow();
        assertTrue(failure.message().length() < 2_100 && failure.message().endsWith("[truncated]"));
        assertEquals(Path.of("/jobs/build.gretl").toString(), failure.source().orElseThrow().file());
    }
}
