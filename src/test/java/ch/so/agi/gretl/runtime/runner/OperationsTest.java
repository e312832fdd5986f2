/*
 * Tests operations: how the registry loads and checks them, how tasks call them, and how provider
 * contract breaches fail a task. Each operation call runs as its own invocation with a run-wide
 * id. Each invocation also gets its own work directory below the calling task's directory.
 * Registry faults surface as codes from the registry methods, while breaches during a call surface
 * as ProviderContractException inside the task.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import static ch.so.agi.gretl.runtime.runner.TestJobs.code;
import static ch.so.agi.gretl.runtime.runner.TestJobs.input;
import static ch.so.agi.gretl.runtime.runner.TestJobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class OperationsTest {
    @TempDir
    Path root;

    /** Wird ueber META-INF/services gefunden. */
    public static final class UpperProvider implements OperationProvider {
        /**
         * Static, so the handler lambdas can report each invocation's work path back to the test;
         * it is cleared before the run that fills it.
         */
        static final List<Path> WORK_PATHS = Collections.synchronizedList(new ArrayList<>());

        @Override
        public Collection<OperationType<?, ?>> operations() {
            // One operation with id test.upper and symbol upper; the handler records its work path
            // and upper-cases the request with the root locale, so the result does not depend on
            // the machine locale.
            return List.of(new OperationType<String, String>("test.upper", "upper", String.class, String.class,
                    () -> (request, context) -> {
                        WORK_PATHS.add(context.workPath("out.txt"));
                        return request.toUpperCase(Locale.ROOT);
                    }));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void tasksRunLoadedOperationsInOwnInvocations() {
        OperationRegistry registry = OperationRegistry.load(getClass().getClassLoader());
        // The registry hands back a wildcard type, hence the unchecked cast; lookup by symbol and
        // lookup by id yield the same instance.
        var upper = (OperationType<String, String>) registry.requireSymbol("upper");
        assertSame(upper, registry.requireId("test.upper"));
        var builder = new JobDefinitionBuilder(root);
        // Two invocations run in one task: call sends a, and invoke builds its request b itself;
        // each is upper-cased, giving AB.
        builder.register(TaskRegistration.builder("call", String.class).body(context -> context.call(upper, "a")
                + ((OperationCaller) context).invoke(upper, (operationContext, taskContext) -> "b")).build());
        // This task declares its operation and lets OperationTaskBody prepare the request c, a
        // third invocation that yields C.
        builder.register(TaskRegistration.builder("body", String.class).operation(upper)
                .body(new OperationTaskBody<>(upper, frame -> "c")).build());
        UpperProvider.WORK_PATHS.clear();

        JobOutcome outcome = run(builder.freeze(), input(root).keepWork(KeepWork.ALWAYS), "call", "body");

        assertEquals(new ResultSlot.Value("AB"), outcome.task("call").orElseThrow().slot());
        assertEquals(new ResultSlot.Value("C"), outcome.task("body").orElseThrow().slot());
        // Invocation ids count across the whole run: i000001 and i000002 belong to task call,
        // i000003 to task body.
        assertEquals(List.of("i000001", "i000002", "i000003"),
                outcome.invocations().stream().map(InvocationOutcome::invocationId).toList());
        assertEquals(List.of(InvocationStatus.SUCCEEDED), outcome.invocations().stream()
                .map(InvocationOutcome::status).distinct().toList());
        Path runRoot = root.resolve("work").resolve(outcome.runId().toString());
        // Task directories are numbered from zero (call 0, body 1), and each invocation directory
        // nests below its task's directory.
        assertEquals(List.of(runRoot.resolve("task-000000/i000001/out.txt"), runRoot.resolve("task-000000/i000002/out.txt"),
                runRoot.resolve("task-000001/i000003/out.txt")), UpperProvider.WORK_PATHS);
    }

    @Test
    void registryRefusesDuplicatesDefectsAndUnknownOperations() {
        OperationType<String, String> echo = type("echo", "e", () -> (request, context) -> request);
        OperationType<String, String> sameSymbol = type("echo2", "e", () -> (request, context) -> request);
        // Three defective providers: one throws, one returns null instead of a list, and one
        // returns a list holding null, which List.of would not allow.
        OperationProvider broken = () -> {
            throw new IllegalStateException("kaputt");
        };
        OperationProvider nullList = () -> null;
        OperationProvider nullEntry = () -> Collections.singletonList(null);

        // Registering the same type twice clashes on id; echo2 shares only the symbol e with echo.
        assertEquals("DUPLICATE_OPERATION_ID", code(() -> registry(echo, echo)));
        assertEquals("DUPLICATE_OPERATION_SYMBOL", code(() -> registry(echo, sameSymbol)));
        for (OperationProvider defective : List.of(broken, nullList, nullEntry)) {
            assertEquals("OPERATION_PROVIDER_DEFECT", code(() -> OperationRegistry.fromProviders(List.of(defective))));
        }
        assertEquals("UNKNOWN_OPERATION", code(() -> registry(echo).requireId("other")));
        assertEquals("UNKNOWN_OPERATION", code(() -> registry(echo).requireSymbol("other")));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void contractBreachesFailTheTaskWithTheirCodes() {
        OperationHandler<String, String> echo = (request, context) -> request;
        // Each case breaks one rule: a null request, a request of the wrong type, a factory that
        // throws, a factory returning null, a null result, and a result of the wrong type. The raw
        // casts let Integer values through the generics.
        assertEquals("NULL_OPERATION_REQUEST", breach(type("a", "a", () -> echo), frame -> null));
        assertEquals("REQUEST_TYPE_MISMATCH", breach(type("b", "b", () -> echo), (RequestPreparation) frame -> 1));
        assertEquals("HANDLER_FACTORY_FAILED", breach(type("c", "c", () -> {
            throw new IllegalStateException("no handler");
        }), frame -> "x"));
        assertEquals("NULL_OPERATION_HANDLER", breach(type("d", "d", () -> null), frame -> "x"));
        assertEquals("NULL_OPERATION_RESULT", breach(type("e", "e", () -> (request, context) -> null), frame -> "x"));
        assertEquals("OPERATION_RESULT_TYPE_MISMATCH",
                breach(type("f", "f", () -> (OperationHandler) (request, context) -> 1), frame -> "x"));
    }

    private String breach(OperationType<String, String> type, RequestPreparation<String> preparation) {
        // Collects the codes of breaches the body sees; joined, a second or a missing code would
        // show up in the returned string.
        List<String> codes = new ArrayList<>();
        var builder = new JobDefinitionBuilder(root);
        builder.register(TaskRegistration.builder("task", String.class).body(context -> {
            try {
                return new OperationTaskBody<>(type, preparation).execute(context);
            } catch (ProviderContractException breach) {
                codes.add(breach.code());
                // Rethrown, so the runner records the failure on both the task and its invocation.
                throw breach;
            }
        }).build());
        JobOutcome outcome = run(builder.freeze(), input(root), "task");
        assertEquals(TaskStatus.FAILED, outcome.task("task").orElseThrow().status());
        // Even when the request cannot be prepared, an invocation is recorded and marked failed.
        assertEquals(InvocationStatus.FAILED, outcome.invocations().getFirst().status());
        return String.join(",", codes);
    }

    private static OperationType<String, String> type(String id, String symbol,
                                                      Supplier<OperationHandler<String, String>> factory) {
        return new OperationType<>(id, symbol, String.class, String.class, factory);
    }

    /**
     * Wraps all operations in one lambda provider, so the duplicate checks run within a single
     * provider's list.
     */
    private static OperationRegistry registry(OperationType<?, ?>... operations) {
        return OperationRegistry.fromProviders(List.of(() -> List.of(operations)));
    }
}
