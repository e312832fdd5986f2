/*
 * Holds the state of one task in a run: its definition, index, directory and budget, a close stack
 * created fresh for each frame, the outcomes of invocations made for it, and failures noted before
 * cancellation. The context is attached through a setter after construction because the context's
 * constructor itself takes the frame, so context() returns null until that setter runs.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class TaskFrame {

    private final TaskDefinition<?> definition;
    private final int taskIndex;
    private final Path taskDirectory;
    private final CloseStack closeStack;
    private final TimeBudget budget;
    private final List<InvocationOutcome> invocations = new ArrayList<>();
    /**
     * Keyed by object identity, not equals, so a later lookup only matches the exact exception
     * instance that was recorded.
     */
    private final Set<Throwable> failuresBeforeCancellation =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private TaskContextImpl context;

    TaskFrame(
            TaskDefinition<?> definition,
            int taskIndex,
            Path taskDirectory,
            TimeBudget budget
    ) {
        this.definition = definition;
        this.taskIndex = taskIndex;
        this.taskDirectory = taskDirectory;
        this.budget = budget;
        this.closeStack = new CloseStack();
    }

    TaskDefinition<?> definition() {
        return definition;
    }

    int taskIndex() {
        return taskIndex;
    }

    Path taskDirectory() {
        return taskDirectory;
    }

    CloseStack closeStack() {
        return closeStack;
    }

    TimeBudget budget() {
        return budget;
    }

    void context(TaskContextImpl context) {
        this.context = context;
    }

    TaskContextImpl context() {
        return context;
    }

    void addInvocation(InvocationOutcome outcome) {
        invocations.add(outcome);
    }

    List<InvocationOutcome> invocations() {
        // Returns an unmodifiable snapshot; List.copyOf throws NullPointerException if a null
        // outcome was ever added.
        return List.copyOf(invocations);
    }

    void recordFailure(Throwable failure) {
        failuresBeforeCancellation.add(failure);
    }

    boolean failureBeforeCancellation(Throwable failure) {
        return failuresBeforeCancellation.contains(failure);
    }
}
