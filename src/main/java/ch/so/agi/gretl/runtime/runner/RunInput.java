/*
 * Gathers everything one run needs into a single value built through a fluent Builder: resolved
 * parameters, per-alias task configuration, paths, run identity, clocks, event sink, secret
 * handling, run control and locale. Each Builder field starts with a default, and each setter
 * rejects null. build hands the builder to the private constructor, which makes paths absolute and
 * normalized and copies task config into a read-only map. The constructor also fills derived
 * defaults: jobRoot from startCwd, a workspace step that returns jobRoot, and a RunControl made
 * from the monotonic clock and timeout.
 */
package ch.so.agi.gretl.runtime.runner;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class RunInput {
    private final ResolvedParameters parameters;
    private final Map<String, Map<String, Object>> taskConfig;
    private final Path jobRoot;
    private final WorkspacePreparation workspacePreparation;
    private final Path startCwd;
    private final Path workRoot;
    private final String jobName;
    private final UUID runId;
    private final KeepWork keepWork;
    private final Clock clock;
    private final MonotonicClock monotonicClock;
    private final RunEventSink eventSink;
    private final SecretResolver secretResolver;
    private final SecretRegistry secretRegistry;
    private final RunControl runControl;
    private final Locale locale;

    private RunInput(Builder builder) {
        this.parameters = builder.parameters;
        // deepCopy throws IllegalArgumentException for a null or blank alias, so a bad alias fails
        // here at build time and not later during the run.
        this.taskConfig = deepCopy(builder.taskConfig);
        // startCwd must be normalized before jobRoot, because the jobRoot default reuses it; a
        // startCwd of "a/../b" becomes an absolute path ending in "b".
        this.startCwd = builder.startCwd.toAbsolutePath().normalize();
        this.jobRoot = builder.jobRoot == null
                ? this.startCwd
                : builder.jobRoot.toAbsolutePath().normalize();
        // The default lambda ignores runRoot and returns this.jobRoot, which the previous
        // statement has already set, so the workspace stays at the job root.
        this.workspacePreparation = builder.workspacePreparation == null
                ? root -> this.jobRoot
                : builder.workspacePreparation;
        this.workRoot = builder.workRoot.toAbsolutePath().normalize();
        this.jobName = builder.jobName;
        this.runId = builder.runId;
        this.keepWork = builder.keepWork;
        this.clock = builder.clock;
        this.monotonicClock = builder.monotonicClock;
        this.eventSink = builder.eventSink;
        this.secretResolver = builder.secretResolver;
        this.secretRegistry = builder.secretRegistry;
        // An explicit RunControl wins, and any timeout given to the builder is then unused;
        // otherwise the timeout, possibly empty, goes to a new RunControl.
        this.runControl = builder.runControl != null
                ? builder.runControl
                : new RunControl(builder.monotonicClock, builder.timeout);
        this.locale = builder.locale;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ResolvedParameters parameters() {
        return parameters;
    }

    public Map<String, Map<String, Object>> taskConfig() {
        return taskConfig;
    }

    public Path jobRoot() {
        return jobRoot;
    }

    /**
     * A null result from the preparation step throws NullPointerException with the message
     * "prepared jobRoot". A relative result is resolved against the process's current directory,
     * not against runRoot.
     */
    Path prepareWorkspace(Path runRoot) throws IOException {
        return Objects.requireNonNull(
                workspacePreparation.prepare(runRoot),
                "prepared jobRoot").toAbsolutePath().normalize();
    }

    public Path startCwd() {
        return startCwd;
    }

    public Path workRoot() {
        return workRoot;
    }

    public String jobName() {
        return jobName;
    }

    public UUID runId() {
        return runId;
    }

    public KeepWork keepWork() {
        return keepWork;
    }

    public Clock clock() {
        return clock;
    }

    public MonotonicClock monotonicClock() {
        return monotonicClock;
    }

    public RunEventSink eventSink() {
        return eventSink;
    }

    public SecretResolver secretResolver() {
        return secretResolver;
    }

    public SecretRegistry secretRegistry() {
        return secretRegistry;
    }

    public RunControl runControl() {
        return runControl;
    }

    public Locale locale() {
        return locale;
    }

    /**
     * The hook receives the run's root directory and returns the directory to use as job root; any
     * IOException it throws passes out of prepareWorkspace.
     */
    @FunctionalInterface
    public interface WorkspacePreparation {
        Path prepare(Path runRoot) throws IOException;
    }

    /**
     * LinkedHashMap keeps the caller's alias order. Each inner map goes through ImmutableJson.map,
     * and the outer map is wrapped so callers of taskConfig() cannot add or remove aliases.
     */
    private static Map<String, Map<String, Object>> deepCopy(Map<String, Map<String, Object>> source) {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        source.forEach((alias, value) -> {
            if (alias == null || alias.isBlank()) {
                throw new IllegalArgumentException("taskConfig alias must not be blank");
            }
            copy.put(alias, ImmutableJson.map(value));
        });
        return Collections.unmodifiableMap(copy);
    }

    public static final class Builder {
        /**
         * By default there are no resolved parameters: every collection is empty.
         */
        private ResolvedParameters parameters = new ResolvedParameters(Map.of(), Map.of(), List.of(), Set.of());
        private Map<String, Map<String, Object>> taskConfig = Map.of();
        private Path jobRoot;
        private WorkspacePreparation workspacePreparation;
        /**
         * This default is read when the builder is created, not when build runs.
         */
        private Path startCwd = Path.of("").toAbsolutePath().normalize();
        /**
         * By default runs work in a "gretl-work" folder under java.io.tmpdir; the constructor
         * makes this path absolute.
         */
        private Path workRoot = Path.of(System.getProperty("java.io.tmpdir"), "gretl-work");
        private String jobName = "job";
        /**
         * One random id is drawn per builder, so repeated build calls on the same builder produce
         * inputs with the same runId.
         */
        private UUID runId = UUID.randomUUID();
        private KeepWork keepWork = KeepWork.ON_FAILURE;
        private Clock clock = Clock.systemUTC();
        private MonotonicClock monotonicClock = SystemMonotonicClock.INSTANCE;
        private RunEventSink eventSink = RunEventSink.NO_OP;
        private SecretResolver secretResolver = SecretResolver.none();
        /**
         * The registry is created once per builder, so every RunInput built from this builder
         * shares this one instance unless another is set.
         */
        private SecretRegistry secretRegistry = new SecretRegistry();
        /**
         * Left null unless set, which tells the constructor to create one.
         */
        private RunControl runControl;
        private Optional<Duration> timeout = Optional.empty();
        private Locale locale = Locale.GERMAN;

        public Builder parameters(ResolvedParameters value) { this.parameters = Objects.requireNonNull(value, "parameters"); return this; }
        public Builder taskConfig(Map<String, Map<String, Object>> value) { this.taskConfig = Objects.requireNonNull(value, "taskConfig"); return this; }
        public Builder jobRoot(Path value) { this.jobRoot = Objects.requireNonNull(value, "jobRoot"); return this; }
        public Builder workspacePreparation(WorkspacePreparation value) { this.workspacePreparation = Objects.requireNonNull(value, "workspacePreparation"); return this; }
        public Builder startCwd(Path value) { this.startCwd = Objects.requireNonNull(value, "startCwd"); return this; }
        public Builder workRoot(Path value) { this.workRoot = Objects.requireNonNull(value, "workRoot"); return this; }
        /**
         * Unlike the other setters, this one also rejects blank text such as "  ", not only null.
         */
        public Builder jobName(String value) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("jobName must not be blank");
            }
            this.jobName = value;
            return this;
        }
        public Builder runId(UUID value) { this.runId = Objects.requireNonNull(value, "runId"); return this; }
        public Builder keepWork(KeepWork value) { this.keepWork = Objects.requireNonNull(value, "keepWork"); return this; }
        public Builder clock(Clock value) { this.clock = Objects.requireNonNull(value, "clock"); return this; }
        public Builder monotonicClock(MonotonicClock value) { this.monotonicClock = Objects.requireNonNull(value, "monotonicClock"); return this; }
        public Builder eventSink(RunEventSink value) { this.eventSink = Objects.requireNonNull(value, "eventSink"); return this; }
        public Builder secretResolver(SecretResolver value) { this.secretResolver = Objects.requireNonNull(value, "secretResolver"); return this; }
        public Builder secretRegistry(SecretRegistry value) { this.secretRegistry = Objects.requireNonNull(value, "secretRegistry"); return this; }
        public Builder runControl(RunControl value) { this.runControl = Objects.requireNonNull(value, "runControl"); return this; }
        public Builder locale(Locale value) { this.locale = Objects.requireNonNull(value, "locale"); return this; }
        /**
         * Passing null clears the timeout to empty. Duration.ZERO or a negative duration throws,
         * while Duration.ofSeconds(30) is kept.
         */
        public Builder timeout(Duration value) {
            if (value != null && (value.isZero() || value.isNegative())) {
                throw new IllegalArgumentException("timeout must be positive");
            }
            this.timeout = Optional.ofNullable(value);
            return this;
        }

        /**
         * Each call copies taskConfig again but reuses the builder's current field values.
         */
        public RunInput build() { return new RunInput(this); }
    }
}
