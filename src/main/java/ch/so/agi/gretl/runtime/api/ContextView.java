/*
 * Declares what every runtime context offers: its identity, parameters and config, path
 * resolution, logging and diagnostics, secrets, cancellation, time budget, resources and progress
 * reports. TaskContext builds on it with task-specific calls.
 */
package ch.so.agi.gretl.runtime.api;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/** Gemeinsame Sicht aller Runtime-Contexte auf Daten, Pfade, Steuerung und Telemetrie. */
public interface ContextView {
    ExecutionIdentity identity();

    Object parameter(String name);

    <T> T parameter(String name, Class<T> type);

    Map<String, Object> config(String alias);

    Path file(String path);

    Path path(String path);

    Path workPath(String relativePath) throws IOException;

    TaskLogger log();

    void report(Diagnostic diagnostic);

    /**
     * The returned SecretValue resolves only on reveal() and prints as masked.
     */
    SecretValue secret(String alias);

    String sensitive(String value);

    CancellationToken cancellation();

    TimeBudget budget();

    ResourceScope resources();

    void progress(Progress progress);
}
