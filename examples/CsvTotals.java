/*
 * Sums the amount column of a CSV file as a job: main resolves the sum operation from SumProvider,
 * registers a csv parameter and the tasks read, count, total and report, and freezes the
 * definition. The planner builds a plan from the command-line targets, and SequentialJobRunner
 * runs it with args[0] as the csv value. The process then exits with the run's exit code, or with
 * 2 if planning is refused.
 */
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.runner.DefinitionException;
import ch.so.agi.gretl.runtime.runner.ExecutionPlan;
import ch.so.agi.gretl.runtime.runner.ExecutionPlanner;
import ch.so.agi.gretl.runtime.runner.JobDefinitionBuilder;
import ch.so.agi.gretl.runtime.runner.JobOutcome;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;
import ch.so.agi.gretl.runtime.runner.ParameterDefinition;
import ch.so.agi.gretl.runtime.runner.ResolvedParameters;
import ch.so.agi.gretl.runtime.runner.ResultSlot;
import ch.so.agi.gretl.runtime.runner.RunInput;
import ch.so.agi.gretl.runtime.runner.SequentialJobRunner;
import ch.so.agi.gretl.runtime.runner.TaskRegistration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Totals the amount column of a CSV file as a job of the runner.
 * Usage: java -cp target/classes examples/CsvTotals.java <csv-file> [target ...]
 */
public class CsvTotals {
    /**
     * header holds the fields of the first non-blank line, and rows holds those of every later
     * line.
     */
    record Table(List<String> header, List<List<String>> rows) {}

    record Column(Table table, String name) {}

    static final class SumProvider implements OperationProvider {
        @Override
        public Collection<OperationType<?, ?>> operations() {
            return List.of(new OperationType<Column, Double>("example.csv.sum", "sum", Column.class, Double.class,
                    () -> (column, context) -> {
                        // A header without the column gives index -1 and row.get throws; a cell
                        // that is not a number makes parseDouble throw.
                        int index = column.table().header().indexOf(column.name());
                        return column.table().rows().stream().mapToDouble(row -> Double.parseDouble(row.get(index))).sum();
                    }));
        }
    }

    public static void main(String[] args) throws Exception {
        // requireSymbol finds the operation by the symbol sum from SumProvider; the unchecked cast
        // restores the Column and Double types declared there.
        @SuppressWarnings("unchecked")
        OperationType<Column, Double> sum = (OperationType<Column, Double>)
                OperationRegistry.fromProviders(List.of(new SumProvider())).requireSymbol("sum");

        var builder = new JobDefinitionBuilder(Path.of(""));
        builder.registerParameter(ParameterDefinition.text("csv", "CSV file with an amount column"));
        TaskRef<Table> read = builder.register(TaskRegistration.builder("read", Table.class)
                .description("Read the CSV rows")
                .body(context -> {
                    // Blank lines are dropped and each line is split on every comma; split drops
                    // trailing empty fields, so "1,2.5," gives [1, 2.5].
                    List<List<String>> lines = Files.readAllLines(context.path(context.parameter("csv", String.class)))
                            .stream().filter(line -> !line.isBlank()).map(line -> List.of(line.split(","))).toList();
                    // Fewer than two non-blank lines means there is no data row under the header,
                    // so the job is asked to finish with reason NO_ROWS.
                    if (lines.size() < 2) {
                        context.finishJob("NO_ROWS");
                    }
                    return new Table(lines.getFirst(), lines.subList(1, lines.size()));
                }).build());
        TaskRef<Integer> count = builder.register(TaskRegistration.builder("count", Integer.class)
                .dependsOn(read)
                .body(context -> context.result(read).rows().size()).build());
        // The body uses only the result of read; count appears through after() rather than
        // dependsOn().
        TaskRef<Double> total = builder.register(TaskRegistration.builder("total", Double.class)
                .dependsOn(read).after(count)
                .body(context -> context.call(sum, new Column(context.result(read), "amount"))).build());
        builder.register(TaskRegistration.builder("report", String.class)
                .dependsOn(total, count)
                .body(context -> {
                    // With 3 rows summing to 12.5 the text is "3 rows, total 12.50"; %.2f uses the
                    // decimal mark of the default locale.
                    String text = "%d rows, total %.2f".formatted(context.result(count), context.result(total));
                    Path report = Files.writeString(context.workPath("report/totals.txt"), text);
                    context.log().log(LogLevel.INFO, "example.report", text, Map.of("report.path", report.toString()), null);
                    return text;
                }).build());
        builder.defaults("report");
        builder.cleanup("farewell", context -> context.log().log(LogLevel.INFO, "example.cleanup", "done", Map.of(), null));
        var definition = builder.freeze();

        ExecutionPlan plan;
        try {
            // args[0] is the CSV file and later arguments are targets: "data.csv count" plans for
            // [count], and the file alone gives an empty list.
            plan = new ExecutionPlanner().plan(definition, Arrays.asList(args).subList(1, args.length));
        } catch (DefinitionException refused) {
            // The return after System.exit lets the compiler treat plan as definitely assigned
            // below.
            System.out.println(refused.code() + ": " + refused.getMessage());
            System.exit(2);
            return;
        }
        // For each event the sink prints the event name, the task id or "-", the outcome or
        // nothing, and the message.
        RunInput input = RunInput.builder()
                .jobName("csv-totals")
                .parameters(new ResolvedParameters(Map.of("csv", args[0]),
                        Map.of("csv", ResolvedParameters.ParameterSource.COMMAND_LINE), List.of(), Set.of("csv")))
                .eventSink(event -> System.out.println("event " + event.eventName() + " "
                        + event.taskId().orElse("-") + " " + (event.outcome() == null ? "" : event.outcome())
                        + " " + event.message()))
                .build();
        JobOutcome outcome = new SequentialJobRunner().run(definition, plan, input);

        System.out.println("run " + outcome.status() + " (exit " + outcome.exitCode() + ")");
        // A task line shows the stored value when its slot is a ResultSlot.Value, else its reason,
        // else nothing.
        outcome.tasks().forEach(task -> System.out.println("task " + task.taskId() + " " + task.status() + " "
                + (task.slot() instanceof ResultSlot.Value value ? value.value() : task.reason() == null ? "" : task.reason())));
        outcome.primaryFailure().ifPresent(failure -> System.out.println("failure " + failure.type() + ": " + failure.message()));
        System.exit(outcome.exitCode());
    }
}
