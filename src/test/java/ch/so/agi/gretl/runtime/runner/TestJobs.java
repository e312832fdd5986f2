package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ContextAccessException;
import org.junit.jupiter.api.function.Executable;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

/** Kurzformen fuer Tests: einen Job planen und laufen lassen, den Code eines Fehlers lesen. */
final class TestJobs {
    private TestJobs() {
    }

    static RunInput.Builder input(Path directory) {
        return RunInput.builder().jobRoot(directory).startCwd(directory).workRoot(directory.resolve("work"));
    }

    static JobOutcome run(JobDefinition definition, RunInput.Builder input, String... targets) {
        ExecutionPlan plan = new ExecutionPlanner().plan(definition, List.of(targets));
        return new SequentialJobRunner().run(definition, plan, input.build());
    }

    static String code(Executable executable) {
        try {
            executable.execute();
        } catch (Throwable failure) {
            return switch (failure) {
                case DefinitionException e -> e.code();
                case ParameterException e -> e.code();
                case ContextAccessException e -> e.code();
                case ResultAccessException e -> e.code();
                case ProviderContractException e -> e.code();
                default -> failure.getClass().getName() + ": " + failure.getMessage();
            };
        }
        return fail("no failure");
    }
}
