/*
 * Immutable cleanup entry holding a name, its registration index, the body to run and a source
 * location; the compact constructor rejects blank names, negative indices and a null body.
 */
package ch.so.agi.gretl.runtime.runner;

import java.util.Objects;

/**
 * Cleanup-Definition mit Registrierungsindex.
 */
public record CleanupDefinition(
        String name,
        int registrationIndex,
        CleanupBody body,
        SourceLocation source
) {
    /**
     * Prueft Name, Registrierungsindex und Body; eine fehlende Quelle wird unbekannt.
     */
    public CleanupDefinition {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        // Index zero is accepted; only negative values are rejected.
        if (registrationIndex < 0) {
            throw new IllegalArgumentException("registrationIndex must not be negative");
        }
        Objects.requireNonNull(body, "body");
        source = source == null ? SourceLocation.unknown() : source;
    }
}
