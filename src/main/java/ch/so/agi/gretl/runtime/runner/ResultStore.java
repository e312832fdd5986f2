/*
 * Keeps the execution record for one run. Each task selected by the plan starts PENDING and moves
 * to RUNNING through start. It then collects invocation outcomes and is closed by complete, which
 * stores the status, result slot, timing and failures. Consumers read results through require or
 * optional, which first check that both refs belong to the definition, that the producer is a
 * declared data predecessor of the consumer, and that the producer was selected. outcome and
 * outcomes turn stored state into TaskOutcome records, and none of the methods is synchronized.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class ResultStore {
    private final UUID definitionId;
    private final JobDefinition definition;
    private final ExecutionPlan plan;
    /**
     * Keyed by task id and filled once in the constructor with only the plan's selected tasks, in
     * selectedTasks order; lookups for any other task yield null, which stateFor and accessState
     * turn into RESULT_NOT_AVAILABLE.
     */
    private final Map<String, TaskState> states = new LinkedHashMap<>();

    public ResultStore(JobDefinition definition, ExecutionPlan plan) {
        this.definition = Objects.requireNonNull(definition, "definition");
        this.plan = Objects.requireNonNull(plan, "plan");
        // Rejecting a plan built for another definition keeps the ids stored in states consistent
        // with later definition lookups.
        if (!definition.definitionId().equals(plan.definitionId())) {
            throw new IllegalArgumentException("plan belongs to another definition");
        }
        this.definitionId = definition.definitionId();
        for (TaskDefinition<?> task : plan.selectedTasks()) {
            states.put(task.id(), new TaskState());
        }
    }

    /**
     * Only a PENDING task may start; startTicks is the monotonic reading that complete subtracts
     * to get the duration, while startedAt is the wall-clock time reported in the outcome.
     */
    public void start(TaskRef<?> ref, Instant startedAt, long startTicks) {
        TaskState state = stateFor(ref);
        if (state.status != TaskStatus.PENDING) {
            throw new IllegalStateException("task is not PENDING: " + ref.id());
        }
        state.status = TaskStatus.RUNNING;
        state.startedAt = Objects.requireNonNull(startedAt, "startedAt");
        state.startTicks = startTicks;
    }

    /**
     * Invocations can be recorded only while RUNNING; they accumulate in call order, and outcome
     * passes this same list to TaskOutcome.
     */
    public void addInvocation(TaskRef<?> ref, InvocationOutcome invocation) {
        TaskState state = stateFor(ref);
        if (state.status != TaskStatus.RUNNING) {
            throw new IllegalStateException("invocation recorded for non-running task: " + ref.id());
        }
        state.invocations.add(Objects.requireNonNull(invocation, "invocation"));
    }

    public void complete(
            TaskRef<?> ref,
            TaskCompletion completion,
            Instant finishedAt,
            long endTicks) {
        TaskState state = stateFor(ref);
        Objects.requireNonNull(completion, "completion");
        // A task that never started can be closed directly as NOT_RUN: it gets no value, no finish
        // time, zero duration and no primary failure, even if the completion carries one, but it
        // keeps the secondary failures.
        if (state.status == TaskStatus.PENDING && completion.status() == TaskStatus.NOT_RUN) {
            state.status = TaskStatus.NOT_RUN;
            state.reason = completion.reason();
            state.cancelReason = completion.cancelReason();
            state.failurePhase = completion.failurePhase();
            state.slot = ResultSlot.NoValue.INSTANCE;
            state.finishedAt = Optional.empty();
            state.durationMillis = 0L;
            state.failure = Optional.empty();
            state.secondaryFailures = List.copyOf(completion.secondaryFailures());
            return;
        }
        if (state.status != TaskStatus.RUNNING) {
            throw new IllegalStateException("task is not RUNNING: " + ref.id());
        }
        // NOT_RUN is reachable only from PENDING, so a running task must end with some other
        // status.
        if (completion.status() == TaskStatus.NOT_RUN) {
            throw new IllegalStateException("NOT_RUN can only be applied to PENDING tasks");
        }
        // For SUCCEEDED with a value, the value is checked against the task's declared result type
        // before anything is stored, so a mismatch throws and leaves the task RUNNING with its
        // earlier state intact.
        if (completion.status() == TaskStatus.SUCCEEDED
                && completion.slot() instanceof ResultSlot.Value value) {
            Class<?> resultType = definition.requireTask(ref).resultType();
            if (!resultType.isInstance(value.value())) {
                throw new ProviderContractException(
                        "TASK_RESULT_TYPE_MISMATCH",
                        "Task " + ref.id()
                        + " returned " + value.value().getClass().getName()
                        + " statt " + resultType.getName());
            }
        }
        state.status = completion.status();
        state.slot = completion.slot();
        state.reason = completion.reason();
        state.cancelReason = completion.cancelReason();
        state.failurePhase = completion.failurePhase();
        state.finishedAt = Optional.of(Objects.requireNonNull(finishedAt, "finishedAt"));
        // Ticks are nanoseconds: startTicks 1_000_000_000 and endTicks 1_250_700_000 give 250 ms,
        // and a reading that goes backwards yields 0 instead of a negative duration.
        state.durationMillis = Math.max(0L, endTicks - state.startTicks) / 1_000_000L;
        state.failure = Optional.ofNullable(completion.primaryFailure());
        state.secondaryFailures = List.copyOf(completion.secondaryFailures());
    }

    /**
     * Returns the producer's value cast to R, but only when the producer SUCCEEDED with a Value
     * slot. A success without a value or a SKIPPED producer throws RESULT_NOT_PRODUCED, and
     * failed, cancelled, not-run or unfinished producers throw RESULT_NOT_AVAILABLE.
     */
    public <R> R require(TaskRef<?> consumer, TaskRef<R> producer) {
        TaskState state = accessState(consumer, producer);
        return switch (state.status) {
            case SUCCEEDED -> {
                if (state.slot instanceof ResultSlot.Value value) {
                    // Testing isInstance before cast turns a value of the wrong type into
                    // RESULT_TYPE_MISMATCH instead of a ClassCastException.
                    if (!producer.resultType().isInstance(value.value())) {
                        throw new ResultAccessException(
                                "RESULT_TYPE_MISMATCH",
                                "Ergebnis von " + producer.id()
                                + " hat nicht den Typ " + producer.resultType().getName());
                    }
                    yield producer.resultType().cast(value.value());
                }
                throw new ResultAccessException(
                        "RESULT_NOT_PRODUCED", "Task " + producer.id() + " did not return a value");
            }
            case SKIPPED -> throw new ResultAccessException(
                    "RESULT_NOT_PRODUCED", "Task " + producer.id() + " was skipped");
            case FAILED, CANCELLED, NOT_RUN -> throw new ResultAccessException(
                    "RESULT_NOT_AVAILABLE",
                    "Task " + producer.id() + " did not complete successfully");
            case PENDING, RUNNING -> throw new ResultAccessException(
                    "RESULT_NOT_AVAILABLE",
                    "Task " + producer.id() + " has no result yet");
        };
    }

    /**
     * Runs the same access checks as require, but a SUCCEEDED producer without a value and a
     * SKIPPED producer give Optional.empty(); only a value of the wrong type or an unfinished or
     * unsuccessful producer throws.
     */
    public <R> Optional<R> optional(TaskRef<?> consumer, TaskRef<R> producer) {
        TaskState state = accessState(consumer, producer);
        return switch (state.status) {
            case SUCCEEDED -> {
                if (state.slot instanceof ResultSlot.Value value) {
                    if (!producer.resultType().isInstance(value.value())) {
                        throw new ResultAccessException(
                                "RESULT_TYPE_MISMATCH",
                                "Ergebnis von "
                                + producer.id() + " hat nicht den Typ "
                                + producer.resultType().getName());
                    }
                    yield Optional.of(producer.resultType().cast(value.value()));
                }
                yield Optional.empty();
            }
            case SKIPPED -> Optional.empty();
            case FAILED, CANCELLED, NOT_RUN, PENDING, RUNNING -> throw new ResultAccessException(
                    "RESULT_NOT_AVAILABLE",
                    "Task " + producer.id() + " did not complete successfully or is still open");
        };
    }

    public TaskStatus status(TaskRef<?> ref) {
        return stateFor(ref).status;
    }

    public ResultSlot slot(TaskRef<?> ref) {
        return stateFor(ref).slot;
    }

    /**
     * Builds a record from the current state: startedAt stays empty for a task that never started,
     * and a NOT_RUN task reports zero duration.
     */
    public TaskOutcome outcome(TaskRef<?> ref) {
        TaskState state = stateFor(ref);
        return new TaskOutcome(
                ref.id(),
                state.status,
                state.reason,
                state.slot,
                Optional.ofNullable(state.startedAt),
                state.finishedAt,
                state.durationMillis,
                state.invocations,
                state.failure,
                state.secondaryFailures,
                state.cancelReason,
                state.failurePhase);
    }

    /**
     * Yields one outcome per selected task, in the plan's selectedTasks order.
     */
    public List<TaskOutcome> outcomes() {
        return plan.selectedTasks().stream()
                .map(task -> outcome(task.ref()))
                .toList();
    }

    /**
     * The checks run in a fixed order. Both refs must resolve in the definition, then the plan
     * must belong to this store's definition. Then the producer must appear among the consumer's
     * data predecessors. Only after that must the producer be selected. A consumer reading a task
     * it does not declare therefore fails with UNDECLARED_RESULT_DEPENDENCY, even when that task
     * has already succeeded.
     */
    private TaskState accessState(TaskRef<?> consumer, TaskRef<?> producer) {
        TaskDefinition<?> consumerDefinition = definition.task(consumer)
                .orElseThrow(() -> new ResultAccessException(
                        "FOREIGN_OR_UNKNOWN_TASK_REF",
                        "Consumer-Referenz gehoert nicht zur JobDefinition: " + consumer));
        TaskDefinition<?> producerDefinition = definition.task(producer)
                .orElseThrow(() -> new ResultAccessException(
                        "FOREIGN_OR_UNKNOWN_TASK_REF",
                        "Producer-Referenz gehoert nicht zur JobDefinition: " + producer));
        if (!definitionId.equals(plan.definitionId())) {
            throw new ResultAccessException(
                    "FOREIGN_OR_UNKNOWN_TASK_REF",
                    "Plan und Ergebnisablage gehoeren zu verschiedenen Definitionen");
        }
        Set<String> predecessors = plan.dataPredecessors(consumerDefinition.id());
        if (!predecessors.contains(producerDefinition.id())) {
            throw new ResultAccessException(
                    "UNDECLARED_RESULT_DEPENDENCY",
                    "Task " + consumerDefinition.id()
                    + " reads " + producerDefinition.id()
                    + ", hat ihn aber nicht als Datenvorgaenger (dependsOn)");
        }
        // A declared predecessor can still lie outside the selected plan, in which case no state
        // was created for it.
        TaskState state = states.get(producerDefinition.id());
        if (state == null) {
            throw new ResultAccessException(
                    "RESULT_NOT_AVAILABLE",
                    "Task " + producerDefinition.id()
                    + " is not part of the selected plan");
        }
        return state;
    }

    /**
     * Unlike accessState, this resolves a single ref and checks no dependency; the lifecycle
     * methods and plain status queries use it.
     */
    private TaskState stateFor(TaskRef<?> ref) {
        TaskDefinition<?> task = definition.task(ref)
                .orElseThrow(() -> new ResultAccessException(
                        "FOREIGN_OR_UNKNOWN_TASK_REF",
                        "TaskRef does not belong to the JobDefinition: " + ref));
        TaskState state = states.get(task.id());
        if (state == null) {
            throw new ResultAccessException(
                    "RESULT_NOT_AVAILABLE",
                    "Task " + task.id() + " is not part of the selected plan");
        }
        return state;
    }

    /**
     * Mutable state for one task, whose defaults describe a PENDING task with no value, no times
     * and no failures. reason and failurePhase stay null until complete sets them from a
     * completion.
     */
    private static final class TaskState {
        private TaskStatus status = TaskStatus.PENDING;
        private ResultSlot slot = ResultSlot.NoValue.INSTANCE;
        private String reason;
        private Optional<CancelReason> cancelReason = Optional.empty();
        private String failurePhase;
        private Instant startedAt;
        private Optional<Instant> finishedAt = Optional.empty();
        private long startTicks;
        private long durationMillis;
        private Optional<FailureInfo> failure = Optional.empty();
        private List<FailureInfo> secondaryFailures = List.of();
        private final List<InvocationOutcome> invocations = new ArrayList<>();
    }
}
