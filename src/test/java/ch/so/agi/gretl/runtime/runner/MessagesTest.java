/*
 * Checks that definition and runtime messages follow the locale given to the builder or to the run
 * input, and are German when none is given. The JVM default locale has no effect on them.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ContextAccessException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static ch.so.agi.gretl.runtime.runner.TestJobs.input;
import static ch.so.agi.gretl.runtime.runner.TestJobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MessagesTest {
    /**
     * Captured once when the class loads, so each test can put back the JVM-wide default it
     * changes.
     */
    private static final Locale MACHINE = Locale.getDefault();

    @TempDir
    Path root;

    @AfterEach
    void restoreDefaultLocale() {
        Locale.setDefault(MACHINE);
    }

    @Test
    void messagesAreGermanByDefaultAndEnglishOnRequestWhateverTheMachineLocale() {
        // The machine default says English, yet both messages below come out German.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("Default-Ziel x ist kein registrierter Task.", unknownDefault(new JobDefinitionBuilder(root)));
        assertEquals("Operationssymbol s ist unbekannt.", assertThrows(DefinitionException.class,
                () -> OperationRegistry.fromProviders(List.of()).requireSymbol("s")).getMessage());

        // Now the machine default says German, while the builder asks for English.
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Default target x is not a registered task.",
                unknownDefault(new JobDefinitionBuilder(root, Locale.ENGLISH)));
        List<String> messages = new ArrayList<>();
        var builder = new JobDefinitionBuilder(root);
        builder.register(TaskRegistration.builder("task", String.class).body(context -> {
            messages.add(assertThrows(ContextAccessException.class, () -> context.parameter("p")).getMessage());
            return "ok";
        }).build());
        // The run input's locale reaches the task context, so the undeclared-parameter message is
        // English too.
        run(builder.freeze(), input(root).locale(Locale.ENGLISH), "task");
        assertEquals(List.of("Parameter p is not declared."), messages);
    }

    /**
     * Sets the unregistered default x and returns the message of the DefinitionException that
     * freeze throws.
     */
    private static String unknownDefault(JobDefinitionBuilder builder) {
        builder.defaults("x");
        return assertThrows(DefinitionException.class, builder::freeze).getMessage();
    }
}
