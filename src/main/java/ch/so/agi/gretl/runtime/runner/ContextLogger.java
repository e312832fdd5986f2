/*
 * Task logger bound to one context that forwards each log call to the run environment with the
 * context's identity, operation id and fixed base attributes. Per-call fields are merged over the
 * base attributes, and once the supplied closed check reports true the event is renamed and the
 * requested name is kept as an attribute.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.TaskLogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * Inhaltlicher Eingang eines einzelnen Contexts; nachtraegliches Loggen beschreibt
 * weiterhin den bereits beendeten Contextumfang und bleibt ausdruecklich markiert.
 */
final class ContextLogger implements TaskLogger {
    private final RunEnvironment environment;
    private final ExecutionIdentity identity;
    private final Optional<String> operationId;
    private final Map<String, String> baseAttributes;
    /**
     * Queried on every log call, so the logger reacts when its context closes after construction.
     */
    private final BooleanSupplier closed;

    ContextLogger(
            RunEnvironment environment,
            ExecutionIdentity identity,
            Optional<String> operationId,
            Map<String, String> baseAttributes,
            BooleanSupplier closed
    ) {
        this.environment = environment;
        this.identity = identity;
        this.operationId = operationId;
        this.baseAttributes = Map.copyOf(baseAttributes);
        this.closed = closed;
    }

    @Override
    public boolean isEnabled(LogLevel level) {
        // Every level reports enabled, so callers never skip a log call on this logger's account.
        return true;
    }

    @Override
    public void log(
            LogLevel level,
            String eventName,
            String message,
            Map<String, String> fields,
            Throwable cause
    ) {
        Objects.requireNonNull(level, "level");
        if (eventName == null || eventName.isBlank()) {
            throw new IllegalArgumentException("eventName must not be blank");
        }
        if (message == null) {
            throw new IllegalArgumentException("message must not be null");
        }
        Objects.requireNonNull(fields, "fields");
        Map<String, String> attributes = new LinkedHashMap<>(baseAttributes);
        // Call fields override base attributes with the same key; for example base {step=a} with
        // fields {step=b} yields step=b.
        attributes.putAll(fields);
        String event = eventName;
        if (closed.getAsBoolean()) {
            // After close the event is emitted as gretl.late_log, and original.event_name records
            // the requested name, overwriting any field with that key.
            attributes.put("original.event_name", eventName);
            event = "gretl.late_log";
        }
        environment.emit(
                event,
                level,
                identity,
                operationId,
                null,
                null,
                0L,
                message,
                attributes,
                Optional.ofNullable(cause).map(FailureInfo::from)
        );
    }
}
