/*
 * Reads ticks from System.nanoTime through the enum's single shared instance.
 */
package ch.so.agi.gretl.runtime.runner;

public enum SystemMonotonicClock implements MonotonicClock {
    INSTANCE;

    @Override
    public long ticks() {
        return System.nanoTime();
    }
}
