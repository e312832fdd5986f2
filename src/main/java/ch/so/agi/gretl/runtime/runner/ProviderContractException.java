/*
 * Unchecked error for broken handler, provider or execution contracts, identified by a non-blank
 * stable code and optionally carrying the causing exception.
 */
package ch.so.agi.gretl.runtime.runner;

import java.io.Serial;

/** Handler-, Provider- oder Ausführungskontraktfehler der Orchestrationsgrenze. */
public final class ProviderContractException extends RuntimeException {

    @Serial private static final long serialVersionUID = 1L;

    private final String code;

    public ProviderContractException(String code, String message) {
        super(message);
        // The code is checked only after super runs, as the super call must come first; a blank
        // code throws IllegalArgumentException instead.
        if (code == null || code.isBlank()) {
            throw new IllegalArgumentException("code must not be blank");
        }
        this.code = code;
    }

    public ProviderContractException(String code, String message, Throwable cause) {
        super(message, cause);
        if (code == null || code.isBlank()) {
            throw new IllegalArgumentException("code must not be blank");
        }
        this.code = code;
    }

    public String code() {
        return code;
    }
}
