package ch.so.agi.gretl.runtime.api;

/** Grund eines Abbruchs. */
public enum CancelReason {
    TIMEOUT,
    INTERRUPTED
}
