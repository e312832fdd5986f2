/*
 * Context for cleanup callbacks, built with the environment's identity for null arguments and logs
 * tagged with cleanup.name. Cancellation, execution checks and the cancel reason look only at the
 * time budget, not at the environment control. Close failures are returned unchanged. The work
 * directory is prepared lazily on the first workPath call.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.CleanupContext;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * Arbeitskontext fuer Cleanup-Callbacks; bricht nur bei abgelaufenem Budget ab.
 */
final class CleanupContextImpl extends BaseContext implements CleanupContext {
    @FunctionalInterface
    interface DirectoryPreparation {
        void prepare() throws IOException;
    }

    private final DirectoryPreparation prepareDirectory;
    /**
     * Set only after prepare returns, so a failed preparation is attempted again on the next
     * workPath call.
     */
    private boolean directoryReady;

    CleanupContextImpl(
            RunEnvironment environment,
            Path workBase,
            CloseStack closeStack,
            TimeBudget budget,
            String cleanupName,
            DirectoryPreparation prepareDirectory
    ) {
        super(
                environment,
                environment.identity(null, null),
                workBase,
                closeStack,
                budget,
                Optional.empty(),
                Map.of("cleanup.name", cleanupName)
        );
        this.prepareDirectory = prepareDirectory;
    }

    @Override
    public Path workPath(String relativePath) throws IOException {
        // Runs before preparation, so a closed or expired context never prepares the directory.
        checkWork();
        if (!directoryReady) {
            prepareDirectory.prepare();
            directoryReady = true;
        }
        return super.workPath(relativePath);
    }

    @Override
    void checkExecution() {
        // Through checkWork, this makes budget expiry the only thing that stops new cleanup work.
        checkCancellation();
    }

    @Override
    void checkCancellation() {
        // Reads budget(), so after markClosed the snapshot's expired flag decides the outcome.
        if (budget().expired()) {
            throw new TaskCancelledException(CancelReason.TIMEOUT);
        }
    }

    @Override
    Throwable observeCloseFailure(Throwable failure) {
        // Nothing is reported to the control, and interrupts are not wrapped.
        return failure;
    }

    @Override
    Optional<CancelReason> currentCancellationReason() {
        return budget().expired()
                ? Optional.of(CancelReason.TIMEOUT)
                : Optional.empty();
    }
}
