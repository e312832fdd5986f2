package ch.so.agi.gretl.runtime.runner;

/**
 * Lifecycle states of a context: active, closing and closed.
 */
enum ContextState {
    ACTIVE,
    CLOSING,
    CLOSED
}
