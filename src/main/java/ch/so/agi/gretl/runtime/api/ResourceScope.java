package ch.so.agi.gretl.runtime.api;

/** Schliesst uebergebene Ressourcen am Ende des Scopes in umgekehrter Reihenfolge. */
public interface ResourceScope {
    <T extends AutoCloseable> T manage(T resource);
}
