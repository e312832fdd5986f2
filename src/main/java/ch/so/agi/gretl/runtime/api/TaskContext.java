package ch.so.agi.gretl.runtime.api;

import java.util.Optional;

/** Context eines Tasks: Ergebnisse der Vorgaenger, Operationen und Jobabschluss. */
public interface TaskContext extends ContextView {
    <R> R result(TaskRef<R> task);

    <R> Optional<R> resultOptional(TaskRef<R> task);

    <C, R> R call(OperationType<C, R> type, C validatedRequest) throws Exception;

    void finishJob(String reason);
}
