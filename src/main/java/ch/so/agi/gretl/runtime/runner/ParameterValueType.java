/*
 * Lists the accepted parameter types and maps their textual names to them.
 */
package ch.so.agi.gretl.runtime.runner;

import java.util.Locale;

/** Zulässige Parametertypen. */
public enum ParameterValueType {
    TEXT,
    BOOLEAN,
    INTEGER,
    PATH;

    public static ParameterValueType parse(String value) {
        // A missing or blank type means TEXT.
        if (value == null || value.isBlank()) {
            return TEXT;
        }
        // Case is ignored but surrounding spaces are not: "Path" gives PATH, while " path" throws.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "text" -> TEXT;
            case "boolean" -> BOOLEAN;
            case "integer" -> INTEGER;
            case "path" -> PATH;
            default -> throw new ParameterException("UNKNOWN_PARAMETER_TYPE", value,
                    "Unbekannter Parametertyp: " + value);
        };
    }
}
