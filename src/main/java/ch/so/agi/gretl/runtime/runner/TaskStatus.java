package ch.so.agi.gretl.runtime.runner;

/**
 * Monitoring/reporting state of one registered task.
 */
public enum TaskStatus {
    /** Not yet started. */
    PENDING,
    /** Currently executing. */
    RUNNING,
    /** Succeeded. */
    SUCCEEDED,
    /** Skipped; carries no value. */
    SKIPPED,
    /** Failed after entering execution. */
    FAILED,
    /** Cancelled; requires a cancel reason. */
    CANCELLED,
    /** Never executed. */
    NOT_RUN
}
