/*
 * Turns a job definition and requested target ids into an ExecutionPlan with one sequential task
 * order. plan checks that every reference resolves and that the whole dependsOn graph is acyclic.
 * It then selects the targets plus their transitive dependsOn predecessors and builds dependsOn
 * and after edges among them. It checks that graph for cycles again and orders it with Kahn's
 * algorithm, breaking ties by registration index so equal input yields the same order. It also
 * records each selected task's transitive data predecessors.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

/** Selects reachable tasks and creates one deterministic sequential order. */
public final class ExecutionPlanner {
    public ExecutionPlan plan(JobDefinition definition, List<String> requestedTargets) {
        Objects.requireNonNull(definition, "definition");
        Map<String, TaskDefinition<?>> tasks = new LinkedHashMap<>();
        for (TaskDefinition<?> task : definition.tasks()) tasks.put(task.id(), task);
        validateLinks(definition, tasks);

        List<PlanEdge> allDataEdges = new ArrayList<>();
        for (TaskDefinition<?> task : definition.tasks())
            for (TaskRef<?> predecessor : task.dependsOn())
                allDataEdges.add(new PlanEdge(predecessor.id(), task.id(), PlanEdge.EdgeType.DEPENDS_ON));
        // Checked on every dependsOn edge of the job, not just the selected part, so a cycle among
        // tasks unrelated to the requested targets still fails planning with DEPENDENCY_CYCLE.
        findCycle(tasks.keySet(), allDataEdges).ifPresent(cycle -> {
            throw new PlanException("DEPENDENCY_CYCLE",
                    "Zyklus im vollstaendigen dependsOn-Graph: " + renderCycle(cycle));
        });

        List<String> targets = normalizeTargets(requestedTargets, definition.defaultTargets());
        for (String target : targets)
            if (!tasks.containsKey(target))
                throw new PlanException("UNKNOWN_TARGET", "Unbekanntes Ziel: " + target);

        // Breadth-first closure from the targets over dependsOn only, so after references never
        // add a task; the add result skips ids already taken. Example: target C depends on B and
        // A, and B depends on A, so selected becomes C, B, A.
        Set<String> selected = new LinkedHashSet<>();
        Deque<String> pending = new ArrayDeque<>(targets);
        while (!pending.isEmpty()) {
            String id = pending.removeFirst();
            if (!selected.add(id)) continue;
            TaskDefinition<?> task = tasks.get(id);
            for (TaskRef<?> predecessor : task.dependsOn()) pending.addLast(predecessor.id());
        }

        // Only edges with both ends selected are kept, so an after reference to an unselected task
        // is ignored: after orders tasks but never pulls them in.
        List<PlanEdge> selectedEdges = new ArrayList<>();
        for (TaskDefinition<?> task : definition.tasks()) {
            if (!selected.contains(task.id())) continue;
            for (TaskRef<?> predecessor : task.dependsOn())
                if (selected.contains(predecessor.id()))
                    selectedEdges.add(new PlanEdge(predecessor.id(), task.id(), PlanEdge.EdgeType.DEPENDS_ON));
            for (TaskRef<?> after : task.after())
                if (selected.contains(after.id()))
                    selectedEdges.add(new PlanEdge(after.id(), task.id(), PlanEdge.EdgeType.AFTER));
        }
        // A second check is needed because after edges can close a loop the dependsOn graph lacks,
        // e.g. B depends on A while A is declared after B.
        findCycle(selected, selectedEdges).ifPresent(cycle -> {
            throw new PlanException("PLAN_CYCLE", "Zyklus im ausgewaehlten Plan: " + renderCycle(cycle));
        });

        List<TaskDefinition<?>> ordered = topologicalSort(selected, selectedEdges, tasks);
        Map<String, Set<String>> dataPredecessors = dataPredecessorSets(selected, tasks);
        return new ExecutionPlan(definition.definitionId(), List.copyOf(targets), ordered, dataPredecessors,
                selectedEdges);
    }

    /**
     * Uses the requested targets unless they are null or empty, in which case the registered
     * defaults apply; the blank check covers both sources. Duplicates collapse to their first
     * position, e.g. [b, a, b] becomes [b, a].
     */
    private static List<String> normalizeTargets(List<String> requestedTargets, List<String> defaultTargets) {
        List<String> raw = requestedTargets != null && !requestedTargets.isEmpty() ? requestedTargets : defaultTargets;
        if (raw.isEmpty()) throw new PlanException("MISSING_TARGET", "Keine Ziele angegeben und keine Defaults registriert");
        Set<String> targets = new LinkedHashSet<>();
        for (String target : raw) {
            if (target == null || target.isBlank())
                throw new PlanException("INVALID_TARGET", "Target must not be blank");
            targets.add(target);
        }
        return List.copyOf(targets);
    }

    /**
     * Each dependsOn and after reference must name a registered task id and also be accepted by
     * definition.containsRef; the first failing reference stops validation with
     * UNKNOWN_TASK_REFERENCE.
     */
    private static void validateLinks(JobDefinition definition, Map<String, TaskDefinition<?>> tasks) {
        for (TaskDefinition<?> task : definition.tasks()) {
            for (TaskRef<?> predecessor : task.dependsOn())
                if (!tasks.containsKey(predecessor.id()) || !definition.containsRef(predecessor))
                    throw new PlanException("UNKNOWN_TASK_REFERENCE",
                            "Task " + task.id() + " has unknown predecessor: " + predecessor);
            for (TaskRef<?> after : task.after())
                if (!tasks.containsKey(after.id()) || !definition.containsRef(after))
                    throw new PlanException("UNKNOWN_TASK_REFERENCE",
                            "Task " + task.id() + " has unknown after reference: " + after);
        }
    }

    /**
     * A task becomes ready once all its incoming edges are consumed, and the queue always yields
     * the lowest registration index first. Example: with no edges and tasks X (index 0) and Y
     * (index 1), the order is X, Y whatever the target order. Every edge end must be in selected,
     * which plan ensures by filtering.
     */
    private static List<TaskDefinition<?>> topologicalSort(Set<String> selected, List<PlanEdge> edges,
                                                           Map<String, TaskDefinition<?>> tasks) {
        Map<String, Integer> indegree = new HashMap<>();
        Map<String, List<PlanEdge>> outgoing = new HashMap<>();
        for (String id : selected) { indegree.put(id, 0); outgoing.put(id, new ArrayList<>()); }
        // Identical edges (same endpoints and type) are counted only once.
        Set<String> seenEdges = new HashSet<>();
        for (PlanEdge edge : edges) {
            // The NUL separator keeps ids from running together, and the type is part of the key,
            // so a dependsOn and an after edge between the same pair both count and are both
            // decremented later.
            String key = edge.fromId() + '\0' + edge.toId() + '\0' + edge.type();
            if (!seenEdges.add(key)) continue;
            outgoing.get(edge.fromId()).add(edge);
            indegree.merge(edge.toId(), 1, Integer::sum);
        }
        PriorityQueue<String> ready = new PriorityQueue<>(Comparator.comparingInt(id ->
                tasks.get(id).registrationIndex()));
        indegree.forEach((id, count) -> { if (count == 0) ready.add(id); });

        List<TaskDefinition<?>> ordered = new ArrayList<>();
        while (!ready.isEmpty()) {
            String id = ready.remove();
            ordered.add(tasks.get(id));
            for (PlanEdge edge : outgoing.get(id)) {
                int updated = indegree.merge(edge.toId(), -1, Integer::sum);
                if (updated == 0) ready.add(edge.toId());
            }
        }
        // Any task left with a positive indegree lies on or behind a cycle, so an incomplete order
        // is reported as PLAN_CYCLE.
        if (ordered.size() != selected.size())
            throw new PlanException("PLAN_CYCLE", "The selected graph could not be fully sorted");
        return ordered;
    }

    /**
     * Walks dependsOn breadth-first separately for each selected task, so shared ancestors are
     * revisited for every descendant. Set.copyOf makes each set unmodifiable but does not keep the
     * walk order.
     */
    private static Map<String, Set<String>> dataPredecessorSets(Set<String> selected,
                                                                Map<String, TaskDefinition<?>> tasks) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (String id : selected) {
            Set<String> predecessors = new LinkedHashSet<>();
            Deque<String> pending = new ArrayDeque<>();
            for (TaskRef<?> direct : tasks.get(id).dependsOn()) pending.addLast(direct.id());
            while (!pending.isEmpty()) {
                String predecessor = pending.removeFirst();
                if (predecessors.add(predecessor))
                    for (TaskRef<?> transitive : tasks.get(predecessor).dependsOn())
                        pending.addLast(transitive.id());
            }
            result.put(id, Set.copyOf(predecessors));
        }
        return result;
    }

    /**
     * Three-colour depth-first search: 0 unvisited, 1 on the current path, 2 finished. color and
     * path are shared across roots, so each node is explored once in total.
     */
    private static Optional<List<PlanEdge>> findCycle(Set<String> nodes, List<PlanEdge> edges) {
        Map<String, List<PlanEdge>> outgoing = new LinkedHashMap<>();
        for (String node : nodes) outgoing.put(node, new ArrayList<>());
        for (PlanEdge edge : edges) outgoing.computeIfAbsent(edge.fromId(), key -> new ArrayList<>()).add(edge);
        Map<String, Integer> color = new HashMap<>();
        Deque<PlanEdge> path = new ArrayDeque<>();
        for (String node : nodes) {
            Optional<List<PlanEdge>> found = dfs(node, outgoing, color, path);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    private static Optional<List<PlanEdge>> dfs(String node, Map<String, List<PlanEdge>> outgoing,
                                                Map<String, Integer> color, Deque<PlanEdge> path) {
        color.put(node, 1);
        for (PlanEdge edge : outgoing.getOrDefault(node, List.of())) {
            int targetColor = color.getOrDefault(edge.toId(), 0);
            // Reaching a node still on the path closes a cycle, made of the path edges from the
            // one leaving that node onward plus this edge; a self-loop A to A yields just that
            // edge.
            if (targetColor == 1) {
                List<PlanEdge> cycle = new ArrayList<>();
                boolean collecting = false;
                for (PlanEdge pathEdge : path) {
                    if (pathEdge.fromId().equals(edge.toId())) collecting = true;
                    if (collecting) cycle.add(pathEdge);
                }
                cycle.add(edge);
                return Optional.of(cycle);
            }
            if (targetColor == 0) {
                // path holds the edges from the current root to node; removing after the call
                // keeps it matching the recursion.
                path.addLast(edge);
                Optional<List<PlanEdge>> found = dfs(edge.toId(), outgoing, color, path);
                path.removeLast();
                if (found.isPresent()) return found;
            }
        }
        color.put(node, 2);
        return Optional.empty();
    }

    /**
     * Example output: A --DEPENDS_ON--> B -> B --AFTER--> A.
     */
    private static String renderCycle(List<PlanEdge> cycle) {
        if (cycle.isEmpty()) return "<unknown>";
        StringBuilder result = new StringBuilder();
        for (PlanEdge edge : cycle) {
            if (result.length() > 0) result.append(" -> ");
            result.append(edge.fromId()).append(" --").append(edge.type()).append("--> ").append(edge.toId());
        }
        return result.toString();
    }
}
