package ch.so.agi.gretl.runtime.api;

import java.util.Objects;

/** Befund, den ein Fehler in seine Fehlerbeschreibung mitnimmt. */
public record DiagnosticInfo(Diagnostic diagnostic) {
    public DiagnosticInfo {
        Objects.requireNonNull(diagnostic, "diagnostic");
    }
}
