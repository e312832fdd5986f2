/*
 * Declares one parameter and validates it on construction. The name must match the allowed
 * pattern, the type must be non-null, and the description must not be blank. A default may not be
 * combined with required and must fit the type. An invalid declaration raises ParameterException
 * with code INVALID_PARAMETER_DECLARATION.
 */
package ch.so.agi.gretl.runtime.runner;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Deklariertes Parameter mit Name, Typ, Pflichtangabe und optionalem Default.
 */
public record ParameterDefinition(
        String name,
        ParameterValueType type,
        String description,
        boolean required,
        Optional<Object> defaultValue) {

    public ParameterDefinition {
        // Two name forms are accepted: a letter followed by letters, digits, underscore, dot or
        // dash, such as "db.url"; or one or more colon-prefixed segments without dots, such as
        // ":stage:name". A null or blank name is reported as "?".
        if (name == null || !(name.matches("[A-Za-z][A-Za-z0-9_.-]*")
                || name.matches(":(?:[A-Za-z][A-Za-z0-9_-]*)(?::[A-Za-z][A-Za-z0-9_-]*)*"))) {
            throw new ParameterException("INVALID_PARAMETER_DECLARATION",
                    name == null || name.isBlank() ? "?" : name, "Invalid parameter name: " + name);
        }
        Objects.requireNonNull(type, "type");
        if (description == null || description.isBlank()) {
            throw new ParameterException("INVALID_PARAMETER_DECLARATION", name,
                    "Parameter " + name + " requires a description");
        }
        Objects.requireNonNull(defaultValue, "defaultValue");
        // A required parameter cannot have a default, while an optional one may have none.
        if (required && defaultValue.isPresent()) {
            throw new ParameterException("INVALID_PARAMETER_DECLARATION", name,
                    "Parameter " + name + " must not combine required and defaultValue");
        }
        defaultValue.ifPresent(value -> validateDefault(name, type, value));
    }

    /** Fabrikmethode für ein optionales Textparameter ohne Standardwert. */
    public static ParameterDefinition text(String name, String description) {
        return new ParameterDefinition(name, ParameterValueType.TEXT, description, false,
                Optional.empty());
    }

    /**
     * BOOLEAN accepts only exactly "true" or "false" as text, so "TRUE" is rejected. INTEGER
     * accepts Byte, Short, Integer or Long, or signed digits such as "-42" without any range
     * check. PATH accepts text or a Path.
     */
    private static void validateDefault(String name, ParameterValueType type, Object value) {
        boolean valid = switch (type) {
            case TEXT -> value instanceof CharSequence;
            case BOOLEAN -> value instanceof Boolean
                    || value instanceof CharSequence text
                    && ("true".equals(text.toString()) || "false".equals(text.toString()));
            case INTEGER -> value instanceof Byte || value instanceof Short
                    || value instanceof Integer || value instanceof Long
                    || value instanceof CharSequence text
                    && text.toString().matches("[+-]?[0-9]+");
            case PATH -> value instanceof CharSequence || value instanceof Path;
        };
        if (!valid) {
            throw new ParameterException("INVALID_PARAMETER_DECLARATION", name,
                    "Default value does not match type " + type + ": " + value);
        }
    }
}
