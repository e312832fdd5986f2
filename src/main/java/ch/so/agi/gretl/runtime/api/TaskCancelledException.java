/*
 * Runtime exception raised for cancelled work, keeping the CancelReason it was created with.
 */
package ch.so.agi.gretl.runtime.api;

import java.io.Serial;
import java.util.Objects;

/** Signalisiert, dass die laufende Arbeit abgebrochen wurde. */
public final class TaskCancelledException extends RuntimeException {
    @Serial private static final long serialVersionUID = 1L;
    private final CancelReason reason;

    public TaskCancelledException(CancelReason reason) {
        // super must come first, so the message is built before requireNonNull rejects a null
        // reason.
        super("cancelled: " + reason);
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public CancelReason reason() {
        return reason;
    }
}
