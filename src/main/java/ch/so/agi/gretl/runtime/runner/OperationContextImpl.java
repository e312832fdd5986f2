/*
 * OperationContext whose behaviour comes entirely from BaseContext; this class only fixes the
 * constructor arguments.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

final class OperationContextImpl extends BaseContext implements OperationContext {
    OperationContextImpl(
            RunEnvironment environment,
            ExecutionIdentity identity,
            Path workBase,
            CloseStack closeStack,
            TimeBudget budget,
            String operationId
    ) {
        // Tags the context with the operation id, both as the optional id and as the
        // "operation.id" map entry; a null operationId throws from Optional.of.
        super(environment, identity, workBase, closeStack, budget,
                Optional.of(operationId), Map.of("operation.id", operationId));
    }
}
