/*
 * Immutable dependency edge between two definition ids, tagged DEPENDS_ON or AFTER.
 */
package ch.so.agi.gretl.runtime.runner;

import java.util.Objects;

/**
 * Abhängigkeitskante im Plan zwischen zwei Definitions-Ids.
 */
public record PlanEdge(String fromId, String toId, EdgeType type) {

    public enum EdgeType { DEPENDS_ON, AFTER }

    /**
     * Both ids must be non-blank and the type present; self-edges are not checked here.
     */
    public PlanEdge {
        text(fromId, "fromId");
        text(toId, "toId");
        Objects.requireNonNull(type, "type");
    }

    private static void text(String value, String property) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(property + " must not be blank");
        }
    }
}
