/*
 * Yes-or-no check made against a task context, which may throw.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskContext;

@FunctionalInterface
public interface TaskCondition {
    boolean test(TaskContext context) throws Exception;
}
