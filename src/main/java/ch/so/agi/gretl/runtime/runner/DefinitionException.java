/*
 * Exception for a faulty job, plan or operation definition, carrying a non-blank code that callers
 * can print or check, as CsvTotals does.
 */
package ch.so.agi.gretl.runtime.runner;

import java.io.Serial;

/** Fehler in einer Job-, Plan- oder Operationsdefinition, mit stabilem Code. */
public class DefinitionException extends RuntimeException {
    @Serial private static final long serialVersionUID = 1L;
    private final String code;

    public DefinitionException(String code, String message) {
        // Delegates to the full constructor with a null cause.
        this(code, message, null);
    }

    public DefinitionException(String code, String message, Throwable cause) {
        super(message, cause);
        // A null or blank code fails with IllegalArgumentException only after super has run.
        if (code == null || code.isBlank()) {
            throw new IllegalArgumentException("code must not be blank");
        }
        this.code = code;
    }

    public String code() {
        return code;
    }
}
