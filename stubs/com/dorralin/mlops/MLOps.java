/*
 * Stand-in for the MLOps tracking library, which can't be had here: it is not part of this
 * project and no registry serves it. It holds only the members that
 * CsvExecutorApplication.attachMlops calls, and does the work of the offline path: each report
 * is appended as one JSON record to a file in the filesystem spooler folder. No tracking agent
 * runs here, so agentIsAvailable() answers false and agent() refuses.
 */
package com.dorralin.mlops;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MLOps {

    public static final String SPOOLER_FILE_NAME = "mlops_spool.json";
    private static final String SPOOLER_DATA_FORMAT = "MLOPS_SPOOLER_DATA_FORMAT";
    private static final String JSON_FORMAT = "JSON";

    private static MLOps instance;

    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private final Map<String, String> config = new HashMap<>();
    private String modelId;
    private String deploymentId;
    private String spoolerDir;
    private boolean syncReporting;
    private Writer writer;

    public static synchronized MLOps getInstance() {
        if (instance == null) {
            instance = new MLOps();
        }
        return instance;
    }

    public static boolean agentIsAvailable() {
        return false;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    /**
     * Writes each record through to the spooler file as it is reported.
     */
    public void setSyncReporting() {
        syncReporting = true;
    }

    public void setFilesystemSpooler(String spoolerDir) {
        this.spoolerDir = spoolerDir;
    }

    public void agent(String url, String token) {
        throw new UnsupportedOperationException("No tracking agent runs at " + url + ".");
    }

    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    public synchronized void init() throws IOException {
        String format = config.getOrDefault(SPOOLER_DATA_FORMAT, JSON_FORMAT);
        if (!JSON_FORMAT.equals(format)) {
            throw new IllegalArgumentException("Unsupported spooler data format=[" + format + "].");
        }
        if (spoolerDir == null) {
            throw new IllegalStateException("No filesystem spooler was set.");
        }
        writer = Files.newBufferedWriter(Paths.get(spoolerDir, SPOOLER_FILE_NAME), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public void reportDeploymentStats(long numPredictions, double executionTimeMs) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("numPredictions", numPredictions);
        record.put("executionTimeMs", executionTimeMs);
        report("deploymentStats", record);
    }

    public void reportRegressionPredictionSc(Map<String, ?> features, double prediction) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("features", features);
        record.put("prediction", prediction);
        report("regressionPrediction", record);
    }

    public void reportClassificationPredictionsSc(Map<String, ?> features, Map<String, Double> predictions)
            throws IOException {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("features", features);
        record.put("predictions", predictions);
        report("classificationPredictions", record);
    }

    public synchronized void shutdown() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    private synchronized void report(String type, Map<String, Object> values) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", type);
        record.put("modelId", modelId);
        if (deploymentId != null) {
            record.put("deploymentId", deploymentId);
        }
        record.putAll(values);
        writer.write(gson.toJson(record));
        writer.write(System.lineSeparator());
        if (syncReporting) {
            writer.flush();
        }
    }
}
