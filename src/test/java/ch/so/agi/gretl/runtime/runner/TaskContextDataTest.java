/*
 * Checks how a task's context exposes run data: parameters, task configuration, file and
 * working-directory paths, secrets, sensitive values, diagnostics and progress. Each test runs one
 * task through runTask, whose body records what it observes into the seen list. After the run, the
 * test checks the outcome, the recorded values and, where used, the secret registry and emitted
 * events. Failures inside the body are caught with code(), so each run is still expected to
 * succeed.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.Diagnostic;
import ch.so.agi.gretl.runtime.api.Progress;
import ch.so.agi.gretl.runtime.api.SecretValue;
import ch.so.agi.gretl.runtime.api.TaskContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import static ch.so.agi.gretl.runtime.runner.TestJobs.code;
import static ch.so.agi.gretl.runtime.runner.TestJobs.input;
import static ch.so.agi.gretl.runtime.runner.TestJobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskContextDataTest {
    @TempDir
    Path root;

    /**
     * JUnit creates a new test instance per method by default, so this list starts empty in every
     * test and its indexes follow the order of the add calls in the body.
     */
    private final List<Object> seen = new ArrayList<>();

    @Test
    void taskReadsParametersConfigPathsSecretsAndReportsDiagnostics() {
        SecretRegistry registry = new SecretRegistry();
        List<String> resolved = new ArrayList<>();
        // Mutable on purpose: the port is changed to 1 after the run, yet the config read during
        // the run is still expected to show 5432.
        Map<String, Object> nested = new LinkedHashMap<>(Map.of("port", 5432));
        Map<String, Object> database = new LinkedHashMap<>(Map.of("host", "db", "options", nested));
        List<RunEvent> events = new ArrayList<>();
        RunInput.Builder input = input(root)
                .startCwd(root.resolve("cwd"))
                .parameters(new ResolvedParameters(Map.of("count", 3L), Map.of(), List.of(), Set.of("count")))
                .taskConfig(Map.of("db", database))
                .secretResolver(alias -> {
                    resolved.add(alias);
                    return "pw-" + alias;
                })
                .secretRegistry(registry)
                .eventSink(events::add);

        JobOutcome outcome = runTask(input, context -> {
            seen.add(context.parameter("count", Long.class));
            seen.add(context.config("db"));
            // file resolves against the job root (data/in.csv becomes root/data/in.csv), while
            // path resolves against startCwd (out.csv becomes root/cwd/out.csv).
            seen.add(context.file("data/in.csv"));
            seen.add(context.path("out.csv"));
            SecretValue secret = context.secret("db");
            seen.add(List.copyOf(resolved));
            seen.add(secret.reveal());
            // Expected to be false: a secret's toString must not expose the revealed value.
            seen.add(secret.toString().contains("pw-db"));
            // The registry is expected to list the revealed "pw-db" first and then "token-1", in
            // that order.
            context.sensitive("token-1");
            context.report(new Diagnostic("ROWS_SKIPPED", "2 Zeilen uebersprungen"));
            context.progress(new Progress("load", 2, "rows"));
        });
        nested.put("port", 1);

        assertEquals(RunStatus.SUCCEEDED, outcome.status());
        assertEquals(3L, seen.get(0));
        assertEquals(Map.of("host", "db", "options", Map.of("port", 5432)), seen.get(1));
        assertEquals(root.resolve("data/in.csv"), seen.get(2));
        assertEquals(root.resolve("cwd/out.csv"), seen.get(3));
        assertEquals(List.of(), seen.get(4));
        assertEquals("pw-db", seen.get(5));
        assertEquals(false, seen.get(6));
        assertEquals(List.of("pw-db", "token-1"), registry.values());
        assertEquals(List.of(new Diagnostic("ROWS_SKIPPED", "2 Zeilen uebersprungen")), outcome.diagnostics());
        // The completed count is expected as the string "2" in the event attributes.
        assertTrue(events.stream().anyMatch(event -> event.eventName().equals("gretl.operation.progress")
                && event.attributes().get("progress.completed").equals("2")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void contextRefusesUnknownOrMistypedDataAndKeepsConfigUnmodifiable() {
        RunInput.Builder input = input(root)
                .parameters(new ResolvedParameters(Map.of("name", "x"), Map.of(), List.of(), Set.of("name")))
                .taskConfig(Map.of("db", Map.of("hosts", List.of("a"))))
                .secretResolver(alias -> null);

        JobOutcome outcome = runTask(input, context -> {
            seen.add(code(() -> context.parameter("other")));
            seen.add(code(() -> context.parameter("name", Integer.class)));
            seen.add(code(() -> context.config("missing")));
            seen.add(code(() -> context.secret("db").reveal()));
            Map<String, Object> config = context.config("db");
            assertThrows(UnsupportedOperationException.class, () -> config.put("x", 1));
            // Both the config map and the lists nested in it are expected to reject changes.
            assertThrows(UnsupportedOperationException.class, () -> ((List<Object>) config.get("hosts")).add("b"));
        });

        assertEquals(RunStatus.SUCCEEDED, outcome.status());
        assertEquals(List.of("UNKNOWN_PARAMETER", "PARAMETER_TYPE_MISMATCH", "UNKNOWN_CONFIG_ALIAS",
                "SECRET_NOT_FOUND"), seen);
    }

    @Test
    void diagnosticsStopAtOneThousand() {
        JobOutcome outcome = runTask(input(root), context -> {
            // Indexes 0 to 1000 give 1001 reports; only the first 1000 are kept, so D1000 is
            // dropped.
            for (int index = 0; index < 1_001; index++) {
                context.report(new Diagnostic("D" + index, "Befund"));
            }
        });

        assertEquals(1_000, outcome.diagnostics().size());
        assertFalse(outcome.diagnostics().contains(new Diagnostic("D1000", "Befund")));
    }

    /**
     * Wraps the body as a task with a Void result and returns null, freezes the definition, then
     * runs the task by the name "task".
     */
    private JobOutcome runTask(RunInput.Builder input, Consumer<TaskContext> body) {
        var builder = new JobDefinitionBuilder(root);
        builder.register(TaskRegistration.builder("task", Void.class).body(context -> {
            body.accept(context);
            return null;
        }).build());
        return run(builder.freeze(), input, "task");
    }
}
