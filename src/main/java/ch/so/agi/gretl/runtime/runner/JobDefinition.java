/*
 * Holds the immutable, validated form of a job: its tasks, parameters, default targets, cleanups,
 * root directory and source files. The compact constructor copies every collection and normalizes
 * the root. It rejects tasks whose refs carry another definitionId, repeated task ids or
 * registration indexes, blank or repeated default targets, and repeated cleanup names. Lookups by
 * ref check the definitionId first, so a ref issued for another definition never matches a task
 * here, even when its id string is the same.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public record JobDefinition(
        UUID definitionId,
        List<TaskDefinition<?>> tasks,
        List<ParameterDefinition> parameters,
        List<String> defaultTargets,
        List<CleanupDefinition> cleanups,
        Path jobRoot,
        Map<String, Path> sourceFiles
) {
    public JobDefinition {
        Objects.requireNonNull(definitionId, "definitionId");
        // List.copyOf rejects a null list or a null element with a NullPointerException and
        // detaches the record from the caller's list, so the checks below run on the copy that is
        // stored.
        tasks = List.copyOf(tasks);
        parameters = List.copyOf(parameters);
        defaultTargets = List.copyOf(defaultTargets);
        cleanups = List.copyOf(cleanups);
        Objects.requireNonNull(jobRoot, "jobRoot");
        // Resolving against the working directory and then normalizing makes roots such as
        // "jobs/./x" and "jobs/x" compare equal.
        jobRoot = jobRoot.toAbsolutePath().normalize();
        sourceFiles = Map.copyOf(sourceFiles);

        Set<String> taskIds = new HashSet<>();
        Set<Integer> indexes = new HashSet<>();
        for (TaskDefinition<?> task : tasks) {
            // The pattern test also fails for any TaskRef that is not a JobTaskRef, so such tasks
            // are rejected as well.
            if (!(task.ref() instanceof JobTaskRef<?> ref)
                    || !definitionId.equals(ref.definitionId())) {
                throw new IllegalArgumentException("task reference belongs to another definition");
            }
            if (!taskIds.add(task.id()))
                throw new IllegalArgumentException(
                        "duplicate task id: " + task.id());
            if (!indexes.add(task.registrationIndex()))
                throw new IllegalArgumentException("duplicate registration index");
        }
        Set<String> targets = new HashSet<>();
        for (String target : defaultTargets) {
            if (target == null || target.isBlank()) {
                throw new IllegalArgumentException(
                        "default target must not be blank");
            }
            if (!targets.add(target)) {
                throw new IllegalArgumentException("duplicate default target: " + target);
            }
        }
        Set<String> cleanupNames = new HashSet<>();
        for (CleanupDefinition cleanup : cleanups) {
            if (!cleanupNames.add(cleanup.name())) {
                throw new IllegalArgumentException(
                        "duplicate cleanup name: " + cleanup.name());
            }
        }
    }

    public JobDefinition(
            UUID definitionId,
            List<TaskDefinition<?>> tasks,
            List<ParameterDefinition> parameters,
            List<String> defaultTargets,
            List<CleanupDefinition> cleanups,
            Path jobRoot
    ) {
        this(definitionId, tasks, parameters, defaultTargets, cleanups, jobRoot, Map.of());
    }

    /**
     * Scans in task order; since the constructor makes ids unique, at most one task can match.
     */
    public Optional<TaskDefinition<?>> task(String id) {
        return tasks.stream().filter(task -> task.id().equals(id)).findFirst();
    }

    public Optional<TaskDefinition<?>> task(TaskRef<?> ref) {
        if (ref instanceof JobTaskRef<?> jobRef && definitionId.equals(jobRef.definitionId())) {
            return task(jobRef.id());
        }
        return Optional.empty();
    }

    /**
     * Throws ResultAccessException with code FOREIGN_OR_UNKNOWN_TASK_REF whenever task(ref) is
     * empty, which covers both foreign refs and ids that are not present.
     */
    public TaskDefinition<?> requireTask(TaskRef<?> ref) {
        return task(ref).orElseThrow(() -> new ResultAccessException(
                "FOREIGN_OR_UNKNOWN_TASK_REF",
                "TaskRef does not belong to this JobDefinition or is unknown: " + ref));
    }

    public boolean containsRef(TaskRef<?> ref) {
        return ref instanceof JobTaskRef<?> jobRef
                && definitionId.equals(jobRef.definitionId())
                && task(jobRef.id()).isPresent();
    }

    /**
     * LinkedHashSet keeps the tasks' list order, which a plain HashSet would lose.
     */
    public Set<String> taskIds() {
        return tasks.stream().map(TaskDefinition::id)
                .collect(Collectors.toCollection(
                        LinkedHashSet::new));
    }
}
