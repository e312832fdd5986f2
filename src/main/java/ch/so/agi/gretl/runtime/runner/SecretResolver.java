/*
 * Maps a secret alias to its value. none() yields a resolver that rejects every alias.
 */
package ch.so.agi.gretl.runtime.runner;

@FunctionalInterface
public interface SecretResolver {
    String resolve(String alias);

    static SecretResolver none() {
        return alias -> {
            throw new IllegalArgumentException("unknown secret alias: " + alias);
        };
    }
}
