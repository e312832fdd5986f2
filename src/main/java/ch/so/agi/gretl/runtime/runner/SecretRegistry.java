/*
 * Collects the distinct secret values of one run, up to 256 values of at most 65536 characters
 * each. register returns its argument unchanged, and values hands out an unmodifiable snapshot.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ContextAccessException;

import java.util.ArrayList;
import java.util.List;

public final class SecretRegistry {
    private static final int MAX_VALUES = 256;
    private static final int MAX_VALUE_CHARS = 64 * 1024;
    private final List<String> values = new ArrayList<>();

    public String register(String value) {
        if (value == null) {
            throw new IllegalArgumentException("secret value must not be null");
        }
        if (value.length() > MAX_VALUE_CHARS) {
            throw new ContextAccessException(
                    "SECRET_LIMIT",
                    "Secret value exceeds the run limit of 65536 characters");
        }
        // A value already stored is accepted even at the cap, because it adds no entry.
        if (!values.contains(value) && values.size() >= MAX_VALUES) {
            throw new ContextAccessException(
                    "SECRET_LIMIT",
                    "The run has reached the limit of 256 registered secrets");
        }
        // Each value is stored once, so registering it twice leaves the size unchanged.
        if (!values.contains(value)) {
            values.add(value);
        }
        return value;
    }

    public List<String> values() {
        // The copy means later registrations do not change a list returned earlier.
        return List.copyOf(values);
    }
}
