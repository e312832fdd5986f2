package ch.so.agi.gretl.runtime.runner;

/** Control exception signalling that the job was finished with a reason. */
public final class FinishSignal extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String reason;

    public FinishSignal(String reason) {
        super("job finished: " + reason, null, false, false);
        this.reason = reason;
    }

    public String reason() { return reason; }
}
