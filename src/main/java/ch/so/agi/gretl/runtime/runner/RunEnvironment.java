/*
 * Holds the shared per-run context: the run input, job definition, execution plan, workspace and
 * job root, plus mutable run state. Most accessors just forward to RunInput. Telemetry goes
 * through emit, which stamps each event with the run clock and passes it to the input's event
 * sink. Sink failures are swallowed there. openScope wraps sink scopes so that a failed open, a
 * failed close or a close from another thread is reported once as a degraded-logging warning
 * rather than thrown. Diagnostics are collected in a capped list, and an atomic counter hands out
 * invocation ids.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.Diagnostic;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.Progress;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Interner Laufkontext; keine Methode dieser Klasse ist Plugin-API. */
final class RunEnvironment {
    private final RunInput input;
    private final JobDefinition definition;
    private final ExecutionPlan plan;
    private final WorkspaceManager.Workspace workspace;
    private final Path jobRoot;
    /**
     * Kept in report order and limited to 1,000 entries by report.
     */
    private final List<Diagnostic> diagnostics = new ArrayList<>();
    /**
     * Starts at 0, so the first id from nextInvocationId is "i000001". Being atomic, concurrent
     * callers still get distinct ids.
     */
    private final AtomicInteger invocationCounter = new AtomicInteger();
    /**
     * Set the first time report drops a diagnostic, and never reset.
     */
    private boolean diagnosticsTruncated;
    /**
     * close only clears this flag; callers learn the state through isOpen.
     */
    private boolean open = true;
    /**
     * Guards scopeFailed so the degraded-logging warning is emitted at most once per run.
     */
    private boolean scopeDegraded;

    RunEnvironment(
            RunInput input,
            JobDefinition definition,
            ExecutionPlan plan,
            WorkspaceManager.Workspace workspace,
            Path jobRoot) {
        this.input = Objects.requireNonNull(input, "input");
        this.definition = Objects.requireNonNull(definition, "definition");
        this.plan = Objects.requireNonNull(plan, "plan");
        this.workspace = Objects.requireNonNull(workspace, "workspace");
        this.jobRoot = Objects.requireNonNull(jobRoot, "jobRoot");
    }

    RunInput input() { return input; }

    JobDefinition definition() { return definition; }

    ExecutionPlan plan() { return plan; }

    WorkspaceManager.Workspace workspace() {
        return Objects.requireNonNull(workspace, "run workspace unavailable");
    }

    UUID runId() { return input.runId(); }

    String jobName() { return input.jobName(); }

    Locale locale() { return input.locale(); }

    ResolvedParameters parameters() { return input.parameters(); }

    Map<String, Map<String, Object>> taskConfig() { return input.taskConfig(); }

    Path jobRoot() { return jobRoot; }

    Path startCwd() { return input.startCwd(); }

    RunControl control() { return input.runControl(); }

    SecretRegistry secretRegistry() { return input.secretRegistry(); }

    Clock clock() { return input.clock(); }

    MonotonicClock monotonicClock() { return input.monotonicClock(); }

    boolean isOpen() { return open; }

    void close() { open = false; }

    ExecutionIdentity identity(String taskId, String invocationId) {
        // Null task or invocation ids become empty Optionals, so identity(null, null) denotes the
        // run as a whole, as used by scopeFailed.
        return new ExecutionIdentity(runId(), jobName(), Optional.ofNullable(taskId),
                Optional.ofNullable(invocationId));
    }

    RunEventSink.Scope openScope(ExecutionIdentity identity, Optional<String> operationId) {
        try {
            // A null scope from the sink becomes a NullPointerException, which the catch below
            // treats like any other open failure.
            RunEventSink.Scope delegate = Objects.requireNonNull(
                    input.eventSink().openScope(identity, operationId));
            return new RunEventSink.Scope() {
                // close must come from this thread; from any other thread the delegate is left
                // open and only the failure is reported.
                private final Thread owner = Thread.currentThread();
                private boolean closed;

                @Override
                public void close() {
                    // Repeated closes are ignored, so the delegate is closed at most once.
                    if (closed) return;
                    if (Thread.currentThread() != owner) {
                        scopeFailed();
                        return;
                    }
                    // Marked before delegating, so a delegate that throws is not closed again on a
                    // second call.
                    closed = true;
                    try {
                        delegate.close();
                    } catch (RuntimeException failure) {
                        scopeFailed();
                    }
                }
            };
        } catch (RuntimeException failure) {
            scopeFailed();
            // Callers still get a closable scope, so try-with-resources code needs no special path
            // for a failed open.
            return RunEventSink.Scope.NO_OP;
        }
    }

    private void scopeFailed() {
        // Only the first scope failure per run is reported; later ones pass silently.
        if (scopeDegraded) return;
        scopeDegraded = true;
        emit("gretl.logging.degraded", LogLevel.WARN,
                identity(null, null), Optional.empty(), "logging", "", 0,
                "Logging-Scope konnte nicht sicher gebunden oder geschlossen werden.",
                Map.of("logging.scope", "failed"), Optional.empty());
    }

    String nextInvocationId() {
        // Zero-padded to six digits: the 42nd call yields "i000042", and beyond 999999 the number
        // just grows wider.
        return "i%06d".formatted(invocationCounter.incrementAndGet());
    }

    ContextLogger logger(ExecutionIdentity identity, Optional<String> operationId,
            Map<String, String> baseAttributes, BooleanSupplier closed) {
        return new ContextLogger(this, identity, operationId, baseAttributes, closed);
    }

    void report(Diagnostic diagnostic) {
        Objects.requireNonNull(diagnostic, "diagnostic");
        // Once 1,000 diagnostics are stored, further ones are dropped and only the flag records
        // that. For example, the 1,001st call adds nothing.
        if (diagnostics.size() >= 1_000) {
            diagnosticsTruncated = true;
            return;
        }
        diagnostics.add(diagnostic);
    }

    List<Diagnostic> diagnostics() {
        // A read-only view of the live list, so diagnostics reported later still appear through
        // it.
        return Collections.unmodifiableList(diagnostics);
    }

    boolean diagnosticsTruncated() { return diagnosticsTruncated; }

    void progress(ExecutionIdentity identity, Progress progress) {
        // Phase and outcome are null and the duration is zero. Map.of rejects null values, so
        // progress.phase() and progress.unit() must be non-null or this throws. The completed
        // count is sent as a decimal string.
        emit("gretl.operation.progress", LogLevel.INFO,
                identity, Optional.empty(), null, null, 0,
                Map.of("progress.phase", progress.phase(),
                        "progress.completed", Long.toString(progress.completed()),
                        "progress.unit", progress.unit()),
                Optional.empty());
    }

    void emit(String eventName, LogLevel level,
            ExecutionIdentity identity, Optional<String> operationId, String phase,
            String outcome, long durationMillis, Map<String, String> attributes,
            Optional<FailureInfo> failure) {
        // Same as the full overload, with an empty message.
        emit(eventName, level, identity, operationId, phase, outcome, durationMillis,
                "", attributes, failure);
    }

    void emit(String eventName, LogLevel level,
            ExecutionIdentity identity, Optional<String> operationId, String phase,
            String outcome, long durationMillis, String message,
            Map<String, String> attributes, Optional<FailureInfo> failure) {
        // runId and jobName come from identity rather than the input. RunEvent validation errors,
        // such as a blank eventName or a negative duration, arise here outside the try and reach
        // the caller.
        RunEvent event = new RunEvent(eventName, message, clock().instant(), level,
                Optional.of(identity.runId()), Optional.of(identity.jobName()),
                identity.taskId(), identity.invocationId(), operationId, phase, outcome,
                durationMillis, attributes, failure);
        try {
            // Only failures thrown by the sink itself are swallowed.
            input.eventSink().emit(event);
        } catch (RuntimeException ignored) {
            // Fehler des Telemetrieziels werden bewusst ignoriert.
        }
    }

    /**
     * Uses the same clock that timestamps emitted events.
     */
    Instant now() { return clock().instant(); }
}
