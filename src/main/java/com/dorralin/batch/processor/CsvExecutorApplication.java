/*
 * Runs one batch scoring job over a CSV input. It builds a config from defaults and an optional
 * properties directory, validates the options, and gets a reader, callback and executor from
 * BatchProcessingFactory. Before execution it checks passthrough columns and model features
 * against the reader schema, using a sanitized-name mapping so that renamed columns still match.
 * When MLOps is enabled, it loads the tracking library by reflection, configures it from the jar
 * manifest whose title matches the model id, and subscribes to score events; the returned handle
 * is closed after execution to shut tracking down. The job counts as successful only if the
 * executor succeeds and no callback message carried errors.
 */
package com.dorralin.batch.processor;

import com.dorralin.batch.processor.logging.ILoggerFacade;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.Predictors;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.IBatchExecutor;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.ICallback;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.io.IReader;
import com.dorralin.transform.util.InputUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Example class that uses the BatchProcessingFactory create processor and use it to process the
 * dataset
 *
 */
public class CsvExecutorApplication {

    /**
     * Accepted as a passthrough entry even when no column has this name, but only when it is the
     * sole entry; mixed with other names it must exist as a real column.
     */
    private static final String ALL_PASSTHROUGH_COLUMNS_KEY = "All";

    /**
     * Names accepted for the log_level option. They are matched case-sensitively through
     * Enum.valueOf, so "info" is rejected; the enum is used only for validation here.
     */
    private enum LogLevel {
        OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL
    }

    /**
     * Base folder handed to BatchProcessingConfig; the no-argument constructor passes an empty
     * string.
     */
    private final String propertiesFolder;

    CsvExecutorApplication() {
        this("");
    }

    CsvExecutorApplication(String propertiesFolder) {
        this.propertiesFolder = propertiesFolder;
    }

    /**
     * Order matters: the config is built and the request validated before the factory exists, and
     * the callback is wrapped before execution so every error message flips errorFlag. Bad
     * options, unknown passthrough columns or missing features end the run with
     * IllegalArgumentException before any row is scored.
     */
    boolean run(Map<CsvOption, Object> params) {
        BatchProcessingConfig config = getConfig(params);
        validateRequest(config, params);

        BatchProcessingFactory factory = new BatchProcessingFactory(config, ILoggerFacade.get());
        IReader reader = factory.initializeReader(params);
        ICallback callback = factory.initializeCallback(params);
        AtomicBoolean errorFlag = new AtomicBoolean(false);
        callback = wrapCallback(callback, errorFlag);

        Map<String, Integer> schema = reader.getSchema();
        Set<String> passthroughColumns = config.getPassthroughColumns();

        // The option replaces the config's set rather than merging with it: config {a,b} with
        // option {c} checks only c.
        if (params.containsKey(CsvOption.PASSTHROUGH_COLUMNS)) {
            passthroughColumns = (Set<String>) params.get(CsvOption.PASSTHROUGH_COLUMNS);
        }

        // For example, {"All"} passes without such a column, while {"All","x"} fails on "All"
        // unless the file really has a column named All.
        for (String name : passthroughColumns) {
            if (!schema.containsKey(name)) {
                if (name.equals(ALL_PASSTHROUGH_COLUMNS_KEY) && passthroughColumns.size() == 1) {
                    continue;
                }

                throw new IllegalArgumentException(
                    String.format("Error: could not find column" + " %s in the file!", name));
            }
        }

        // The mapping holds original to sanitized names, and only for labels that change; it is
        // inverted so validate can accept a feature that is the sanitized form of some raw column.
        Map<String, String> mapping = getSanitizingMapping(schema.keySet().toArray(new String[0]));
        Map<String, String> inverseMapping = new HashMap<>();

        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            inverseMapping.put(entry.getValue(), entry.getKey());
        }

        IPredictorInfo model = getModel(params, config);
        // The option, when present, overrides the config value; the cast expects a Boolean in the
        // map.
        boolean isMlopsEnabled = ((boolean) params
            .getOrDefault(CsvOption.ENABLE_MLOPS, config.isEnabledMlops()));

        Map<String, Class> features = model.getFeatures();
        // Any feature absent under both its own and its sanitized name throws here, before the
        // executor is built.
        validate(reader.getSchema(), inverseMapping, features);

        IBatchExecutor executor = getExecutor(factory, params, model);

        boolean isSuccessful;
        if (isMlopsEnabled) {
            // Try-with-resources closes the tracker, and so shuts MLOps down, even if execute
            // throws; only an IOException from close is wrapped.
            try (Closeable tracker = attachMlops(model, params)) {
                isSuccessful = executor.execute(reader, callback);
            } catch (IOException e) {
                throw new RuntimeException("Could not shut down tracker.", e);
            }
        } else {
            isSuccessful = executor.execute(reader, callback);
        }

        // For example, an executor result of true with one error message from the callback still
        // yields false.
        return !errorFlag.get() && isSuccessful;
    }

    /**
     * Attaches MLOps tracking agent. To be available MLOps jars should be in classpath and agent should be
     * configured in model bundle.
     *
     * @return a handle that shuts MLOps down when closed
     * @throws RuntimeException if MLOps could not be attached, e.g. when the DR token is not supplied for the agent.
     */
    @SuppressWarnings("unchecked")
    protected Closeable attachMlops(IPredictorInfo predictor, Map<CsvOption, Object> params) {

        // This check sits outside the try block, so it surfaces as UnsupportedOperationException
        // rather than being wrapped in RuntimeException.
        if (
            predictor.getPredictorClass() == ITimeSeriesRegressionPredictor.class
        ) {
            throw new UnsupportedOperationException(
                "Time series doesn't support tracking"
            );
        }

        // Together with needsToBeRemoved, this records whether a spool directory is in use and
        // whether this method created it, which decides cleanup on close.
        String spoolerDirPath = null;
        boolean needsToBeRemoved = false;
        boolean useAgent = !((boolean) params.getOrDefault(CsvOption.DISABLE_AGENT, false));

        try {
            // Loading by name keeps MLOps a runtime-only dependency; if the class is absent, the
            // outer catch rethrows it as RuntimeException.
            Class<?> mlopsClass = Class.forName("com.dorralin.mlops.MLOps");
            Object mlopsInstance = mlopsClass.getMethod("getInstance").invoke(null);

            Attributes mainAttrs = findMainAttrs(predictor.getModelId());
            if (mainAttrs == null) {
                // no manifest names the model, so it sets no deployment id and no agent
                mainAttrs = new Attributes();
            }

            mlopsClass.getMethod("setModelId", String.class).invoke(mlopsInstance, predictor.getModelId());
            String deploymentId = mainAttrs.getValue(new Attributes.Name("Deployment-Id"));

            if (deploymentId != null) {
                mlopsClass.getMethod("setDeploymentId", String.class).invoke(mlopsInstance, deploymentId);
            }

            mlopsClass.getMethod("setSyncReporting").invoke(mlopsInstance);

            File currentFolder = new File(".");
            // The spool directory is ./tmp/ta under the working directory. An existing one is
            // reused and never deleted; one created by mkdirs is marked for removal; if creation
            // fails, no spooler is set.
            File spoolerDir = Paths.get(currentFolder.getAbsolutePath(), "tmp", "ta").toFile();
            if (spoolerDir.exists()) {
                spoolerDirPath = spoolerDir.getPath();
            } else {
                boolean success = false;
                try {
                    success = spoolerDir.mkdirs();
                } catch (Exception e) {
                    success = false;
                }
                if (success) {
                    spoolerDirPath = spoolerDir.getPath();
                    needsToBeRemoved = true;
                }
            }

            if (spoolerDirPath != null) {
                mlopsClass
                    .getMethod("setFilesystemSpooler", String.class)
                    .invoke(mlopsInstance, spoolerDirPath);
            }

            String mlopsUrl = mainAttrs
                .getValue(new Attributes.Name("MLOps-URL"));
            // Without an MLOps-URL attribute the agent has no endpoint, so the run falls back to
            // the JSON spooler branch below.
            if (mlopsUrl == null) {
                useAgent = false;
            }

            if (useAgent) {
                try {
                    // agentIsAvailable is invoked with a null target, so it is a static method;
                    // any failure counts as unavailable.
                    boolean agentAvailable = (boolean) mlopsClass
                        .getMethod("agentIsAvailable")
                        .invoke(null);

                    if (!agentAvailable) {
                        useAgent = false;
                    }
                } catch (Exception exception) {
                    useAgent = false;
                }
            }

            // check DR token
            String drToken = (String) params.get(CsvOption.DR_TOKEN);
            // The token is demanded only while the agent is still in use; this exception is caught
            // below and rethrown as RuntimeException.
            if (useAgent && drToken == null) {
                throw new IllegalArgumentException(
                    "DR Token is missing for agent."
                );
            }

            // If the agent call fails, useAgent is cleared without applying the JSON config; the
            // cleared flag also keeps the spool directory from being removed.
            if (useAgent) {
                try {
                    mlopsClass
                        .getMethod("agent", String.class, String.class)
                        .invoke(mlopsInstance, mlopsUrl, drToken);
                } catch (Exception exception) {
                    useAgent = false;
                }
            } else {
                // MLOPS_SPOOLER_DATA_FORMAT = 'JSON'
                mlopsClass
                    .getMethod("setConfig", String.class, String.class)
                    .invoke(mlopsInstance, "MLOPS_SPOOLER_DATA_FORMAT", "JSON");
            }

            // init runs after all setters, so the model id, deployment id, spooler and agent or
            // config settings are applied first.
            mlopsClass.getMethod("init").invoke(mlopsInstance);
            Method deploymentStatsMethod = mlopsClass.getMethod("reportDeploymentStats", long.class, double.class);

            // Only regression and classification predictors get a subscription; any other class is
            // tracked for nothing beyond init.
            String methodName = "";
            if (predictor.getPredictorClass() == IRegressionPredictor.class) {
                methodName = "reportRegressionPredictionSc";
                Method mlopsMethod = mlopsClass.getMethod(methodName, Map.class, double.class);

                ((IRegressionPredictor) predictor)
                    .getScoreEvent()
                    .subscribe(eventInfo -> {
                        try {
                            // The duration is converted to milliseconds, e.g. 2,500,000 ns × 1E-6
                            // = 2.5 ms, and reported as one prediction per event.
                            double predictionMs = eventInfo.getDuration().toNanos() * 1E-6;
                            deploymentStatsMethod.invoke(mlopsInstance, 1, predictionMs);
                            mlopsMethod.invoke(
                                    mlopsInstance,
                                    eventInfo.getInput(),
                                    eventInfo.getOutput()
                            );
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            // Reporting failures are printed and swallowed, so scoring continues
                            // when tracking fails.
                            e.printStackTrace();
                        }
                    });
            } else if (predictor.getPredictorClass() == IClassificationPredictor.class) {
                methodName = "reportClassificationPredictionsSc";
                Method mlopsMethod = mlopsClass.getMethod(methodName, Map.class, Map.class);

                ((IClassificationPredictor) predictor)
                    .getScoreEvent()
                    .subscribe(eventInfo -> {
                        try {
                            // Same conversion as the regression branch; the output here is passed
                            // as a Map rather than a double.
                            double predictionMs = eventInfo.getDuration().toNanos() * 1E-6;
                            deploymentStatsMethod.invoke(mlopsInstance, 1, predictionMs);
                            mlopsMethod.invoke(
                                    mlopsInstance,
                                    eventInfo.getInput(),
                                    eventInfo.getOutput()
                            );
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    });
            }

            File dirToRemove = null;

            // The directory is removed on close only when this method created it and the agent is
            // active; in spooler-only mode it stays on disk with its data.
            if (needsToBeRemoved && spoolerDirPath != null && useAgent) {
                dirToRemove = new File(spoolerDirPath);
            }

            File finalDirToRemove = dirToRemove;
            // The handle calls shutdown first, then deletes the entries directly inside the
            // directory and then the directory itself; a nested subdirectory that still has
            // content makes both deletes fail silently.
            return () -> {
                try {
                    mlopsClass.getMethod("shutdown").invoke(mlopsInstance);

                    if (finalDirToRemove != null) {
                        // listFiles returns null when the path is not a directory or cannot be
                        // read, hence the null check.
                        File[] dirFiles = finalDirToRemove.listFiles();

                        if (dirFiles != null) {
                            for (File f : dirFiles) {
                                f.delete();
                            }
                        }

                        finalDirToRemove.delete();
                    }
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    e.printStackTrace();
                }
            };
        } catch (Exception exception) {
            // Wraps every failure above, including the missing-token IllegalArgumentException and
            // absent MLOps methods.
            throw new RuntimeException("Could not attach tracking agent.", exception);
        }
    }

    /**
     * Returns model classloader.
     */
    protected ClassLoader getModelClassLoader() {
        // Overridable hook; by default manifests are searched through the thread's context class
        // loader.
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Scans every manifest visible to the model class loader and returns the main attributes of
     * the first whose Implementation-Title equals "dr" + modelId, e.g. id "abc" matches title
     * "drabc". Unreadable manifests are skipped, and null is returned when none match or the
     * lookup itself fails.
     */
    public Attributes findMainAttrs(String modelId) {
        try {
            Enumeration<URL> resEnum = getModelClassLoader().getResources(JarFile.MANIFEST_NAME);
            while (resEnum.hasMoreElements()) {
                URL url = resEnum.nextElement();
                try (InputStream is = url.openStream()) {
                    if (is != null) {
                        Manifest manifest = new Manifest(is);
                        Attributes mainAttribs = manifest.getMainAttributes();
                        // continue inside try-with-resources still closes the stream before the
                        // next manifest.
                        if (mainAttribs == null) continue;

                        String value = "dr" + modelId;
                        String implTitle = mainAttribs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);

                        if (value.equals(implTitle)) {
                            return mainAttribs;
                        }
                    }
                } catch (Exception e) {
                }
            }

            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The wrapper sets the shared flag, prints each error to stderr and then always forwards the
     * message, so error rows still reach the original callback.
     */
    protected ICallback wrapCallback(ICallback callback, AtomicBoolean errorFlag) {
        return message -> {
            if (!message.getErrorMessages().isEmpty()) {
                errorFlag.set(true);
            }

            for (String errorMessage : message.getErrorMessages()) {
                System.err.println(errorMessage);
            }

            callback.callback(message);
        };
    }

    /**
     * Checks run in order and stop at the first failure. The model id follows the same precedence
     * as getModel, so getModel later receives an id that is neither null nor empty.
     */
    protected void validateRequest(BatchProcessingConfig config, Map<CsvOption, Object> params) {
        validateLogLevel((String) params.getOrDefault(CsvOption.LOG_LEVEL, "INFO"));

        String modelId = config.getModelId();

        if (params.containsKey(CsvOption.MODEL_ID)) {
            modelId = (String) params.get(CsvOption.MODEL_ID);
        }

        if (modelId == null || modelId.isEmpty()) {
            throw new IllegalArgumentException("Invalid request. Option <model_id> should be set via config or params.");
        }

        if (!params.containsKey(CsvOption.INPUT)) {
            throw new IllegalArgumentException("Option <input> is required.");
        }

        if (!params.containsKey(CsvOption.OUTPUT)) {
            throw new IllegalArgumentException("Option <output> is required.");
        }

        // The literal "-" as input skips the existence check and the same-file size check.
        if (!params.get(CsvOption.INPUT).equals("-")) {
            String path = (String) params.get(CsvOption.INPUT);
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                throw new IllegalArgumentException("Not valid path=[" + path + "]. Please specify path to existing file.");
            }

            if (params.get(CsvOption.INPUT).equals(params.get(CsvOption.OUTPUT))) {
                // the same file may be used as input and output only up to the configured max size
                long fileSize = file.length();
                // The test is strictly greater: with a max of 1000 bytes, a 1000-byte file passes
                // and a 1001-byte file is rejected.
                if (fileSize > config.getMaxFileSize()) {
                    throw new IllegalArgumentException("Could not use same file as <input> and <output>. File size is =[" +
                            fileSize + "]. While the max size is" + " =[" + config.getMaxFileSize() + "]");
                }
            }
        }

        if (params.containsKey(CsvOption.CHUNK_SIZE)) {
            // Numeric options are cast to int, so the map must hold Integer values for them.
            if ((int) params.get(CsvOption.CHUNK_SIZE) <= 0) {
                throw new IllegalArgumentException("The chunk_size should be > 0");
            }
        }

        if (params.containsKey(CsvOption.WORKERS_NUMBER)) {
            // scenario when users decide to use workers_number > CPU number
            int cores = Runtime.getRuntime().availableProcessors();
            // With 8 cores, 16 only warns, 0 or -1 throws, and 8 passes silently.
            if ((int) params.get(CsvOption.WORKERS_NUMBER) > cores) {
                System.err.println("WARNING: You have set up the workers_number > number of CPU  (" + cores +
                        "). The recommended number of workers = number of CPU cores.");
            } else if ((int) params.get(CsvOption.WORKERS_NUMBER) <= 0) {
                throw new IllegalArgumentException("The workers_number should be > 0");
            }
        }

        if (params.containsKey(CsvOption.ENCODING)) {
            String encoding = (String) params.get(CsvOption.ENCODING);

            if (!Charset.isSupported(encoding)) {
                throw new IllegalArgumentException("Unsupported encoding: " + encoding);
            }
        }

        if (params.containsKey(CsvOption.BUFFER_SIZE)) {
            if ((int) params.get(CsvOption.BUFFER_SIZE) <= 0) {
                throw new IllegalArgumentException("The buffer_size should be > 0");
            }
        }
    }

    /**
     * The mapping argument is the inverse map, sanitized to original. All missing features are
     * gathered before throwing, so the message lists every one, comma-separated without spaces,
     * e.g. [age,income].
     */
    protected void validate(Map<String, Integer> readerSchema, Map<String, String> mapping,
                            Map<String, Class> features) {

        List<String> missingValues = new ArrayList<>();
        for (String featureName : features.keySet()) {

            if (!readerSchema.containsKey(featureName) && !mapping.containsKey(featureName)) {
                missingValues.add(featureName);
            }
        }

        if (missingValues.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Could not score the data. Some values are missing =[");

        for (int index = 0; index < missingValues.size(); index++) {
            sb.append(missingValues.get(index));
            if (index < missingValues.size() - 1) {
                sb.append(",");
            }
        }

        sb.append("]");
        sb.append(". Check the delimiter for correctness.");

        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Returns entries only for labels whose sanitized form differs. It throws if a sanitized form
     * equals an existing label, or a form already produced earlier, since each new form is added
     * to allLabels; array order decides which label the message names.
     */
    protected Map<String, String> getSanitizingMapping(String... labels) {
        Set<String> allLabels = new HashSet<>(Arrays.asList(labels));
        Map<String, String> resultMapping = new HashMap<>(labels.length);

        for (String label : labels) {
            String sanitizedLabel = InputUtils.getSanitizedColumnName(label);
            if (!sanitizedLabel.equals(label)) {
                if (allLabels.contains(sanitizedLabel)) {
                    throw new IllegalArgumentException("Duplication detected. Feature with name=[" +
                            label + "] was preprocessed to [" + sanitizedLabel + "] which already exists.");
                }
                allLabels.add(sanitizedLabel);
                resultMapping.put(label, sanitizedLabel);
            }
        }

        return resultMapping;
    }

    /**
     * The option takes precedence over the config, matching validateRequest, which has already
     * rejected a null or empty id.
     */
    protected IPredictorInfo getModel(Map<CsvOption, Object> params, BatchProcessingConfig config) {
        String modelId = config.getModelId();

        if (params.containsKey(CsvOption.MODEL_ID)) {
            modelId = (String) params.get(CsvOption.MODEL_ID);
        }

        return Predictors.getPredictor(modelId);
    }

    /**
     * Any predictor class other than classification or time series is cast to
     * IRegressionPredictor.
     */
    private static IBatchExecutor getExecutor(BatchProcessingFactory factory,
            Map<CsvOption, Object> params, IPredictorInfo model) {
        if (model.getPredictorClass() == IClassificationPredictor.class) {
            return factory.initializeExecutor((IClassificationPredictor) model, params);
        } else if (model.getPredictorClass() == ITimeSeriesRegressionPredictor.class) {
            return factory.initializeExecutor((ITimeSeriesRegressionPredictor) model, params);
        } else {
            return factory.initializeExecutor((IRegressionPredictor) model, params);
        }
    }

    /**
     * On an unknown value the message lists every legal name, joined with commas, e.g.
     * OFF,FATAL,…,ALL.
     */
    private static void validateLogLevel(String levelString) {
        try {
            LogLevel.valueOf(levelString);
        } catch (IllegalArgumentException e) {
            String legalValues = Arrays.stream(LogLevel.values())
                    .map(Enum::toString)
                    .collect(Collectors.joining(","));

            throw new IllegalArgumentException("Invalid parameter " + levelString + " for the log_level." +
                    " The log_level should be one of [" + legalValues + "]");
        }
    }

    /**
     * An explicit CONFIG directory is applied and any failure from it propagates. Otherwise the
     * current directory is tried, and defaults are used only if that throws
     * IllegalArgumentException.
     */
    private BatchProcessingConfig getConfig(Map<CsvOption, Object> params) {
        BatchProcessingConfig config = new BatchProcessingConfig(propertiesFolder);
        if (params.containsKey(CsvOption.CONFIG)) {
            return config.overrideFromDirectory((String) params.get(CsvOption.CONFIG));
        }
        try {
            return config.overrideFromDirectory(".");
        } catch (IllegalArgumentException configFileNotFound) {
            return config;
        }
    }
}
