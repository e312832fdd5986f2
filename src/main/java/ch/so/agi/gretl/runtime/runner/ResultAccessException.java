/*
 * Result access error with a stable code; as an IllegalStateException it stays unchecked.
 */
package ch.so.agi.gretl.runtime.runner;

import java.io.Serial;

/** Fehler beim Zugriff auf ein Aufgabenergebnis, mit stabilem Code. */
public final class ResultAccessException extends IllegalStateException {
    @Serial private static final long serialVersionUID = 1L;
    private final String code;

    public ResultAccessException(String code, String message) {
        super(message);
        // A null or blank code throws IllegalArgumentException instead.
        if (code == null || code.isBlank()) {
            throw new IllegalArgumentException("code must not be blank");
        }
        this.code = code;
    }

    public String code() {
        return code;
    }
}
