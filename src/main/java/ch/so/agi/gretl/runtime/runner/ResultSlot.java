/*
 * Holds one task result as either a non-null Value or the NoValue singleton; sealing permits
 * exhaustive switches.
 */
package ch.so.agi.gretl.runtime.runner;

import java.util.Objects;

/** Geschlossener Behälter für ein einzelnes Aufgabenergebnis. */
public sealed interface ResultSlot permits ResultSlot.Value, ResultSlot.NoValue {
    record Value(Object value) implements ResultSlot {
        public Value { Objects.requireNonNull(value, "value"); }
    }
    enum NoValue implements ResultSlot { INSTANCE }
}
