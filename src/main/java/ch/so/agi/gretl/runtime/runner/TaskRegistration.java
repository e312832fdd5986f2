package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Registration record constructed by the fluent DSL before freezing.
 *
 * @param id unique logical task ID
 * @param resultType result type
 * @param description human-readable summary
 * @param dependsOn typed or named value dependencies
 * @param after typed or named execution-order dependencies
 * @param condition activation condition; {@code null} means always
 * @param timeout optional timeout
 * @param body work body
 * @param operation optional declared operation type
 * @param source source location
 * @param <R> result type
 */
public record TaskRegistration<R>(
        String id,
        Class<R> resultType,
        String description,
        List<TaskLink> dependsOn,
        List<TaskLink> after,
        TaskCondition condition,
        Duration timeout,
        TaskBody<R> body,
        OperationType<?, R> operation,
        SourceLocation source
) {
    public TaskRegistration {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        Objects.requireNonNull(resultType, "resultType");
        description = description == null || description.isBlank() ? id : description;
        dependsOn = List.copyOf(dependsOn);
        after = List.copyOf(after);
        Objects.requireNonNull(body, "body");
        source = source == null ? SourceLocation.unknown() : source;
        if (timeout != null && (timeout.isZero() || timeout.isNegative())) {
            throw new IllegalArgumentException("timeout must be positive");
        }
    }

    /**
     * Starts a fluent builder.
     * @param id task ID
     * @param resultType result type
     * @param <R> result type
     * @return builder
     */
    public static <R> Builder<R> builder(String id, Class<R> resultType) {
        return new Builder<>(id, resultType);
    }

    /**
     * Fluent DSL builder.
     *
     * @param <R> result type
     */
    public static final class Builder<R> {

        private final String id;
        private final Class<R> resultType;
        private String description;
        private final List<TaskLink> dependsOn = new ArrayList<>();
        private final List<TaskLink> after = new ArrayList<>();
        private TaskCondition condition;
        private Duration timeout;
        private TaskBody<R> body;
        private OperationType<?, R> operation;
        private SourceLocation source = SourceLocation.unknown();

        public Builder(String id, Class<R> resultType) {
            this.id = id;
            this.resultType = resultType;
        }

        /**
         * Sets the description.
         * @param value description
         * @return builder
         */
        public Builder<R> description(String value) {
            this.description = value;
            return this;
        }

        /**
         * Adds deferred dependencies by ID.
         * @param taskIds dependency IDs
         * @return builder
         */
        public Builder<R> dependsOn(String... taskIds) {
            for (String taskId : taskIds) {
                dependsOn.add(TaskLink.named(taskId));
            }
            return this;
        }

        /**
         * Adds type-correlated public dependencies.
         * @param refs dependencies
         * @return builder
         */
        public Builder<R> dependsOn(TaskRef<?>... refs) {
            for (TaskRef<?> ref : refs) {
                dependsOn.add(TaskLink.of(ref));
            }
            return this;
        }

        /**
         * Adds explicit dependency links.
         * @param links dependency links
         * @return builder
         */
        public Builder<R> dependsOn(TaskLink... links) {
            dependsOn.addAll(List.of(links));
            return this;
        }

        /**
         * Adds explicit dependency links.
         * @param links dependency links
         * @return builder
         */
        public Builder<R> dependsOn(List<TaskLink> links) {
            dependsOn.addAll(links);
            return this;
        }

        /**
         * Adds execution-order dependencies by ID.
         * @param taskIds predecessor IDs
         * @return builder
         */
        public Builder<R> after(String... taskIds) {
            for (String taskId : taskIds) {
                after.add(TaskLink.named(taskId));
            }
            return this;
        }

        /**
         * Adds type-correlated execution-order constraints.
         * @param refs predecessors
         * @return builder
         */
        public Builder<R> after(TaskRef<?>... refs) {
            for (TaskRef<?> ref : refs) {
                after.add(TaskLink.of(ref));
            }
            return this;
        }

        /**
         * Adds explicit execution-order links.
         * @param links predecessor links
         * @return builder
         */
        public Builder<R> after(TaskLink... links) {
            after.addAll(List.of(links));
            return this;
        }

        /**
         * Adds explicit execution-order links.
         * @param links predecessor links
         * @return builder
         */
        public Builder<R> after(List<TaskLink> links) {
            after.addAll(links);
            return this;
        }

        /**
         * Sets the activation condition.
         * @param condition condition
         * @return builder
         */
        public Builder<R> when(TaskCondition condition) {
            this.condition = condition;
            return this;
        }

        /**
         * Sets the timeout.
         * @param value positive duration
         * @return builder
         */
        public Builder<R> timeout(Duration value) {
            this.timeout = value;
            return this;
        }

        /**
         * Sets the work body.
         * @param value body
         * @return builder
         */
        public Builder<R> body(TaskBody<R> value) {
            this.body = value;
            return this;
        }

        /**
         * Declares an operation for the validation phase.
         * @param value operation type
         * @return builder
         */
        public Builder<R> operation(OperationType<?, R> value) {
            this.operation = value;
            return this;
        }

        /**
         * Overrides the captured source location.
         * @param value source location
         * @return builder
         */
        public Builder<R> source(SourceLocation value) {
            this.source = value;
            return this;
        }

        /**
         * Builds the registration.
         * @return registration
         */
        public TaskRegistration<R> build() {
            return new TaskRegistration<>(
                    id, resultType, description, dependsOn, after,
                    condition, timeout, body, operation, source);
        }
    }
}
