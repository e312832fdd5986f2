/*
 * Policy that maps a run's final RunStatus to whether work is retained.
 */
package ch.so.agi.gretl.runtime.runner;

public enum KeepWork {
    NEVER,
    ON_FAILURE,
    ALWAYS;

    public boolean retain(RunStatus status) {
        return switch (this) {
            case NEVER -> false;
            // Keeps work only for FAILED and CANCELLED runs.
            case ON_FAILURE -> status == RunStatus.FAILED
                    || status == RunStatus.CANCELLED;
            case ALWAYS -> true;
        };
    }
}
