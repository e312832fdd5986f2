package ch.so.agi.gretl.runtime.api;

import java.util.Objects;
import java.util.function.Supplier;

/** Geheimer Wert, der erst beim Lesen aufgeloest wird und sich nicht ausgibt. */
public final class SecretValue {
    private final Supplier<String> resolver;

    private SecretValue(Supplier<String> resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    public static SecretValue deferred(Supplier<String> resolver) {
        return new SecretValue(resolver);
    }

    public String reveal() {
        return resolver.get();
    }

    @Override
    public String toString() {
        return "SecretValue[***]";
    }
}
