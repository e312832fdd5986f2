package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;

/**
 * Typed or named reference from the fluent registration DSL.
 *
 * @param name task ID
 * @param ref immutable task reference
 */
public record TaskLink(String name, TaskRef<?> ref) {

    public TaskLink {
        boolean hasName = name != null && !name.isBlank();
        boolean hasRef = ref != null;
        if (hasName == hasRef) {
            throw new IllegalArgumentException(
                    "exactly one of name or ref must be set");
        }
    }

    /**
     * Creates a deferred by-ID reference.
     * @param name task ID
     * @return link
     */
    public static TaskLink named(String name) {
        return new TaskLink(name, null);
    }

    /**
     * Creates a type-correlated reference.
     * @param ref task reference
     * @return link
     */
    public static TaskLink of(TaskRef<?> ref) {
        return new TaskLink(null, ref);
    }

    /**
     * Returns whether this is an unresolved named link.
     * @return {@code true} for a named link
     */
    public boolean isNamed() {
        return name != null;
    }
}
