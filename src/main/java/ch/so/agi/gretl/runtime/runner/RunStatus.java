/*
 * Final outcomes of a run, each mapped to a process exit code.
 */
package ch.so.agi.gretl.runtime.runner;

public enum RunStatus {
    SUCCEEDED,
    NO_DATA,
    FAILED,
    CANCELLED;

    public int exitCode() {
        return switch (this) {
            // A run that found no data still counts as success and exits with 0.
            case SUCCEEDED, NO_DATA -> 0;
            case FAILED -> 10;
            case CANCELLED -> 20;
        };
    }
}
