/*
 * Task work that turns a task context into a result of type R and may throw.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskContext;

@FunctionalInterface
public interface TaskBody<R> {
    R execute(TaskContext context) throws Exception;
}
