/*
 * Immutable plan of one run: the requested targets, the selected task definitions, each task's
 * data predecessors and the plan edges. The constructor copies all inputs into unmodifiable
 * collections, keeping the insertion order of the predecessor map and its sets.
 */
package ch.so.agi.gretl.runtime.runner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Konkreter, unveraenderlicher Auftrag einer Runtime-Ausfuehrung.
 */
public record ExecutionPlan(
        UUID definitionId,
        List<String> requestedTargets,
        List<TaskDefinition<?>> selectedTasks,
        Map<String, Set<String>> dataPredecessors,
        List<PlanEdge> edges
) {
    /**
     * Haelt Ziele, Tasks, Abhaengigkeiten und Kanten gegen spaetere Aenderung geschuetzt.
     */
    public ExecutionPlan {
        Objects.requireNonNull(definitionId, "definitionId");
        // List.copyOf rejects null elements, so targets, tasks and edges may not contain nulls.
        requestedTargets = List.copyOf(requestedTargets);
        selectedTasks = List.copyOf(selectedTasks);
        Map<String, Set<String>> copied = new LinkedHashMap<>();
        dataPredecessors.forEach((key, value) -> copied.put(
                key,
                Collections.unmodifiableSet(new LinkedHashSet<>(value))
        ));
        dataPredecessors = Collections.unmodifiableMap(copied);
        edges = List.copyOf(edges);
    }

    public Set<String> selectedIds() {
        return selectedTasks.stream()
                .map(TaskDefinition::id)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public boolean contains(String taskId) {
        return selectedTasks.stream().anyMatch(task -> task.id().equals(taskId));
    }

    public Set<String> dataPredecessors(String taskId) {
        // Tasks without an entry, including ids not in the plan, get an empty set rather than
        // null.
        return dataPredecessors.getOrDefault(taskId, Set.of());
    }
}
