/*
 * Makes deep, read-only copies of JSON-like maps: map copies the top level, and value recurses
 * into nested maps and lists.
 */
package ch.so.agi.gretl.runtime.runner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tiefe, unveraenderliche Kopie JSON-artiger Werte. */
final class ImmutableJson {
    private ImmutableJson() {
    }

    static Map<String, Object> map(Map<String, Object> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        // LinkedHashMap keeps the key order of the source, and null values pass through unchanged.
        source.forEach((key, value) -> copy.put(key, value(value)));
        return Collections.unmodifiableMap(copy);
    }

    private static Object value(Object value) {
        if (value instanceof Map<?, ?> nested) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            nested.forEach((key, item) -> copy.put(key, value(item)));
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(item -> copy.add(value(item)));
            return Collections.unmodifiableList(copy);
        }
        // Other values, including sets and arrays, are returned as is and stay shared with the
        // source.
        return value;
    }
}
