package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CleanupContext;

/**
 * Interne ausfuehrbare Form einer Cleanup-Definition.
 */
@FunctionalInterface
public interface CleanupBody {
    /**
     * Fuehrt den Cleanup-Callback aus.
     */
    void execute(CleanupContext context) throws Exception;
}
