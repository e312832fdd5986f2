/*
 * Combines a run's cancellation state, an optional deadline on a monotonic clock and a separate
 * finish request, and serves as both time budget and cancellation token. The first cancel reason
 * requested is kept. Deadline expiry and thread interruption also count as cancellation when
 * queried. throwIfCancellationRequested records them as observed. checkBeforeWork throws
 * TaskCancelledException for cancellation first and FinishSignal for a finish request second.
 * childBudget derives per-task budgets capped by both a local limit and the run deadline.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/** Zentrale Signalbox für lokale und globale Grenzen. */
public final class RunControl implements TimeBudget, CancellationToken {
    private final MonotonicClock clock;
    /**
     * Absolute tick value at which the run expires; empty means no timeout.
     */
    private final OptionalLong deadlineTicks;
    /**
     * Volatile so checks on other threads see a cancel request without locking; it is assigned
     * only inside synchronized requestCancel.
     */
    private volatile CancelReason cancelReason;
    /**
     * Set once a check has acted on a cancellation, as opposed to a mere request.
     */
    private volatile boolean cancellationObserved;
    private volatile boolean interrupted;
    private String finishReason;
    private TimeBudget completionBudget;

    /**
     * Lazily creates a 30-second budget on the same clock, independent of this run's deadline and
     * cancel state; synchronized so concurrent callers receive the same instance.
     */
    public synchronized TimeBudget completionBudget() {
        if (completionBudget == null) {
            completionBudget = new RunControl(clock, Optional.of(Duration.ofSeconds(30)));
        }
        return completionBudget;
    }

    /**
     * A duration too large for nanoseconds, or a deadline past Long.MAX_VALUE, saturates to
     * Long.MAX_VALUE instead of overflowing; for example, now 100 with a 5-second timeout gives
     * deadline 5_000_000_100.
     */
    public RunControl(MonotonicClock clock, Optional<Duration> timeout) {
        this.clock = Objects.requireNonNull(clock, "clock");
        if (timeout == null || timeout.isEmpty()) {
            this.deadlineTicks = OptionalLong.empty();
        } else {
            Duration duration = timeout.orElseThrow();
            if (duration.isZero() || duration.isNegative()) {
                throw new IllegalArgumentException("timeout must be positive");
            }
            long now = clock.ticks();
            long nanos;
            try {
                nanos = duration.toNanos();
            } catch (ArithmeticException overflow) {
                nanos = Long.MAX_VALUE;
            }
            long deadline;
            try {
                deadline = Math.addExact(now, nanos);
            } catch (ArithmeticException overflow) {
                deadline = Long.MAX_VALUE;
            }
            this.deadlineTicks = OptionalLong.of(deadline);
        }
    }

    /**
     * INTERRUPTED is flagged even when an earlier reason was already kept, so interrupted()
     * reports it regardless of which reason won.
     */
    public synchronized void requestCancel(CancelReason reason) {
        Objects.requireNonNull(reason, "reason");
        if (reason == CancelReason.INTERRUPTED) {
            interrupted = true;
        }
        if (cancelReason == null) {
            cancelReason = reason;
        }
    }

    /**
     * Only the first non-blank finish reason is kept; later calls are ignored.
     */
    public void requestFinish(String reason) {
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("finish reason must not be blank");
        }
        if (finishReason == null) finishReason = reason;
    }

    public boolean isFinishRequested() { return finishReason != null; }

    public Optional<String> finishReason() { return Optional.ofNullable(finishReason); }

    public void checkBeforeWork() {
        throwIfCancellationRequested();
        if (finishReason != null) throw new FinishSignal(finishReason);
    }

    public ControlSnapshot snapshot() {
        return new ControlSnapshot(Optional.ofNullable(cancelReason), finishReason != null,
                Optional.ofNullable(finishReason), expired());
    }

    public boolean isCancellationRequested() {
        return reason().isPresent();
    }

    /**
     * Priority runs from an explicit reason, to deadline expiry as TIMEOUT, to the current
     * thread's interrupt flag; this query leaves both the interrupt flag and the observed flag
     * untouched.
     */
    public Optional<CancelReason> reason() {
        if (cancelReason != null) return Optional.of(cancelReason);
        if (expired()) return Optional.of(CancelReason.TIMEOUT);
        if (Thread.currentThread().isInterrupted()) {
            return Optional.of(CancelReason.INTERRUPTED);
        }
        return Optional.empty();
    }

    void checkBeforeWork(TimeBudget budget) {
        checkCancellation(budget);
        if (finishReason != null) throw new FinishSignal(finishReason);
    }

    /**
     * An expired child budget is recorded as a TIMEOUT cancel on the run, so later checks against
     * the whole run also see it.
     */
    void checkCancellation(TimeBudget budget) {
        if (budget.expired()) observeCancel(CancelReason.TIMEOUT);
        throwIfCancellationRequested();
    }

    boolean cancellationObserved() {
        return cancellationObserved;
    }

    void observeCancel(CancelReason reason) {
        requestCancel(reason);
        cancellationObserved = true;
    }

    boolean interrupted() {
        return interrupted;
    }

    /**
     * Unlike reason(), this clears the thread's interrupt flag and stores TIMEOUT or INTERRUPTED
     * as the kept reason, so the cancellation persists after the flag is cleared.
     */
    public void throwIfCancellationRequested() throws TaskCancelledException {
        if (cancelReason != null) {
            cancellationObserved = true;
            throw new TaskCancelledException(cancelReason);
        }
        if (expired()) {
            observeCancel(CancelReason.TIMEOUT);
            throw new TaskCancelledException(CancelReason.TIMEOUT);
        }
        if (Thread.currentThread().isInterrupted()) {
            Thread.interrupted();
            observeCancel(CancelReason.INTERRUPTED);
            throw new TaskCancelledException(CancelReason.INTERRUPTED);
        }
    }

    @Override
    public Optional<Duration> remaining() {
        if (deadlineTicks.isEmpty()) return Optional.empty();
        // Clamped at zero, so an expired deadline reports Duration.ZERO instead of a negative
        // value.
        long remaining = Math.max(0, deadlineTicks.getAsLong() - clock.ticks());
        return Optional.of(Duration.ofNanos(remaining));
    }

    @Override
    public boolean expired() {
        return deadlineTicks.isPresent() && clock.ticks() >= deadlineTicks.getAsLong();
    }

    /**
     * The child expires when its own limit or the run deadline passes, but a cancel request on the
     * run does not mark it expired. remaining returns the smaller of the two, so 10 s left locally
     * and 4 s left on the run gives 4 s.
     */
    public TimeBudget childBudget(Duration localLimit) {
        Objects.requireNonNull(localLimit, "localLimit");
        if (localLimit.isZero() || localLimit.isNegative()) {
            throw new IllegalArgumentException("local limit must be positive");
        }
        long start = clock.ticks();
        long localNanos;
        try {
            localNanos = localLimit.toNanos();
        } catch (ArithmeticException overflow) {
            localNanos = Long.MAX_VALUE;
        }
        long localDeadline;
        try {
            localDeadline = Math.addExact(start, localNanos);
        } catch (ArithmeticException overflow) {
            localDeadline = Long.MAX_VALUE;
        }
        long finalLocalDeadline = localDeadline;
        return new TimeBudget() {
            @Override
            public Optional<Duration> remaining() {
                Optional<Duration> parent = RunControl.this.remaining();
                long localRemaining = Math.max(0, finalLocalDeadline - clock.ticks());
                Duration local = Duration.ofNanos(localRemaining);
                if (parent.isEmpty()) return Optional.of(local);
                return Optional.of(parent.get().compareTo(local) <= 0
                        ? parent.get() : local);
            }

            @Override
            public boolean expired() {
                return localRemainingExpired() || RunControl.this.expired();
            }

            private boolean localRemainingExpired() {
                return clock.ticks() >= finalLocalDeadline;
            }
        };
    }
}
