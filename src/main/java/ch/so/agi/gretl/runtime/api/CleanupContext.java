package ch.so.agi.gretl.runtime.api;

/** Context eines Cleanups. */
public interface CleanupContext extends ContextView {
}
