/*
 * Exercises the builder that collects tasks, parameters, default targets, cleanups and source
 * files and turns them into a JobDefinition on freeze. The first test reads every collected part
 * back from the definition. The second test checks which mistakes are refused right away at
 * registration and which only at freeze, each by its stable code. It also checks that the builder
 * accepts nothing more once it is frozen.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static ch.so.agi.gretl.runtime.runner.TestJobs.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobDefinitionBuilderTest {
    @TempDir
    Path root;

    @Test
    void freezesRegisteredTasksParametersTargetsAndCleanups() {
        var builder = new JobDefinitionBuilder(root);
        TaskRef<String> read = builder.register(TaskRegistration.builder("read", String.class)
                .description("Daten lesen").body(context -> "x").build());
        // count names check in after although check is registered only later; links by id are
        // resolved at freeze, so forward references are allowed.
        TaskRef<Integer> count = builder.register(TaskRegistration.builder("count", Integer.class)
                .dependsOn(read).after("check").when(context -> true).timeout(Duration.ofSeconds(5))
                .body(context -> 1).build());
        builder.register(TaskRegistration.builder("check", Void.class).dependsOn("read").body(context -> null).build());
        builder.registerParameter(ParameterDefinition.text("input", "Eingabedatei"));
        builder.defaults("check");
        // Defaults given by id and by ref share one list in call order, hence check before count
        // below.
        builder.defaultsRef(count);
        builder.cleanup("tidy", context -> { });
        builder.sourceFiles(Map.of("job.gretl", root.resolve("job.gretl")));

        JobDefinition definition = builder.freeze();

        // Task ids keep registration order, not run order: check comes last although count runs
        // after it.
        assertEquals(List.of("read", "count", "check"), List.copyOf(definition.taskIds()));
        TaskDefinition<?> countTask = definition.task(count).orElseThrow();
        assertEquals(List.of("read"), countTask.dependsOn().stream().map(TaskRef::id).toList());
        assertEquals(List.of("check"), countTask.after().stream().map(TaskRef::id).toList());
        assertEquals(Duration.ofSeconds(5), countTask.timeout());
        assertEquals("Daten lesen", definition.task("read").orElseThrow().description());
        assertEquals(List.of("check", "count"), definition.defaultTargets());
        assertEquals("input", definition.parameters().getFirst().name());
        assertEquals("tidy", definition.cleanups().getFirst().name());
        assertEquals(root.resolve("job.gretl"), definition.sourceFiles().get("job.gretl"));
        assertTrue(definition.containsRef(read));
    }

    @Test
    void definitionErrorsCarryStableCodes() {
        var builder = new JobDefinitionBuilder(root);
        TaskRef<String> a = builder.register(TaskRegistration.builder("a", String.class).body(context -> "a").build());
        // This task has the same id a as the local task, but it was registered with another
        // builder, so its ref counts as foreign.
        TaskRef<String> foreign = new JobDefinitionBuilder(root)
                .register(TaskRegistration.builder("a", String.class).body(context -> "b").build());

        assertEquals("DUPLICATE_TASK_ID", code(() ->
                builder.register(TaskRegistration.builder("a", String.class).body(context -> "c").build())));
        assertEquals("INVALID_DEFAULT_TARGET", code(() -> builder.defaults(" ")));
        builder.defaults("a");
        // a is already a default by id, so adding it again by ref is a duplicate.
        assertEquals("DUPLICATE_DEFAULT_TARGET", code(() -> builder.defaultsRef(a)));
        assertEquals("FOREIGN_TASK_REFERENCE", code(() -> builder.defaultsRef(foreign)));
        builder.registerParameter(ParameterDefinition.text("p", "Parameter"));
        assertEquals("DUPLICATE_PARAMETER", code(() -> builder.registerParameter(ParameterDefinition.text("p", "x"))));
        // A blank name fails in the factory itself, before any builder sees it.
        assertEquals("INVALID_PARAMETER_DECLARATION", code(() -> ParameterDefinition.text(" ", "x")));
        builder.cleanup("c", context -> { });
        assertEquals("DUPLICATE_CLEANUP_NAME", code(() -> builder.cleanup("c", context -> { })));

        // The following link errors show up only at freeze, not at register.
        assertEquals("UNKNOWN_TASK_REFERENCE", freezeWith(TaskRegistration.builder("b", String.class).dependsOn("zzz")));
        assertEquals("FOREIGN_TASK_REFERENCE", freezeWith(TaskRegistration.builder("b", String.class).after(foreign)));
        assertEquals("DUPLICATE_TASK_LINK", freezeWith(TaskRegistration.builder("b", String.class).dependsOn("a", "a")));
        var unknownDefault = new JobDefinitionBuilder(root);
        // An unknown default id is accepted here and refused only at freeze.
        unknownDefault.defaults("missing");
        assertEquals("UNKNOWN_DEFAULT_TARGET", code(unknownDefault::freeze));

        // This freeze succeeds; afterwards both a registration and a second freeze fail.
        builder.freeze();
        assertEquals("DYNAMIC_TASK_REGISTRATION_UNSUPPORTED", code(() ->
                builder.register(TaskRegistration.builder("late", String.class).body(context -> "x").build())));
        assertEquals("DEFINITION_ALREADY_FROZEN", code(builder::freeze));
    }

    /**
     * Builds a fresh definition that holds task a, so links to a resolve, adds the given task, and
     * returns the code that its freeze fails with.
     */
    private String freezeWith(TaskRegistration.Builder<String> task) {
        var builder = new JobDefinitionBuilder(root);
        builder.register(TaskRegistration.builder("a", String.class).body(context -> "a").build());
        builder.register(task.body(context -> "b").build());
        return code(builder::freeze);
    }
}
