/*
 * Unchecked exception whose message puts a fixed workspace-preparation failure code before the
 * cause's message.
 */
package ch.so.agi.gretl.runtime.runner;

public final class RunStartException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RunStartException(Throwable cause) {
        super("RUN_WORKSPACE_PREPARATION_FAILED: " + cause.getMessage(), cause);
    }
}
