/*
 * Progress report with a phase, a completed amount and a unit; phase and unit must be non-null.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.Objects;

/** Fortschrittsmeldung einer laufenden Arbeit. */
public record Progress(String phase, long completed, String unit) {
    public Progress {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(unit, "unit");
    }
}
