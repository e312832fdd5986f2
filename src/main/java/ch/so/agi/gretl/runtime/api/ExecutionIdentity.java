/*
 * Identifies the run, job, task and invocation that a context belongs to.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Run, Job, Task und Aufruf, zu denen ein Context gehoert. */
public record ExecutionIdentity(
        UUID runId,
        String jobName,
        Optional<String> taskId,
        Optional<String> invocationId
) {
    /**
     * All four components must be non-null; a missing task or invocation is Optional.empty(),
     * never null.
     */
    public ExecutionIdentity {
        Objects.requireNonNull(runId, "runId");
        Objects.requireNonNull(jobName, "jobName");
        Objects.requireNonNull(taskId, "taskId");
        Objects.requireNonNull(invocationId, "invocationId");
    }
}
