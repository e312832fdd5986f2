/*
 * Holds the AutoCloseable resources of a runtime scope and closes them in reverse registration
 * order. manage accepts each instance once, and only while the stack is open; closeAll marks the
 * stack closed first, so later closeAll calls return an empty list and later manage calls throw.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ResourceScope;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Ressourcen eines Runtime-Scopes.
 */
public final class CloseStack implements ResourceScope {
    private final List<AutoCloseable> resources = new ArrayList<>();
    /**
     * Identity-based, so equal but distinct instances can both be registered, while the same
     * instance twice is rejected.
     */
    private final Set<AutoCloseable> identities =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean closed;

    /**
     * Registriert eine Ressource unter ihrer Objektidentitaet.
     */
    @Override
    public <T extends AutoCloseable> T manage(T resource) {
        Objects.requireNonNull(resource, "resource");
        if (closed) {
            throw new IllegalStateException("resource scope is already closed");
        }
        if (!identities.add(resource)) {
            throw new IllegalArgumentException("resource identity already registered");
        }
        resources.add(resource);
        return resource;
    }

    /**
     * Schliesst die Ressourcen genau einmal in umgekehrter Reihenfolge und sammelt
     * die dabei aufgetretenen Ausnahmen.
     */
    public List<Throwable> closeAll() {
        return closeAll(() -> {});
    }

    List<Throwable> closeAll(Runnable observeControl) {
        return closeAll(observeControl, failure -> failure);
    }

    List<Throwable> closeAll(Runnable observeControl, UnaryOperator<Throwable> observeFailure) {
        if (closed) {
            return List.of();
        }
        // Set before any close runs, so a re-entrant closeAll from inside a resource's close
        // returns an empty list instead of closing again.
        closed = true;
        List<Throwable> failures = new ArrayList<>();
        observe(observeControl, failures);
        // Reverse order: with A, B, C registered, C closes first and A last.
        for (int index = resources.size() - 1; index >= 0; index--) {
            try {
                resources.get(index).close();
            } catch (Throwable failure) {
                // Any throwable that FailureArbiter.rethrowFatal lets return is passed through
                // observeFailure and collected, and closing continues with the next resource.
                FailureArbiter.rethrowFatal(failure);
                failures.add(observeFailure.apply(failure));
            }
            observe(observeControl, failures);
        }
        resources.clear();
        identities.clear();
        return List.copyOf(failures);
    }

    private static void observe(Runnable observer, List<Throwable> failures) {
        try {
            observer.run();
        } catch (TaskCancelledException cancellation) {
            // Only the first cancellation is kept, so an observer that throws at every step adds
            // one entry, not one per resource.
            if (failures.stream().noneMatch(TaskCancelledException.class::isInstance)) {
                failures.add(cancellation);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public int size() {
        return resources.size();
    }
}
