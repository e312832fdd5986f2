package ch.so.agi.gretl.runtime.runner;

/** Auflösungsmodus der Parameterauflösung. */
public enum ParameterMode {
    /** Ausführung: alle Pflichtparameter müssen bereitstehen. */
    RUN(true),
    /** Prüfung: keine vollständige Parametermenge erforderlich. */
    CHECK(false),
    /** Planung: keine vollständige Parametermenge erforderlich. */
    PLAN(false);

    private final boolean complete;

    ParameterMode(boolean complete) {
        this.complete = complete;
    }

    public boolean requiresCompleteSet() {
        return complete;
    }
}
