/*
 * Receives each run event through emit, and can bind context around work through openScope, whose
 * Scope is ended by close. The NO_OP constants discard events and scopes.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;

import java.util.Optional;

/** Telemetrieziel des Runs. */
@FunctionalInterface
public interface RunEventSink {
    void emit(RunEvent event);

    /** Bindet den Ereigniskontext; standardmässig ohne Wirkung. */
    default Scope openScope(ExecutionIdentity identity, Optional<String> operationId) {
        return Scope.NO_OP;
    }

    @FunctionalInterface
    interface Scope extends AutoCloseable {
        Scope NO_OP = () -> {};

        /**
         * Redeclared without a checked exception, so try-with-resources over a Scope needs no
         * catch.
         */
        @Override void close();
    }

    RunEventSink NO_OP = event -> {};
}
