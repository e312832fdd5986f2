/*
 * Creates one directory per run under a normalized work root and hands out task, cleanup and
 * invocation subdirectories beneath it. After the run, it deletes the run directory unless the
 * retention mode keeps it. Each directory a Workspace creates is recorded with its file key and,
 * where the file system supports them, its creation time. Later accesses reread these attributes
 * without following links and fail when they differ, so a directory replaced by another directory
 * or a link is detected. Directories are created owner-only where POSIX permissions are supported,
 * else with platform defaults.
 */
package ch.so.agi.gretl.runtime.runner;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Creates deterministic, private run workspaces under one explicit work root. */
public final class WorkspaceManager {

    private final Path workRoot;

    public WorkspaceManager(Path workRoot) {
        // Normalizing once here makes the startsWith checks below compare against a canonical
        // absolute prefix.
        this.workRoot = Objects.requireNonNull(workRoot, "workRoot")
                .toAbsolutePath()
                .normalize();
    }

    public Workspace openRun(UUID runId) throws IOException {
        Objects.requireNonNull(runId, "runId");
        Path root = workRoot.resolve(runId.toString()).normalize();
        if (!root.startsWith(workRoot)) {
            throw new IOException("run workspace escapes work root");
        }
        // Missing parents of the work root are created, and an existing work root is accepted.
        createPrivateDirectories(workRoot);
        // Fails with FileAlreadyExistsException if the run directory already exists, so a run
        // never adopts a directory it did not create.
        createPrivateDirectory(root);
        return new Workspace(this, root);
    }

    public boolean applyRetention(
            Workspace workspace,
            RunStatus status,
            KeepWork mode
    ) throws IOException {
        Objects.requireNonNull(workspace, "workspace");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(mode, "mode");
        // Identity comparison ties the workspace to the manager whose work root it was opened
        // under.
        if (workspace.owner != this) {
            throw new IOException("workspace belongs to another manager");
        }
        // Verification comes before deletion, so a replaced run root throws instead of being
        // deleted.
        workspace.verifyOwnedDirectory(workspace.runRoot());
        // Returns true when the directory is kept and false after it has been removed.
        if (mode.retain(status)) {
            return true;
        }
        deleteRecursively(workspace.runRoot());
        return false;
    }

    public Path workRoot() {
        return workRoot;
    }

    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        // walkFileTree does not follow links by default, so a link inside the run is deleted as an
        // entry rather than through its target.
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(
                    Path file,
                    BasicFileAttributes attributes
            ) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(
                    Path directory,
                    IOException failure
            ) throws IOException {
                // Rethrows a directory listing error instead of deleting a directory whose
                // contents may remain.
                if (failure != null) {
                    throw failure;
                }
                // Directories are removed in post-order, after all their entries.
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static void createPrivateDirectories(Path path) throws IOException {
        try {
            // Some file systems do not support POSIX attributes and throw
            // UnsupportedOperationException, which selects the plain fallback.
            Files.createDirectories(path, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rwx------")));
        } catch (UnsupportedOperationException ignored) {
            Files.createDirectories(path);
        }
    }

    /**
     * Unlike createPrivateDirectories, this throws if anything already exists at the path.
     */
    private static void createPrivateDirectory(Path path) throws IOException {
        try {
            Files.createDirectory(path, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rwx------")));
        } catch (UnsupportedOperationException ignored) {
            Files.createDirectory(path);
        }
    }

    /** Deterministic workspace paths for one run. */
    public static final class Workspace {
        private final WorkspaceManager owner;
        private final Path runRoot;
        /**
         * Maps every directory this workspace created to the identity read right after creation.
         */
        private final Map<Path, DirectoryIdentity> ownedDirectories = new HashMap<>();
        /**
         * True only when the probe in the constructor shows that the file system reports real
         * creation times.
         */
        private final boolean creationTimes;

        private Workspace(WorkspaceManager owner, Path runRoot) throws IOException {
            this.owner = owner;
            this.runRoot = runRoot;
            // A file system without creation times reports the modification time in their place.
            FileTime modified = Files.getLastModifiedTime(runRoot, LinkOption.NOFOLLOW_LINKS);
            // If creationTime merely mirrors the modification time, it now also reads as epoch 0,
            // and the equality below exposes this; the original time is restored afterwards.
            Files.setLastModifiedTime(runRoot, FileTime.fromMillis(0));
            BasicFileAttributes attributes = Files.readAttributes(
                    runRoot, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            Files.setLastModifiedTime(runRoot, modified);
            this.creationTimes = !attributes.creationTime().equals(attributes.lastModifiedTime());
            // The run root is recorded first, so every later check has a baseline for it.
            ownedDirectories.put(runRoot, DirectoryIdentity.read(runRoot, creationTimes));
        }

        public Path runRoot() {
            return runRoot;
        }

        public Path taskDirectory(int registrationIndex) throws IOException {
            // Index 7 gives task-000007; indices above 999999 simply get more digits.
            Path path = runRoot.resolve("task-%06d".formatted(registrationIndex)).normalize();
            if (!path.startsWith(runRoot)) {
                throw new IOException("task workspace escapes run root");
            }
            return openOwnedDirectory(path);
        }

        public Path cleanupDirectory(int cleanupIndex) throws IOException {
            // Index 2 gives cleanup-002.
            Path path = runRoot.resolve("cleanup-%03d".formatted(cleanupIndex)).normalize();
            if (!path.startsWith(runRoot)) {
                throw new IOException("cleanup workspace escapes run root");
            }
            return openOwnedDirectory(path);
        }

        public Path invocationDirectory(int registrationIndex, String invocationId)
                throws IOException {
            // Only letters, digits, underscore, dot and hyphen are allowed; "." and ".." are
            // rejected because they would resolve to the task directory or the run root.
            if (invocationId == null || !invocationId.matches("[A-Za-z0-9_.-]+")
                    || invocationId.equals(".") || invocationId.equals("..")) {
                throw new IOException("unsafe invocation id");
            }
            // The task directory is opened or verified first, so the invocation directory's parent
            // is an owned directory.
            Path task = taskDirectory(registrationIndex);
            Path path = task.resolve(invocationId).normalize();
            if (!path.startsWith(task)) {
                throw new IOException("invocation workspace escapes task root");
            }
            return openOwnedDirectory(path);
        }

        void prepareWorkPath(Path workBase, Path requestedPath) throws IOException {
            // Path.startsWith compares name elements lexically, so callers must pass normalized
            // paths for this to mean containment.
            if (!workBase.startsWith(runRoot) || !requestedPath.startsWith(workBase)) {
                throw new IOException("work path escapes owned workspace");
            }
            verifyOwnedDirectory(runRoot);
            // Every ancestor from workBase up to, but excluding, runRoot must be a recorded
            // directory, so workBase must have been handed out by this workspace.
            for (Path ancestor = workBase; !ancestor.equals(runRoot); ancestor = ancestor.getParent()) {
                verifyOwnedDirectory(ancestor);
            }
            // Creates the missing directories between workBase and the file's parent; for
            // workBase/a/b/out.txt it creates a, then b, neither of which is recorded as owned.
            Path parent = requestedPath.getParent();
            if (parent != null && parent.startsWith(workBase)) {
                Path current = workBase;
                for (Path segment : workBase.relativize(parent)) {
                    // When the parent equals workBase, relativize yields an empty path whose only
                    // element is the empty name.
                    if (segment.toString().isEmpty()) {
                        continue;
                    }
                    current = current.resolve(segment);
                    try {
                        createPrivateDirectory(current);
                    } catch (FileAlreadyExistsException alreadyExists) {
                        // An existing directory is reused, while an existing file or link is
                        // rejected.
                        if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                            throw new IOException(
                                    "work path parent is not a directory: " + current,
                                    alreadyExists);
                        }
                    }
                }
            }
            // The requested path itself is never created here, only checked not to be a link.
            if (Files.isSymbolicLink(requestedPath)) {
                throw new IOException("work path must not be a symbolic link: " + requestedPath);
            }
        }

        private Path openOwnedDirectory(Path path) throws IOException {
            verifyOwnedDirectory(runRoot);
            // Repeated requests for the same directory re-verify it instead of creating it again.
            if (ownedDirectories.containsKey(path)) {
                verifyOwnedDirectory(path);
                return path;
            }
            // Throws if something already sits at the path, so a directory or link placed there
            // beforehand is never adopted.
            createPrivateDirectory(path);
            ownedDirectories.put(path, DirectoryIdentity.read(path, creationTimes));
            return path;
        }

        private void verifyOwnedDirectory(Path path) throws IOException {
            DirectoryIdentity expected = ownedDirectories.get(path);
            // Unrecorded paths fail the same way as replaced ones.
            if (expected == null || !expected.equals(DirectoryIdentity.read(path, creationTimes))) {
                throw new IOException("owned workspace directory was replaced: " + path);
            }
        }
    }

    private record DirectoryIdentity(Object fileKey, FileTime creationTime) {
        static DirectoryIdentity read(Path path, boolean creationTimes) throws IOException {
            BasicFileAttributes attributes = Files.readAttributes(
                    path,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            // With NOFOLLOW_LINKS a symbolic link is not reported as a directory, so links fail
            // here.
            if (!attributes.isDirectory()) {
                throw new IOException("workspace path is not an owned directory: " + path);
            }
            // The creation time is stored as null when unreliable, so equality then compares only
            // the file key.
            return new DirectoryIdentity(attributes.fileKey(), creationTimes ? attributes.creationTime() : null);
        }
    }
}
