/*
 * Immutable run-wide view of control requests: an optional cancellation reason, a finish flag with
 * an optional reason, and whether the budget expired.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.util.Objects;
import java.util.Optional;

/**
 * Run-weiter Stand der Steueranforderungen.
 */
public record ControlSnapshot(
        Optional<CancelReason> cancellationReason,
        boolean finishRequested,
        Optional<String> finishReason,
        boolean budgetExpired
) {
    /**
     * Prueft, dass die optionalen Gruende gesetzt sind.
     */
    public ControlSnapshot {
        Objects.requireNonNull(cancellationReason, "cancellationReason");
        Objects.requireNonNull(finishReason, "finishReason");
    }

    public static ControlSnapshot empty() {
        // Nothing requested: no cancellation, no finish and the budget not expired.
        return new ControlSnapshot(Optional.empty(), false, Optional.empty(), false);
    }
}
