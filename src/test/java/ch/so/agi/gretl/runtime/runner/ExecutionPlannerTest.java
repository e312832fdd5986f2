/*
 * Checks how the planner picks and orders tasks from a frozen job definition. Requested targets
 * pull in their dependsOn closure, while after edges only order tasks that are already selected.
 * With no targets, the definition's default targets are used instead. Error cases are compared by
 * their stable codes.
 */
package ch.so.agi.gretl.runtime.runner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static ch.so.agi.gretl.runtime.runner.TestJobs.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ExecutionPlannerTest {
    @TempDir
    Path root;

    private final ExecutionPlanner planner = new ExecutionPlanner();

    @Test
    void plansTargetsClosedOverDependsOnInDeterministicOrder() {
        var builder = new JobDefinitionBuilder(root);
        task(builder, "report", List.of("load"), List.of("audit"));
        task(builder, "audit", List.of(), List.of());
        task(builder, "load", List.of("extract"), List.of());
        task(builder, "extract", List.of(), List.of());
        task(builder, "unrelated", List.of(), List.of());
        builder.defaults("report", "audit");
        JobDefinition definition = builder.freeze();

        // Only report is requested: load and extract join through dependsOn, while audit stays out
        // because report merely runs after it when both are selected.
        ExecutionPlan requested = planner.plan(definition, List.of("report"));
        assertEquals(List.of("extract", "load", "report"), List.copyOf(requested.selectedIds()));
        // Data predecessors are transitive: extract reaches report only through load, yet it is
        // listed too.
        assertEquals(java.util.Set.of("load", "extract"), requested.dataPredecessors("report"));

        // An empty target list falls back to the defaults report and audit, so audit is now
        // selected and placed before report by its after edge.
        ExecutionPlan defaults = planner.plan(definition, List.of());
        assertEquals(List.of("report", "audit"), defaults.requestedTargets());
        assertEquals(List.of("audit", "extract", "load", "report"), List.copyOf(defaults.selectedIds()));
    }

    @Test
    void refusesCyclesAndBadTargets() {
        var cyclic = new JobDefinitionBuilder(root);
        task(cyclic, "a", List.of("b"), List.of());
        task(cyclic, "b", List.of("a"), List.of());
        cyclic.defaults("a");
        // A dependsOn cycle is refused even when it is reached through the default target a, since
        // a pulls b in.
        assertEquals("DEPENDENCY_CYCLE", code(() -> planner.plan(cyclic.freeze(), List.of())));

        var ordered = new JobDefinitionBuilder(root);
        task(ordered, "a", List.of(), List.of("b"));
        task(ordered, "b", List.of(), List.of("a"));
        JobDefinition definition = ordered.freeze();
        // An after cycle only fails once both tasks are selected; planned alone, a is fine.
        assertEquals("PLAN_CYCLE", code(() -> planner.plan(definition, List.of("a", "b"))));
        assertEquals(List.of("a"), List.copyOf(planner.plan(definition, List.of("a")).selectedIds()));
        assertEquals("UNKNOWN_TARGET", code(() -> planner.plan(definition, List.of("zzz"))));
        // No targets are passed and no defaults are declared.
        assertEquals("MISSING_TARGET", code(() -> planner.plan(definition, List.of())));
        assertEquals("INVALID_TARGET", code(() -> planner.plan(definition, List.of(" "))));
    }

    private static void task(JobDefinitionBuilder builder, String id, List<String> dependsOn, List<String> after) {
        builder.register(TaskRegistration.builder(id, String.class)
                .dependsOn(dependsOn.toArray(String[]::new)).after(after.toArray(String[]::new))
                .body(context -> id).build());
    }
}
