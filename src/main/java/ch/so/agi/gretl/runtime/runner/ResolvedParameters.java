/*
 * Holds the result of parameter resolution as copies made at construction, so later changes to the
 * caller's collections do not show through. values keeps insertion order and may hold null values,
 * while the other three collections come from copyOf, which rejects null elements.
 */
package ch.so.agi.gretl.runtime.runner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unveränderliches Ergebnis der Parameterauflösung.
 */
public record ResolvedParameters(
        Map<String, Object> values,
        Map<String, ParameterSource> sources,
        List<String> missingRequired,
        Set<String> declaredNames) {

    public ResolvedParameters {
        values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        sources = Map.copyOf(sources);
        missingRequired = List.copyOf(missingRequired);
        declaredNames = Set.copyOf(declaredNames);
    }

    public Object get(String name) {
        return values.get(name);
    }

    /**
     * Checks the key, so this returns true for a name resolved to null.
     */
    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public ParameterSource source(String name) {
        // A name with no recorded source, declared or not, is reported as MISSING.
        return sources.getOrDefault(name, ParameterSource.MISSING);
    }

    public enum ParameterSource {
        DEFAULT,
        RUNTIME_CONFIG,
        PARAMETER_FILE,
        COMMAND_LINE,
        MISSING
    }
}
