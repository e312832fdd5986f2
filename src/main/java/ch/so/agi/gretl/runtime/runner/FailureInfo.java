/*
 * Copies a Throwable into an immutable record tree of type, shortened message, causes, suppressed
 * errors and at most 64 stack frames, limiting nesting depth, suppressed count and message length.
 * from walks the throwable graph through capture, tracking visited instances by identity so cycles
 * and repeats end in a placeholder. While withSourceFiles has bound a file-name-to-path map, the
 * canonical constructor rewrites matching frame and source file names to those paths, for every
 * nested node built inside the call too.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;
import ch.so.agi.gretl.runtime.api.DiagnosticInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/** Bounded throwable snapshot. */
public record FailureInfo(String id, String type, String message, List<FailureInfo> causes,
                          List<FailureInfo> suppressed, boolean truncated, List<Frame> frames,
                          boolean framesTruncated, Optional<SourceLocation> source,
                          Optional<DiagnosticInfo> diagnostic) {
    /**
     * Nesting stops at depth 16: a node there keeps its own frames and message but gets no
     * children.
     */
    private static final int MAX_DEPTH = 16;
    private static final int MAX_SUPPRESSED = 8;
    private static final int MAX_MESSAGE_CHARS = 2_048;
    // Maps file names seen in stack frames to their original paths while bound.
    private static final ScopedValue<Map<String, Path>> SOURCE_FILES = ScopedValue.newInstance();

    public FailureInfo {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("id must not be blank");
        if (type == null || type.isBlank()) throw new IllegalArgumentException("type must not be blank");
        // A null message becomes empty and the lists are copied, so the record holds no null or
        // mutable lists; the lists passed in must not be null, as List.copyOf rejects that.
        message = message == null ? "" : message;
        causes = List.copyOf(causes);
        suppressed = List.copyOf(suppressed);
        frames = List.copyOf(frames);
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(diagnostic, "diagnostic");

        // Replace known file names in frames and source with their original paths.
        if (SOURCE_FILES.isBound() && !SOURCE_FILES.get().isEmpty()) {
            Map<String, Path> files = SOURCE_FILES.get();
            frames = frames.stream()
                    .map(frame -> {
                        Path logical = files.get(frame.fileName());
                        if (logical == null) return frame;
                        return new Frame(frame.className(), frame.methodName(), logical.toString(), frame.lineNumber());
                    })
                    .toList();
            source = source.map(location -> {
                Path logical = files.get(location.file());
                return logical == null ? location
                        : new SourceLocation(logical.toString(), location.line(), location.column());
            });
        }
    }

    /** Creates a snapshot without diagnostic information. */
    public FailureInfo(String id, String type, String message, List<FailureInfo> causes,
                       List<FailureInfo> suppressed, boolean truncated, List<Frame> frames,
                       boolean framesTruncated, Optional<SourceLocation> source) {
        this(id, type, message, causes, suppressed, truncated, frames, framesTruncated, source, Optional.empty());
    }

    static <T> T withSourceFiles(Map<String, Path> files, Supplier<T> work) {
        // Binds an immutable copy of files only for the duration of work; Map.copyOf rejects null
        // keys or values.
        return ScopedValue.where(SOURCE_FILES, Map.copyOf(files)).call(work::get);
    }

    /** Captures a bounded view without walking cyclic graphs forever. */
    public static FailureInfo from(Throwable throwable) {
        if (throwable == null) throw new IllegalArgumentException("throwable must not be null");
        // Every node of one snapshot shares this random id, since capture passes it unchanged to
        // each child.
        return capture(throwable, new IdentityHashMap<>(), 0, UUID.randomUUID().toString());
    }

    private static FailureInfo capture(Throwable t, IdentityHashMap<Throwable, Boolean> seen,
                                       int depth, String id) {
        // seen spans the whole walk, so a throwable met a second time, through a real cycle or by
        // being both a cause and a suppressed entry, becomes a truncated placeholder without
        // frames.
        if (seen.put(t, Boolean.TRUE) != null) {
            return new FailureInfo(id, t.getClass().getName(), "[cyclic throwable reference]",
                    List.of(), List.of(), true, List.of(), false, Optional.empty(), Optional.empty());
        }
        boolean depthTruncated = depth >= MAX_DEPTH;
        List<FailureInfo> causes = new ArrayList<>();
        // Example: a chain of 20 causes keeps nodes at depths 0 to 16, and the deepest node's
        // truncated flag propagates up to the root.
        if (!depthTruncated && t.getCause() != null) causes.add(capture(t.getCause(), seen, depth + 1, id));
        List<FailureInfo> suppressed = new ArrayList<>();
        Throwable[] suppressedRaw = t.getSuppressed();
        // Only the first 8 suppressed errors are captured; more than that marks this node
        // truncated.
        boolean suppressedTruncated = suppressedRaw.length > MAX_SUPPRESSED;
        if (!depthTruncated) {
            for (int index = 0; index < Math.min(suppressedRaw.length, MAX_SUPPRESSED); index++)
                suppressed.add(capture(suppressedRaw[index], seen, depth + 1, id));
        }
        boolean causeTruncated = causes.stream().anyMatch(FailureInfo::truncated);
        boolean suppressedChildTruncated = suppressed.stream().anyMatch(FailureInfo::truncated);
        StackTraceElement[] stack = t.getStackTrace();
        int frameLimit = Math.min(stack.length, 64);
        List<Frame> frames = new ArrayList<>(frameLimit);
        for (int index = 0; index < frameLimit; index++) {
            StackTraceElement frame = stack[index];
            frames.add(new Frame(frame.getClassName(), frame.getMethodName(),
                    frame.getFileName(), frame.getLineNumber()));
        }
        // Prefers the first .groovy frame with a positive line number, otherwise the first frame
        // with a non-blank file name and positive line; the derived column is 0.
        Optional<SourceLocation> source = frames.stream()
                .filter(frame -> frame.fileName() != null && frame.fileName().endsWith(".groovy") && frame.lineNumber() > 0)
                .findFirst()
                .or(() -> frames.stream()
                        .filter(frame -> frame.fileName() != null && !frame.fileName().isBlank() && frame.lineNumber() > 0)
                        .findFirst())
                .map(frame -> new SourceLocation(frame.fileName(), frame.lineNumber(), 0));
        // A SourceLocatedFailure that declares a location overrides the stack-derived one.
        if (t instanceof SourceLocatedFailure located) {
            Optional<SourceLocation> declaredSource = located.failureSource();
            if (declaredSource.isPresent()) source = declaredSource;
        }
        String name = t.getClass().getName();
        String shortMessage = shorten(t.getMessage());
        // truncated reflects depth, suppressed count and child truncation only; cut frames are
        // reported through framesTruncated, and a shortened message sets neither.
        boolean truncated = depthTruncated || suppressedTruncated || causeTruncated || suppressedChildTruncated;
        return new FailureInfo(id, name, shortMessage, causes, suppressed, truncated, frames,
                stack.length > frameLimit, source,
                t instanceof DiagnosticCarrier carrier ? Optional.of(carrier.diagnostic()) : Optional.empty());
    }

    private static String shorten(String message) {
        if (message == null) return "";
        // Example: a 3,000-character message keeps its first 2,048 characters followed by an
        // ellipsis and [truncated].
        return message.length() <= MAX_MESSAGE_CHARS
                ? message : message.substring(0, MAX_MESSAGE_CHARS) + '\u2026' + "[truncated]";
    }

    public record Frame(String className, String methodName, String fileName, int lineNumber) {
        public Frame {
            className = className == null ? "" : className;
            methodName = methodName == null ? "" : methodName;
            fileName = fileName == null ? "" : fileName;
        }
    }
}
