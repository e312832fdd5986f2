/*
 * Planning error with a stable code; handlers for DefinitionException also catch it.
 */
package ch.so.agi.gretl.runtime.runner;

import java.io.Serial;

/** Planungsfehler mit stabilem Code. */
public final class PlanException extends DefinitionException {
    @Serial private static final long serialVersionUID = 1L;

    public PlanException(String code, String message) {
        super(code, message);
    }
}
