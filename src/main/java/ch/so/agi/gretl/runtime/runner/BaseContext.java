/*
 * Base class for runtime contexts that controls access to parameters, config, paths, secrets,
 * diagnostics and progress through a state that moves from ACTIVE to CLOSING to CLOSED, combined
 * with the environment's open flag. Data access is allowed until CLOSED, but new work (work paths,
 * managed resources) needs ACTIVE plus a passing execution check. Shutdown runs closeResources,
 * which sets CLOSING and closes the stack, and then markClosed, which freezes budget and cancel
 * reason in a snapshot. After that, budget() and cancellation() report the frozen snapshot.
 * Subclasses adjust the cancellation, execution and close-failure hooks.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.ContextAccessException;
import ch.so.agi.gretl.runtime.api.ContextView;
import ch.so.agi.gretl.runtime.api.Diagnostic;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.Progress;
import ch.so.agi.gretl.runtime.api.ResourceScope;
import ch.so.agi.gretl.runtime.api.SecretValue;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.runtime.api.TaskLogger;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Gemeinsame Lifecycle-, Pfad- und Datenzugriffslogik aller Runtime-Contexte.
 */
abstract class BaseContext implements ContextView {
    private final RunEnvironment environment;
    private final ExecutionIdentity identity;
    /**
     * Stored absolute and normalized, so the startsWith containment check in workPath compares
     * normalized paths.
     */
    private final Path workBase;
    private final CloseStack closeStack;
    private final TimeBudget budget;
    /**
     * Null until markClosed. Once set, budget() and cancellation() read these frozen values
     * instead of the live budget and control. Volatile makes the write visible to threads holding
     * an earlier token or budget.
     */
    private volatile ScopeSnapshot snapshot;

    /**
     * Delegates to the live budget while the scope is open, then returns the values captured in
     * markClosed.
     */
    private final TimeBudget scopedBudget = new TimeBudget() {
        @Override
        public Optional<Duration> remaining() {
            return snapshot == null ? budget.remaining() : snapshot.remaining();
        }

        @Override
        public boolean expired() {
            return snapshot == null ? budget.expired() : snapshot.expired();
        }
    };
    /**
     * Caches one deferred SecretValue per alias, so repeated secret(alias) calls return the same
     * instance.
     */
    private final Map<String, SecretValue> secrets = new HashMap<>();
    private final TaskLogger logger;
    private ContextState state = ContextState.ACTIVE;

    /**
     * Baut eine gemeinsame Scope-Basis.
     */
    BaseContext(
            RunEnvironment environment,
            ExecutionIdentity identity,
            Path workBase,
            CloseStack closeStack,
            TimeBudget budget,
            Optional<String> operationId,
            Map<String, String> baseAttributes
    ) {
        this.environment = Objects.requireNonNull(environment, "environment");
        this.identity = Objects.requireNonNull(identity, "identity");
        this.workBase = Objects.requireNonNull(workBase, "workBase").toAbsolutePath().normalize();
        this.closeStack = Objects.requireNonNull(closeStack, "closeStack");
        this.budget = Objects.requireNonNull(budget, "budget");
        // The supplier reads state at each call, so the logger treats itself as closed once state
        // is CLOSED or the environment is no longer open.
        this.logger = environment.logger(
                identity,
                operationId,
                baseAttributes,
                () -> state == ContextState.CLOSED || !environment.isOpen()
        );
    }

    RunEnvironment environment() {
        return environment;
    }

    @Override
    public ExecutionIdentity identity() {
        return identity;
    }

    /**
     * The name must be non-blank and listed in declaredNames. Both failures use code
     * UNKNOWN_PARAMETER. A declared parameter may still yield whatever parameters().get returns,
     * including null.
     */
    @Override
    public Object parameter(String name) {
        checkDataAccess();
        if (name == null || name.isBlank()) {
            throw new ContextAccessException(
                    "UNKNOWN_PARAMETER",
                    Messages.get(environment.locale(), "runner.parameterNameEmpty")
            );
        }
        if (!environment.parameters().declaredNames().contains(name)) {
            throw new ContextAccessException(
                    "UNKNOWN_PARAMETER",
                    Messages.format(environment.locale(), "runner.unknownParameter", name)
            );
        }
        return environment.parameters().get(name);
    }

    /**
     * Null passes without a type check. Otherwise the value must be an instance of type; for
     * example, an Integer value requested as String raises PARAMETER_TYPE_MISMATCH.
     */
    @Override
    public <T> T parameter(String name, Class<T> type) {
        Objects.requireNonNull(type, "type");
        Object value = parameter(name);
        if (value == null) {
            return null;
        }
        if (!type.isInstance(value)) {
            throw new ContextAccessException(
                    "PARAMETER_TYPE_MISMATCH",
                    Messages.format(environment.locale(), "runner.parameterType", name, type.getName())
            );
        }
        return type.cast(value);
    }

    @Override
    public Map<String, Object> config(String alias) {
        checkDataAccess();
        if (alias == null || alias.isBlank()) {
            throw new ContextAccessException(
                    "UNKNOWN_CONFIG_ALIAS",
                    Messages.get(environment.locale(), "runner.configAliasEmpty")
            );
        }
        // A null lookup is the only signal for an unknown alias. The stored map is returned as it
        // is.
        Map<String, Object> config = environment.taskConfig().get(alias);
        if (config == null) {
            throw new ContextAccessException(
                    "UNKNOWN_CONFIG_ALIAS",
                    Messages.format(environment.locale(), "runner.unknownConfigAlias", alias)
            );
        }
        return config;
    }

    /**
     * Relative text resolves against jobRoot, while absolute text is only normalized. The result
     * is not confined to the base; for example, "../x" with jobRoot /job gives /x.
     */
    @Override
    public Path file(String path) {
        checkDataAccess();
        return resolve(environment.jobRoot(), path);
    }

    /**
     * Same as file, but relative text resolves against the starting working directory.
     */
    @Override
    public Path path(String path) {
        checkDataAccess();
        return resolve(environment.startCwd(), path);
    }

    /**
     * Requires ACTIVE and a passing execution check. It rejects blank, unparsable and absolute
     * text, and any text that normalizes outside workBase, and it calls prepareWorkPath before
     * returning.
     */
    @Override
    public Path workPath(String relativePath) throws IOException {
        checkWork();
        if (relativePath == null || relativePath.isBlank()) {
            throw new ContextAccessException(
                    "INVALID_PATH",
                    Messages.get(environment.locale(), "runner.workPathEmpty")
            );
        }
        Path relative;
        try {
            relative = Path.of(relativePath);
        } catch (InvalidPathException exception) {
            throw new ContextAccessException(
                    "INVALID_PATH",
                    Messages.format(environment.locale(), "runner.workPathInvalid", relativePath)
            );
        }
        if (relative.isAbsolute()) {
            throw new ContextAccessException(
                    "WORK_PATH_ESCAPE",
                    Messages.format(environment.locale(), "runner.workPathRelative", relativePath)
            );
        }
        // With workBase /w, "a/../b" becomes /w/b and is accepted, while "a/../../b" becomes /b,
        // fails startsWith and raises WORK_PATH_ESCAPE.
        Path path = workBase.resolve(relative).normalize();
        if (!path.startsWith(workBase)) {
            throw new ContextAccessException(
                    "WORK_PATH_ESCAPE",
                    Messages.format(environment.locale(), "runner.workPathEscape", relativePath)
            );
        }
        environment.workspace().prepareWorkPath(workBase, path);
        return path;
    }

    /**
     * Liefert die fuer Log und Diagnostik massgebende Laufzeitsprache.
     */
    public Locale locale() {
        return environment.locale();
    }

    @Override
    public TaskLogger log() {
        return logger;
    }

    /**
     * Allowed while CLOSING, because only checkDataAccess is applied.
     */
    @Override
    public void report(Diagnostic diagnostic) {
        checkDataAccess();
        environment.report(diagnostic);
    }

    /**
     * A blank alias raises IllegalArgumentException rather than ContextAccessException.
     */
    @Override
    public SecretValue secret(String alias) {
        checkDataAccess();
        if (alias == null || alias.isBlank()) {
            throw new IllegalArgumentException("secret alias must not be blank");
        }
        // Resolution runs in the deferred supplier when the value is read, not here. That is why
        // the closed check is repeated inside it: a handle obtained earlier fails if read after
        // the scope ends.
        return secrets.computeIfAbsent(alias, key -> SecretValue.deferred(() -> {
            if (state == ContextState.CLOSED || !environment.isOpen()) {
                throw new ContextAccessException("CONTEXT_CLOSED", "Secret " + key + " kann nach dem Scopeende nicht mehr gelesen werden");
            }
            String value = environment.input().secretResolver().resolve(key);
            if (value == null) {
                throw new ContextAccessException("SECRET_NOT_FOUND", "Secret " + key + " wurde nicht aufgeloest");
            }
            // The resolved text is registered with the secret registry before it is returned.
            environment.secretRegistry().register(value);
            return value;
        }));
    }

    @Override
    public String sensitive(String value) {
        checkDataAccess();
        // Registers the non-null value and returns whatever the registry's register call yields.
        return environment.secretRegistry().register(Objects.requireNonNull(value, "value"));
    }

    @Override
    public CancellationToken cancellation() {
        // A new token is built on each call. Its reason comes from the frozen snapshot after
        // markClosed and from the live control or budget before that.
        return new CancellationToken() {
            @Override
            public boolean isCancellationRequested() {
                return reason().isPresent();
            }

            @Override
            public Optional<CancelReason> reason() {
                if (snapshot != null) {
                    return snapshot.cancelReason();
                }
                return currentCancellationReason();
            }

            @Override
            public void throwIfCancellationRequested() {
                // The closed check comes first, so a closed context raises CONTEXT_CLOSED instead
                // of a cancellation.
                checkDataAccess();
                checkCancellation();
            }
        };
    }

    @Override
    public TimeBudget budget() {
        return scopedBudget;
    }

    @Override
    public ResourceScope resources() {
        return new ResourceScope() {
            @Override
            public <T extends AutoCloseable> T manage(T resource) {
                // New resources are accepted only while ACTIVE and while the execution check
                // passes, then handed to the close stack.
                checkWork();
                return closeStack.manage(resource);
            }
        };
    }

    @Override
    public void progress(Progress progress) {
        checkDataAccess();
        environment.progress(identity, Objects.requireNonNull(progress, "progress"));
    }

    ContextState state() {
        return state;
    }

    void beginClosing() {
        // Moves only from ACTIVE, so repeated calls, or calls after CLOSED, leave the state
        // unchanged.
        if (state == ContextState.ACTIVE) {
            state = ContextState.CLOSING;
        }
    }

    void markClosed(Optional<CancelReason> cancelReason) {
        // Expired is true only when a remaining duration is present and zero.
        // Optional.of(Duration.ZERO) gives true, while Optional.empty() gives false.
        Optional<Duration> remaining = budget.remaining();
        // The snapshot is assigned before state becomes CLOSED.
        snapshot = new ScopeSnapshot(
                remaining,
                remaining.map(Duration::isZero).orElse(false),
                cancelReason
        );
        state = ContextState.CLOSED;
    }

    private record ScopeSnapshot(
            Optional<Duration> remaining,
            boolean expired,
            Optional<CancelReason> cancelReason
    ) {
    }

    List<Throwable> closeResources() {
        // CLOSING blocks new work through checkWork but still allows data access while resources
        // close.
        beginClosing();
        // Passes checkCancellation and observeCloseFailure to the stack and returns the failures
        // it collects.
        return closeStack.closeAll(this::checkCancellation, this::observeCloseFailure);
    }

    void checkDataAccess() {
        // Passes in ACTIVE and CLOSING and fails only once CLOSED or when the environment has
        // shut.
        if (state == ContextState.CLOSED || !environment.isOpen()) {
            throw new ContextAccessException("CONTEXT_CLOSED", "Der Context ist geschlossen");
        }
    }

    void checkWork() {
        // Stricter than checkDataAccess: only ACTIVE passes, and then the overridable execution
        // check runs.
        if (state != ContextState.ACTIVE || !environment.isOpen()) {
            throw new ContextAccessException("CONTEXT_CLOSED", "Neue Arbeit ist nach dem Scopeende nicht erlaubt");
        }
        checkExecution();
    }

    void checkExecution() {
        environment.control().checkBeforeWork(budget);
    }

    Optional<CancelReason> currentCancellationReason() {
        Optional<CancelReason> reason = environment.control().reason();
        // A reason from the control takes precedence. An expired budget without one yields
        // TIMEOUT.
        if (reason.isPresent()) {
            return reason;
        }
        return budget.expired() ? Optional.of(CancelReason.TIMEOUT) : Optional.empty();
    }

    void checkCancellation() {
        environment.control().checkCancellation(budget);
    }

    Throwable observeCloseFailure(Throwable failure) {
        // A cancellation is reported to the control and returned unchanged.
        if (failure instanceof TaskCancelledException cancellation) {
            environment.control().observeCancel(cancellation.reason());
        } else if (failure instanceof InterruptedException) {
            environment.control().observeCancel(CancelReason.INTERRUPTED);
            TaskCancelledException wrapped = new TaskCancelledException(CancelReason.INTERRUPTED);
            wrapped.addSuppressed(failure);
            return wrapped;
        }
        return failure;
    }

    private Path resolve(Path base, String text) {
        if (text == null || text.isBlank()) {
            throw new ContextAccessException("INVALID_PATH", "Pfadtext ist leer");
        }
        try {
            Path parsed = Path.of(text);
            // Absolute text ignores base, and both branches normalize. An InvalidPathException is
            // mapped to INVALID_PATH.
            return (parsed.isAbsolute() ? parsed : base.resolve(parsed)).normalize();
        } catch (InvalidPathException exception) {
            throw new ContextAccessException("INVALID_PATH", "Path is invalid: " + text);
        }
    }
}
