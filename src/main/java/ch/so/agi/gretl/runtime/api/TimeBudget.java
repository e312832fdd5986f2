package ch.so.agi.gretl.runtime.api;

import java.time.Duration;
import java.util.Optional;

/** Verbleibende Zeit eines Scopes; leer ohne Frist. */
public interface TimeBudget {
    Optional<Duration> remaining();

    boolean expired();
}
