package com.dorralin.batch.processor;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * Command line entry point: {@code csv} command scoring a CSV file with the model in the classpath.
 */
public class BatchProcessor {

    private static final String CSV_COMMAND = "csv";
    private static final int HELP_LEFT_COLUMN = 40;
    private static final int HELP_RIGHT_COLUMN = 80;

    // classpath folder holding batch.properties of the model
    private final String modelPackageId;

    public BatchProcessor(String modelPackageId) {
        this.modelPackageId = modelPackageId;
    }

    /**
     * Runs the command and exits with status 0 on success and 1 otherwise.
     *
     * @param args command line arguments
     */
    public void run(String... args) {
        System.exit(execute(args));
    }

    int execute(String... args) {
        try {
            if (args.length == 0 || !CSV_COMMAND.equals(args[0])) {
                boolean helpAsked = args.length > 0 && ("--" + CsvOption.HELP.getName()).equals(args[0]);
                (helpAsked ? System.out : System.err).print(help());
                return helpAsked ? 0 : 1;
            }
            Map<CsvOption, Object> params = OptionsParsingUtil.parseOptions(Arrays.copyOfRange(args, 1, args.length));
            if (Boolean.TRUE.equals(params.get(CsvOption.HELP))) {
                System.out.print(help());
                return 0;
            }
            return new CsvExecutorApplication(modelPackageId).run(params) ? 0 : 1;
        } catch (Exception exception) {
            System.err.println(exception.getMessage() != null ? exception.getMessage() : exception.toString());
            return 1;
        }
    }

    private static String help() {
        String jarName = "model.jar";
        try {
            jarName = new File(BatchProcessor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
        } catch (Exception exception) {
            // keep the default name
        }
        return CsvOption.help(jarName, HELP_LEFT_COLUMN, HELP_RIGHT_COLUMN);
    }
}
