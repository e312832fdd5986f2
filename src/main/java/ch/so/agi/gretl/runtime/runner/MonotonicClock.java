/*
 * Single-method source of tick counts, so a lambda can supply it.
 */
package ch.so.agi.gretl.runtime.runner;

@FunctionalInterface
public interface MonotonicClock { long ticks(); }
