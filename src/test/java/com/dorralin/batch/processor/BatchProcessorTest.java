/*
 * Runs the batch entry point in-process and checks the csv command end to end against the model in
 * MODEL_FOLDER. Each test writes its input as UTF-8 files in its own temporary folder, then reads
 * back the output CSV or the spool file. Most checks test structure rather than exact numbers: row
 * order, probabilities summing to 1 and which class is most likely. The error test swaps
 * System.err and System.out to capture what execute prints, and restores them in a finally block.
 */
package com.dorralin.batch.processor;

import com.dorralin.prediction.Predictors;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BatchProcessorTest {

    private static final String MODEL_FOLDER = "dr61b98f49888fc5af78e8597e";
    private static final String HEADER = "id,u,g,r,i,z,redshift";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String... lines) throws IOException {
        File input = folder.newFile();
        Files.write(input.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return input;
    }

    /**
     * Calls execute rather than run, because run hands the status to System.exit and would stop
     * the test JVM.
     */
    private int run(String... args) {
        return new BatchProcessor(MODEL_FOLDER).execute(args);
    }

    @Test
    public void csvCommandScoresFileToFile() throws IOException {
        File input = write(HEADER,
                "1,19.0,17.5,16.8,16.4,16.2,0.08",
                "2,19.3,19.0,18.9,18.8,18.7,1.7",
                "3,17.2,15.9,15.4,15.2,15.1,0.0001",
                "4,18.1,16.9,16.3,16.0,15.8,");
        File output = new File(folder.getRoot(), "out.csv");

        // The id passthrough column comes first in each output row, which is why cells[0] is
        // compared with the row number.
        assertEquals(0, run("csv", "--input=" + input, "--output=" + output, "--passthrough_columns=id"));

        List<String> lines = Files.readAllLines(output.toPath());
        // There is one probability column per class, in the order GALAXY, QSO, STAR. Columns 1 to
        // 3 therefore match classes 1 to 3 in expectedClass.
        assertEquals("id,target_GALAXY_PREDICTION,target_QSO_PREDICTION,target_STAR_PREDICTION", lines.get(0));
        assertEquals(5, lines.size());
        // the class with the highest probability of each row: galaxy, quasar, star, and galaxy for the imputed redshift
        int[] expectedClass = {1, 2, 3, 1};
        for (int row = 1; row < lines.size(); row++) {
            String[] cells = lines.get(row).split(",");
            assertEquals(String.valueOf(row), cells[0]);
            double sum = 0;
            // best starts at column 1 and moves only on a strictly greater probability, so a tie
            // keeps the earlier column. For example, 0.2, 0.5, 0.3 gives best = 2 (QSO).
            int best = 1;
            for (int column = 1; column <= 3; column++) {
                double probability = Double.parseDouble(cells[column]);
                sum += probability;
                best = probability > Double.parseDouble(cells[best]) ? column : best;
            }
            assertEquals(1.0, sum, 1e-12);
            assertEquals(expectedClass[row - 1], best);
        }
    }

    @Test
    public void settingsOfConfigFolderApply() throws IOException {
        // The passthrough column is set only in this folder's batch.properties, not on the command
        // line, so an id column in the output shows that --config was read.
        File config = folder.newFolder();
        Files.write(new File(config, "batch.properties").toPath(),
                "com.dorralin.predictions.batch.passthrough.columns=id".getBytes(StandardCharsets.UTF_8));
        File input = write(HEADER, "7,19.0,17.5,16.8,16.4,16.2,0.08");
        File output = new File(folder.getRoot(), "out.csv");

        assertEquals(0, run("csv", "--input=" + input, "--output=" + output, "--config=" + config));

        List<String> lines = Files.readAllLines(output.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("id,target_GALAXY_PREDICTION"));
        // This row has the same values as row 1 of the first test. Its first probability is pinned
        // to an exact printed value, so any change in scoring or number formatting breaks this
        // check.
        assertTrue(lines.get(1).startsWith("7,0.912587426394044,"));
    }

    @Test
    public void csvCommandWithMlopsSpoolsRecordOfEachRow() throws IOException {
        File input = write(HEADER,
                "1,19.0,17.5,16.8,16.4,16.2,0.08",
                "2,19.3,19.0,18.9,18.8,18.7,1.7",
                "3,17.2,15.9,15.4,15.2,15.1,");
        File output = new File(folder.getRoot(), "out.csv");
        // the spooler folder of the offline path, under the working directory
        File spool = new File("tmp/ta/mlops_spool.json");
        Files.deleteIfExists(spool.toPath());

        assertEquals(0, run("csv", "--input=" + input, "--output=" + output, "--enable_mlops", "--disable_agent"));

        List<String> ids = new ArrayList<>();
        for (String line : Files.readAllLines(spool.toPath())) {
            JsonObject record = JsonParser.parseString(line).getAsJsonObject();
            if (!"classificationPredictions".equals(record.get("type").getAsString())) {
                continue;
            }
            assertEquals("61b98f49888fc5af78e8597e", record.get("modelId").getAsString());
            ids.add(record.getAsJsonObject("features").get("id").getAsString());
            JsonObject predictions = record.getAsJsonObject("predictions");
            double sum = 0;
            for (String label : new String[]{"GALAXY", "QSO", "STAR"}) {
                sum += predictions.get(label).getAsDouble();
            }
            assertEquals(1.0, sum, 1e-12);
        }
        // Sorting makes the check independent of spool order, and the equality still fails on a
        // missing or duplicated row.
        Collections.sort(ids);
        assertEquals(Arrays.asList("1", "2", "3"), ids);
    }

    @Test
    public void mlopsAttachesWhenNoManifestNamesTheModel() throws IOException {
        // The override returns an empty URLClassLoader whose parent is null, so no resource,
        // including any manifest, can be found through it.
        CsvExecutorApplication application = new CsvExecutorApplication() {
            @Override
            protected ClassLoader getModelClassLoader() {
                return new URLClassLoader(new URL[0], null);
            }
        };
        Map<CsvOption, Object> params = new HashMap<>();
        params.put(CsvOption.DISABLE_AGENT, true);
        // The test passes as long as attaching and closing throw nothing.
        application.attachMlops(Predictors.getPredictor(), params).close();
    }

    @Test
    public void commandLineErrors() throws IOException {
        File input = write(HEADER, "1,19.0,17.5,16.8,16.4,16.2,0.08");
        String output = new File(folder.getRoot(), "out.csv").getPath();
        PrintStream err = System.err;
        PrintStream out = System.out;
        // Both buffers collect output across all the calls below, so each contains check searches
        // everything printed so far.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        ByteArrayOutputStream help = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        System.setOut(new PrintStream(help, true));
        try {
            assertEquals(1, run("csv", "--input=" + input, "--output=" + output, "--unknown"));
            assertTrue(errors.toString().contains("Unknown option=[unknown]"));

            File withoutRedshift = write("id,u,g,r,i,z", "1,19.0,17.5,16.8,16.4,16.2");
            assertEquals(1, run("csv", "--input=" + withoutRedshift, "--output=" + output));
            assertTrue(errors.toString().contains("Some values are missing =[redshift]"));

            // The test expects a.b to be preprocessed to a_b, as InputUtils.getSanitizedColumnName
            // maps it, so the two columns collide and the run fails with status 1.
            File collidingColumns = write(HEADER + ",a.b,a_b", "1,19.0,17.5,16.8,16.4,16.2,0.08,1,2");
            assertEquals(1, run("csv", "--input=" + collidingColumns, "--output=" + output));
            assertTrue(errors.toString().contains("[a.b] was preprocessed to [a_b] which already exists."));

            // A first argument other than csv or --help prints the help to System.err and returns
            // 1.
            assertEquals(1, run("score", "--input=" + input));

            // Here --help comes after csv, so it is parsed as an option and the usage goes to
            // System.out with status 0.
            assertEquals(0, run("csv", "--help"));
            assertTrue(help.toString().contains("csv --input=FILE --output=FILE"));
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
    }
}
