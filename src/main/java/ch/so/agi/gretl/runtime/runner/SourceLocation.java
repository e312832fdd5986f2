/*
 * Immutable source position: the constructor requires a non-blank file name and a non-negative
 * line and column, and throws IllegalArgumentException otherwise.
 */
package ch.so.agi.gretl.runtime.runner;

public record SourceLocation(String file, int line, int column) {
    public SourceLocation {
        if (file == null || file.isBlank()) throw new IllegalArgumentException("file must not be blank");
        if (line < 0 || column < 0) throw new IllegalArgumentException("line/column must not be negative");
    }

    /**
     * Placeholder position with zero line and column, used when nothing better is known.
     */
    public static SourceLocation unknown() {
        return new SourceLocation("<unknown>", 0, 0);
    }
}
