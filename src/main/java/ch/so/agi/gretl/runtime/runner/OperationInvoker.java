/*
 * Runs one operation call inside a running task. It assigns an invocation id and a directory under
 * the task directory, opens an event scope, and emits a start event. It then prepares the request,
 * obtains a handler from the type's factory, executes it, and checks both the request and the
 * result against the classes the type declares. Every way the work can end is wrapped as a
 * FailureArbiter.WorkCompletion: a value, a finish signal, an interrupt, a cancellation or any
 * other throwable. That completion is resolved, together with the run control snapshot and cleanup
 * failures, into one status. The outcome is added to the parent frame and reported as an event,
 * and then the result is returned or a throwable is rethrown.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Operationstyp-generische Ausführung innerhalb eines laufenden Task.
 */
public final class OperationInvoker {

    /**
     * Supplies the locale, ids, clocks, workspace, run control and event emission for every call
     * made through this invoker.
     */
    private final RunEnvironment environment;

    OperationInvoker(RunEnvironment environment) {
        this.environment = Objects.requireNonNull(environment, "environment");
    }

    /**
     * Formats a localized message in the run's locale; used for the texts of
     * ProviderContractException.
     */
    private String msg(String key, Object... arguments) {
        return Messages.format(environment.locale(), key, arguments);
    }

    <C, R> R invoke(OperationType<C, R> type, RequestPreparation<C> preparation, TaskFrame parent)
            throws Exception {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(preparation, "preparation");
        Objects.requireNonNull(parent, "parent");
        // Runs before any id is drawn or scope opened, so if it throws, this invocation leaves no
        // event or outcome behind.
        parent.context().checkExecution();
        String invocationId = environment.nextInvocationId();
        // The invocation directory is the fresh invocation id resolved under the parent's task
        // directory, so each call gets its own subdirectory.
        Path directory = parent.taskDirectory().resolve(invocationId);
        CloseStack closeStack = new CloseStack();
        ExecutionIdentity identity = environment.identity(parent.definition().id(), invocationId);
        // The scope stays open until after the end event and any rethrow, so both events of this
        // call carry this identity.
        try (RunEventSink.Scope scope = environment.openScope(identity, Optional.of(type.id()))) {
            OperationContextImpl context = new OperationContextImpl(environment, identity,
                    directory, closeStack, parent.budget(), type.id());
            Instant startedAt = environment.now();
            // Monotonic ticks are taken beside the wall-clock instant; the frame receives matching
            // end ticks for the outcome's duration.
            long startTicks = environment.monotonicClock().ticks();
            InvocationFrame frame = new InvocationFrame(invocationId, parent, type, directory,
                    closeStack, context, startedAt, startTicks);
            environment.emit("gretl.operation.started", LogLevel.INFO, identity,
                    Optional.of(type.id()), "configuration", null, 0L,
                    Map.of("operation.symbol", type.symbol()), Optional.empty());
            // Stays null unless the handler returns, and is only returned when no throwable
            // remains after resolution.
            R produced = null;
            FailureArbiter.WorkCompletion work;
            Throwable thrown = null;
            try {
                // Called inside the try so that a failure here is classified and cleaned up like
                // any other work failure.
                environment.workspace().invocationDirectory(parent.taskIndex(), invocationId);
                context.checkExecution();
                C request = preparation.prepare(frame);
                context.checkExecution();
                if (request == null) {
                    throw new ProviderContractException("NULL_OPERATION_REQUEST",
                            msg("runner.nullOperationRequest", type.id()));
                }
                // Generic type C is erased at runtime, so the declared request class is checked
                // explicitly with isInstance.
                if (!type.requestType().isInstance(request)) {
                    throw new ProviderContractException("REQUEST_TYPE_MISMATCH",
                            msg("runner.requestTypeMismatch", type.id(),
                                    type.requestType().getName(), request.getClass().getName()));
                }
                final OperationHandler<C, R> handler;
                try {
                    // A cancellation from the factory passes through unchanged to be classified as
                    // a cancel below; any other runtime exception becomes HANDLER_FACTORY_FAILED
                    // with the original kept as cause.
                    handler = type.handlerFactory().get();
                } catch (TaskCancelledException cancellation) {
                    throw cancellation;
                } catch (RuntimeException failure) {
                    throw new ProviderContractException("HANDLER_FACTORY_FAILED",
                            msg("runner.handlerFactoryFailed", type.id()), failure);
                }
                if (handler == null) {
                    throw new ProviderContractException("NULL_OPERATION_HANDLER",
                            msg("runner.nullOperationHandler", type.id()));
                }
                context.checkExecution();
                // The end event reports frame.phase(), so a failure before this line is reported
                // under the earlier phase.
                frame.phase("execution");
                produced = handler.execute(request, context);
                context.checkExecution();
                // A null result is accepted only when the declared result type is Void.class; for
                // example, an operation typed with Void may return null, while one typed with
                // String fails with NULL_OPERATION_RESULT.
                if (produced == null && type.resultType() != Void.class) {
                    throw new ProviderContractException("NULL_OPERATION_RESULT",
                            msg("runner.nullOperationResult", type.id(),
                                    type.resultType().getName()));
                }
                if (produced != null && !type.resultType().isInstance(produced)) {
                    throw new ProviderContractException("OPERATION_RESULT_TYPE_MISMATCH",
                            msg("runner.operationResultMismatch", type.id(),
                                    produced.getClass().getName(), type.resultType().getName()));
                }
                work = new FailureArbiter.WorkCompletion.Value(produced);
            } catch (FinishSignal finished) {
                // The signal stays in thrown, so unless resolution yields FAILED or CANCELLED it
                // is rethrown to the caller after the outcome is recorded.
                thrown = finished;
                work = new FailureArbiter.WorkCompletion.Finished(finished.reason());
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag, reports the cancel to run control, and turns the
                // interrupt into a cancellation that keeps the original as suppressed.
                Thread.currentThread().interrupt();
                environment.control().observeCancel(CancelReason.INTERRUPTED);
                TaskCancelledException cancellation =
                        new TaskCancelledException(CancelReason.INTERRUPTED);
                cancellation.addSuppressed(interrupted);
                thrown = cancellation;
                work = new FailureArbiter.WorkCompletion.Cancelled(cancellation);
            } catch (TaskCancelledException cancellation) {
                environment.control().observeCancel(cancellation.reason());
                thrown = cancellation;
                // The exception is handed to the arbiter only if it carries a cause or suppressed
                // throwables; a bare cancellation passes null.
                work = new FailureArbiter.WorkCompletion.Cancelled(
                        cancellation.getCause() != null || cancellation.getSuppressed().length > 0
                                ? cancellation : null);
            } catch (Throwable failure) {
                // If this call rethrows, the code below, including resource closing and the end
                // event, does not run.
                FailureArbiter.rethrowFatal(failure);
                thrown = failure;
                // A failure thrown after run control has already observed a cancel is classified
                // as Cancelled, with the failure kept.
                work = environment.control().cancellationObserved()
                        ? new FailureArbiter.WorkCompletion.Cancelled(failure)
                        : new FailureArbiter.WorkCompletion.Failure(failure);
            }
            // The phase only advances to cleanup when the work threw nothing, so a thrown run
            // keeps the phase where it stopped.
            if (thrown == null) {
                frame.phase("cleanup");
            }
            // Resources are closed on every path that reaches here, and close failures are
            // collected as a list instead of thrown.
            List<Throwable> cleanupFailures = frame.closeResources();
            // The control snapshot is taken after resources are closed, so a cancel observed
            // during cleanup still counts.
            TaskCompletion completion = new FailureArbiter().resolve(work,
                    environment.control().snapshot(), cleanupFailures);
            // Any completion status other than FAILED or CANCELLED counts as SUCCEEDED.
            InvocationStatus status = switch (completion.status()) {
                case FAILED -> InvocationStatus.FAILED;
                case CANCELLED -> InvocationStatus.CANCELLED;
                default -> InvocationStatus.SUCCEEDED;
            };
            var primaryFailure = completion.primaryFailure();
            context.markClosed(completion.cancelReason());
            if (status == InvocationStatus.FAILED) {
                // Rethrows the work's own error when there was one; otherwise the first cleanup
                // failure is thrown, for example when the handler returned a value but closing a
                // resource threw.
                thrown = work instanceof FailureArbiter.WorkCompletion.Failure failure
                        ? failure.error() : cleanupFailures.getFirst();
            } else if (status == InvocationStatus.CANCELLED) {
                // A fresh cancellation carries the resolved reason, and the earlier throwable is
                // kept as suppressed.
                TaskCancelledException cancellation = new TaskCancelledException(
                        completion.cancelReason().orElseThrow());
                if (thrown != null && thrown != cancellation) {
                    cancellation.addSuppressed(thrown);
                }
                thrown = cancellation;
            }
            // End times are taken after cleanup, so the duration includes closing resources.
            Instant finishedAt = environment.now();
            long endTicks = environment.monotonicClock().ticks();
            InvocationOutcome outcome = frame.outcome(status, primaryFailure, completion.secondaryFailures(),
                    completion.cancelReason(), finishedAt, endTicks);
            // The outcome is added to the parent before the event and before any rethrow, so the
            // parent records every invocation that gets this far.
            parent.addInvocation(outcome);
            // A success is logged at INFO as finished; a failure or cancel is logged at DEBUG as
            // failed, with the cancel reason added to the attributes.
            environment.emit(status == InvocationStatus.SUCCEEDED ? "gretl.operation.finished"
                            : "gretl.operation.failed",
                    status == InvocationStatus.SUCCEEDED ? LogLevel.INFO : LogLevel.DEBUG,
                    identity, Optional.of(type.id()), frame.phase(), status.name(),
                    outcome.durationMillis(),
                    SequentialJobRunner.terminalAttributes(outcome.cancelReason(),
                            Map.of("operation.symbol", type.symbol())),
                    Optional.ofNullable(primaryFailure));
            if (thrown != null) {
                // Only failures are recorded on the parent; cancellations and finish signals are
                // rethrown without that record.
                if (status == InvocationStatus.FAILED) {
                    parent.recordFailure(thrown);
                }
                throwUnchecked(thrown);
            }
            return produced;
        }
    }

    /**
     * Rethrows checked exceptions and errors unchanged, which the throws Exception clause allows,
     * and wraps any other Throwable in a RuntimeException.
     */
    private static void throwUnchecked(Throwable failure) throws Exception {
        if (failure instanceof Exception checked) {
            throw checked;
        }
        if (failure instanceof Error serious) {
            throw serious;
        }
        throw new RuntimeException(failure);
    }
}
