/*
 * Collects a job's tasks, parameters, default targets, cleanups and source files in mutable state,
 * then turns them into a JobDefinition once. Every TaskRef it hands out carries this builder's
 * random definitionId and a registration index, so refs from another builder are recognized and
 * rejected. freeze() resolves each task's dependsOn and after links into refs, checks that default
 * targets name registered tasks, and only then marks the builder frozen. After that, every mutator
 * and a second freeze throw DefinitionException, with messages formatted for the builder's locale.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class JobDefinitionBuilder {
    /**
     * A fresh random id per builder lets defaultName, resolveLinks and JobDefinition tell this
     * builder's refs from any other's.
     */
    private final UUID definitionId = UUID.randomUUID();
    private final Path jobRoot;
    private final Locale locale;
    private final List<Registered<?>> registered = new ArrayList<>();
    /**
     * Keyed by task id for duplicate checks and link resolution; registered holds the same entries
     * as an ordered list.
     */
    private final Map<String, Registered<?>> byId = new LinkedHashMap<>();
    private final List<ParameterDefinition> parameters = new ArrayList<>();
    private final Set<String> parameterNames = new HashSet<>();
    private final List<String> defaultTargets = new ArrayList<>();
    private final Set<String> defaultTargetNames = new HashSet<>();
    private final List<CleanupDefinition> cleanups = new ArrayList<>();
    private final Set<String> cleanupNames = new HashSet<>();
    private Map<String, Path> sourceFiles = Map.of();
    private boolean frozen;

    public JobDefinitionBuilder(Path jobRoot) {
        // Without an explicit locale, messages are rendered in German.
        this(jobRoot, Locale.GERMAN);
    }

    public JobDefinitionBuilder(Path jobRoot, Locale locale) {
        this.jobRoot = Objects.requireNonNull(jobRoot, "jobRoot").toAbsolutePath().normalize();
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    public UUID definitionId() { return definitionId; }

    public <R> TaskRef<R> register(TaskRegistration<R> registration) {
        Objects.requireNonNull(registration, "registration");
        ensureNotFrozen();
        // The duplicate check comes before any state change, so a rejected registration leaves the
        // next index unchanged.
        if (byId.containsKey(registration.id())) {
            throw new DefinitionException("DUPLICATE_TASK_ID",
                    Messages.format(locale, "runner.duplicateTaskId", registration.id()));
        }
        // The index is the list size before adding, so the first task gets 0 and the second 1; the
        // ref and the Registered entry store the same value.
        JobTaskRef<R> ref = new JobTaskRef<>(
                definitionId, registration.id(), registration.resultType(), registered.size());
        Registered<R> pending = new Registered<>(ref, registration, registered.size());
        registered.add(pending);
        byId.put(registration.id(), pending);
        return ref;
    }

    public void registerParameter(ParameterDefinition parameter) {
        Objects.requireNonNull(parameter, "parameter");
        ensureNotFrozen();
        if (!parameterNames.add(parameter.name())) {
            throw new ParameterException("DUPLICATE_PARAMETER", parameter.name(),
                    Messages.format(locale, "runner.duplicateParameter", parameter.name()));
        }
        parameters.add(parameter);
    }

    /**
     * Targets are added one at a time, so if the second of three is blank or repeated, the first
     * stays recorded and the third is never added.
     */
    public void defaults(String... targets) {
        ensureNotFrozen();
        for (String target : targets) addDefault(target);
    }

    public void defaultsRef(TaskRef<?> ref) {
        ensureNotFrozen();
        addDefault(defaultName(ref));
    }

    /**
     * The id is returned only when the ref has this builder's definitionId and its id is
     * registered; anything else raises FOREIGN_TASK_REFERENCE.
     */
    public String defaultName(TaskRef<?> ref) {
        if (ref instanceof JobTaskRef<?> jobRef
                && definitionId.equals(jobRef.definitionId())
                && byId.containsKey(jobRef.id())) {
            return jobRef.id();
        }
        throw new DefinitionException("FOREIGN_TASK_REFERENCE",
                Messages.format(locale, "runner.foreignDefaultRef", ref));
    }

    /**
     * The target is not checked against registered tasks here; freeze does that, so a default may
     * name a task registered later.
     */
    private void addDefault(String target) {
        if (target == null || target.isBlank())
            throw new DefinitionException("INVALID_DEFAULT_TARGET", Messages.get(locale, "runner.invalidDefaultTarget"));
        if (!defaultTargetNames.add(target))
            throw new DefinitionException("DUPLICATE_DEFAULT_TARGET", Messages.format(locale, "runner.duplicateDefaultTarget", target));
        defaultTargets.add(target);
    }

    public void cleanup(String name, CleanupBody body) {
        cleanup(name, body, SourceLocation.unknown());
    }

    public void cleanup(String name, CleanupBody body, SourceLocation source) {
        ensureNotFrozen();
        Objects.requireNonNull(body, "body");
        if (!cleanupNames.add(name))
            throw new DefinitionException("DUPLICATE_CLEANUP_NAME", Messages.format(locale, "runner.duplicateCleanupName", name));
        // The cleanup's index is its position in registration order: 0 for the first, 1 for the
        // second.
        cleanups.add(new CleanupDefinition(name, cleanups.size(), body, source));
    }

    public void sourceFiles(Map<String, Path> files) {
        ensureNotFrozen();
        // Replaces any earlier map rather than merging with it.
        sourceFiles = Map.copyOf(files);
    }

    public JobDefinition freeze() {
        // A second freeze gets its own code, DEFINITION_ALREADY_FROZEN, rather than the one
        // ensureNotFrozen uses.
        if (frozen) throw new DefinitionException("DEFINITION_ALREADY_FROZEN", Messages.get(locale, "runner.definitionFrozen"));
        List<TaskDefinition<?>> tasks = new ArrayList<>(registered.size());
        // Links are resolved only here, after all registrations, so a task may name a task that
        // was registered after it.
        for (Registered<?> pending : registered) {
            List<TaskRef<?>> dependsOn = resolveLinks(
                    pending.registration.dependsOn(), pending.ref.id());
            List<TaskRef<?>> after = resolveLinks(
                    pending.registration.after(), pending.ref.id());
            tasks.add(createDefinition(pending, dependsOn, after));
        }
        for (String target : defaultTargets) {
            if (!byId.containsKey(target))
                throw new DefinitionException("UNKNOWN_DEFAULT_TARGET", Messages.format(locale, "runner.unknownDefaultTarget", target));
        }
        // The flag is set only after links and default targets pass; if either check throws, the
        // builder stays open for further changes.
        frozen = true;
        return new JobDefinition(
                definitionId, tasks, parameters,
                defaultTargets, cleanups, jobRoot, sourceFiles);
    }

    public boolean isFrozen() { return frozen; }

    private <R> TaskDefinition<R> createDefinition(
            Registered<R> pending,
            List<TaskRef<?>> dependsOn,
            List<TaskRef<?>> after
    ) {
        TaskRegistration<R> registration = pending.registration;
        return new TaskDefinition<>(
                pending.ref, pending.index, registration.description(),
                dependsOn, after,
                registration.condition(), registration.timeout(),
                registration.body(), registration.operation(), registration.source());
    }

    /**
     * Named links are looked up by id, while ref links must carry this definitionId and a
     * registered id. Each target may appear only once per list: a link by name "a" plus a ref to
     * "a" fails with DUPLICATE_TASK_LINK. The result keeps link order.
     */
    private List<TaskRef<?>> resolveLinks(List<TaskLink> links, String ownerId) {
        Map<String, TaskRef<?>> resolved = new LinkedHashMap<>();
        for (TaskLink link : links) {
            TaskRef<?> ref;
            if (link.isNamed()) {
                Registered<?> target = byId.get(link.name());
                if (target == null) throw new DefinitionException("UNKNOWN_TASK_REFERENCE",
                    Messages.format(locale, "runner.unknownTaskReference", ownerId, link.name()));
                ref = target.ref;
            } else {
                ref = link.ref();
                if (!(ref instanceof JobTaskRef<?> jobRef)
                        || !definitionId.equals(jobRef.definitionId())
                        || !byId.containsKey(jobRef.id())) {
                    throw new DefinitionException("FOREIGN_TASK_REFERENCE",
                        Messages.format(locale, "runner.foreignTaskReference", ownerId, ref));
                }
            }
            if (resolved.putIfAbsent(ref.id(), ref) != null) {
                throw new DefinitionException("DUPLICATE_TASK_LINK",
                    Messages.format(locale, "runner.duplicateTaskLink", ownerId, ref.id()));
            }
        }
        return List.copyOf(resolved.values());
    }

    private void ensureNotFrozen() {
        // Every mutator calls this, so any change after freeze fails with code
        // DYNAMIC_TASK_REGISTRATION_UNSUPPORTED.
        if (frozen) throw new DefinitionException("DYNAMIC_TASK_REGISTRATION_UNSUPPORTED",
                Messages.get(locale, "runner.dynamicUnsupported"));
    }

    /**
     * Pairs the issued ref with its registration and index until freeze turns them into a
     * TaskDefinition.
     */
    private record Registered<R>(
            TaskRef<R> ref, TaskRegistration<R> registration, int index
    ) {}
}
