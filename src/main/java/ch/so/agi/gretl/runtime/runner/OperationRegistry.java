/*
 * Builds a frozen catalogue of operation types, from providers found through ServiceLoader or
 * passed in directly, and resolves them by id or symbol. load gathers the providers, fromProviders
 * asks each for its operations and tags each with the provider's class name as origin, and the
 * constructor rejects any repeated id or symbol before freezing the lookup maps. The first defect
 * stops the build with a DefinitionException, so no partial registry is returned.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Verzeichnis der geladenen Operationen, auffindbar nach Id und Symbol.
 */
public final class OperationRegistry {

    /**
     * Entries keep provider iteration order and, within one provider, the order its collection
     * yields them.
     */
    private final List<RegisteredOperation> registered;
    private final List<OperationType<?, ?>> operations;
    private final Map<String, RegisteredOperation> byId;
    private final Map<String, RegisteredOperation> bySymbol;
    private final Locale locale;

    private OperationRegistry(List<RegisteredOperation> operations, Locale locale) {
        this.locale = Objects.requireNonNull(locale, "locale");
        this.registered = List.copyOf(operations);
        // Same order as registered, holding only the types; toList gives an unmodifiable list.
        this.operations = operations.stream().map(RegisteredOperation::operation).toList();
        Map<String, RegisteredOperation> ids = new LinkedHashMap<>();
        Map<String, RegisteredOperation> symbols = new LinkedHashMap<>();
        for (RegisteredOperation entry : operations) {
            OperationType<?, ?> operation = entry.operation();
            // putIfAbsent keeps the first entry and returns it, so the message names both origins:
            // if providers A and B both declare id "copy", A stays and B triggers the error naming
            // A and B. Ids are checked before symbols, so an entry clashing on both is reported as
            // an id clash.
            RegisteredOperation previousId = ids.putIfAbsent(operation.id(), entry);
            if (previousId != null) {
                throw new DefinitionException("DUPLICATE_OPERATION_ID",
                        Messages.format(locale, "runner.duplicateOperationId",
                        operation.id(), previousId.origin(), entry.origin()));
            }
            RegisteredOperation previousSymbol = symbols.putIfAbsent(operation.symbol(), entry);
            if (previousSymbol != null) {
                throw new DefinitionException("DUPLICATE_OPERATION_SYMBOL",
                        Messages.format(locale, "runner.duplicateOperationSymbol",
                        operation.symbol(), previousSymbol.origin(), entry.origin()));
            }
        }
        // Map.copyOf yields immutable maps without a defined iteration order; ordered access goes
        // through the lists instead.
        this.byId = Map.copyOf(ids);
        this.bySymbol = Map.copyOf(symbols);
    }

    /**
     * Without a locale, messages default to German.
     */
    public static OperationRegistry load(ClassLoader classLoader) {
        return load(classLoader, Locale.GERMAN);
    }

    public static OperationRegistry load(ClassLoader classLoader, Locale locale) {
        Objects.requireNonNull(classLoader, "classLoader");
        List<OperationProvider> providers = new ArrayList<>();
        try {
            // ServiceLoader creates providers lazily while iterating, so a broken provider
            // configuration surfaces as ServiceConfigurationError inside forEach; all providers
            // exist before any operations() call.
            ServiceLoader.load(OperationProvider.class, classLoader).forEach(providers::add);
        } catch (ServiceConfigurationError error) {
            throw new DefinitionException("OPERATION_PROVIDER_LOAD_FAILED",
                    Messages.get(locale, "runner.providerLoadFailed"), error);
        }
        return fromProviders(providers, locale);
    }

    public static OperationRegistry fromProviders(Collection<? extends OperationProvider> providers) {
        return fromProviders(providers, Locale.GERMAN);
    }

    public static OperationRegistry fromProviders(Collection<? extends OperationProvider> providers,
                                                  Locale locale) {
        Objects.requireNonNull(providers, "providers");
        List<RegisteredOperation> operations = new ArrayList<>();
        for (OperationProvider provider : providers) {
            // A null provider fails with NullPointerException, not DefinitionException.
            Objects.requireNonNull(provider, "provider");
            Collection<OperationType<?, ?>> declared;
            try {
                // Runtime exceptions from a provider are wrapped with its class name; Errors pass
                // through unwrapped.
                declared = provider.operations();
            } catch (RuntimeException exception) {
                throw new DefinitionException("OPERATION_PROVIDER_DEFECT",
                        Messages.format(locale, "runner.providerFailed",
                                provider.getClass().getName()), exception);
            }
            if (declared == null) {
                throw new DefinitionException("OPERATION_PROVIDER_DEFECT",
                        Messages.format(locale, "runner.providerNull",
                                provider.getClass().getName()));
            }
            for (OperationType<?, ?> operation : declared) {
                if (operation == null) {
                    throw new DefinitionException("OPERATION_PROVIDER_DEFECT",
                            Messages.format(locale, "runner.providerNullDefinition",
                                    provider.getClass().getName()));
                }
                operations.add(new RegisteredOperation(operation, provider.getClass().getName()));
            }
        }
        return new OperationRegistry(operations, locale);
    }

    public List<OperationType<?, ?>> all() {
        return operations;
    }

    /**
     * Geordnete Operationseinträge mit ergänzendem Laufzeitursprung.
     */
    public List<RegisteredOperation> registered() {
        return registered;
    }

    /**
     * Exact, case-sensitive lookup; a miss throws rather than returning null.
     */
    public OperationType<?, ?> requireId(String id) {
        RegisteredOperation operation = byId.get(id);
        if (operation == null) {
            throw new DefinitionException("UNKNOWN_OPERATION", Messages.format(locale,
                    "runner.unknownOperationId", id));
        }
        return operation.operation();
    }

    public OperationType<?, ?> requireSymbol(String symbol) {
        RegisteredOperation operation = bySymbol.get(symbol);
        if (operation == null) {
            throw new DefinitionException("UNKNOWN_OPERATION", Messages.format(locale,
                    "runner.unknownOperationSymbol", symbol));
        }
        return operation.operation();
    }

    /**
     * Resolves by the operation's id, not by instance, so any type reporting a registered id gets
     * that entry's origin; an unknown id gives an empty Optional.
     */
    public Optional<String> origin(OperationType<?, ?> operation) {
        RegisteredOperation registeredOperation = byId.get(operation.id());
        return registeredOperation == null ? Optional.empty()
                : Optional.of(registeredOperation.origin());
    }

    /**
     * Operation mit dem Klassennamen ihres Providers als Ursprung.
     */
    public record RegisteredOperation(OperationType<?, ?> operation, String origin) {
        /**
         * fromProviders always passes a class name, which satisfies the non-blank check.
         */
        public RegisteredOperation {
            Objects.requireNonNull(operation, "operation");
            if (origin == null || origin.isBlank()) {
                throw new IllegalArgumentException("origin must not be blank");
            }
        }
    }
}
