/*
 * Unchecked parameter error carrying a stable code and the name of the parameter concerned; being
 * an IllegalArgumentException, it is also caught by handlers for that type.
 */
package ch.so.agi.gretl.runtime.runner;

import java.io.Serial;

/** Fehler in einer Parameterdeklaration oder einem Parameterwert, mit stabilem Code. */
public final class ParameterException extends IllegalArgumentException {

    @Serial private static final long serialVersionUID = 1L;

    private final String code;
    private final String parameterName;

    public ParameterException(String code, String parameterName, String message) {
        super(message);
        // Both values must be non-blank; otherwise a plain IllegalArgumentException is thrown in
        // place of this exception.
        this.code = text(code, "code");
        this.parameterName = text(parameterName, "parameterName");
    }

    public String code() {
        return code;
    }

    public String parameterName() {
        return parameterName;
    }

    private static String text(String value, String property) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(property + " must not be blank");
        }
        return value;
    }
}
