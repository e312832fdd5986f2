package ch.so.agi.gretl.runtime.api;

/** Fehler, der einen Befund traegt. */
public interface DiagnosticCarrier {
    DiagnosticInfo diagnostic();
}
