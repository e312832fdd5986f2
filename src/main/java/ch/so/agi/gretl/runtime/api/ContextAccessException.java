/*
 * Exception for a disallowed context access that carries a non-blank code beside its message.
 */
package ch.so.agi.gretl.runtime.api;

import java.io.Serial;

/** Unzulaessiger Zugriff auf einen Context, mit stabilem Code. */
public final class ContextAccessException extends IllegalStateException {
    @Serial private static final long serialVersionUID = 1L;
    private final String code;

    public ContextAccessException(String code, String message) {
        super(message);
        // A null or blank code fails with IllegalArgumentException instead of building the
        // exception.
        if (code == null || code.isBlank()) {
            throw new IllegalArgumentException("code must not be blank");
        }
        this.code = code;
    }

    public String code() {
        return code;
    }
}
