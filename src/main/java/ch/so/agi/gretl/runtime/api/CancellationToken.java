package ch.so.agi.gretl.runtime.api;

import java.util.Optional;

/** Kooperative Sicht auf einen angeforderten Abbruch. */
public interface CancellationToken {
    boolean isCancellationRequested();

    Optional<CancelReason> reason();

    void throwIfCancellationRequested();
}
