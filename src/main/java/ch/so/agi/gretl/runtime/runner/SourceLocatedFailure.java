package ch.so.agi.gretl.runtime.runner;

import java.util.Optional;

/**
 * A failure that knows where in a source file it originated.
 */
public interface SourceLocatedFailure {
    /** The failure's source location, if known. */
    Optional<SourceLocation> failureSource();
}
