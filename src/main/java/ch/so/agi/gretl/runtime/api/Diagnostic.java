package ch.so.agi.gretl.runtime.api;

import java.util.Objects;

/** Befund, den eine Arbeit in das Run-Ergebnis meldet. */
public record Diagnostic(String code, String message) {
    public Diagnostic {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(message, "message");
    }
}
