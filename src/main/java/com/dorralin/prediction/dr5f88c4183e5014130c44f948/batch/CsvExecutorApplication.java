/*
 * Runs one batch scoring job from start to finish. run builds the config, with defaults overridden
 * from a config directory, and validates the options. It then gets a reader and callback from
 * BatchProcessingFactory, checks the passthrough columns and model features against the reader's
 * schema, picks an executor by predictor kind and executes it. The callback is wrapped so that any
 * error message sets a shared AtomicBoolean, and that flag together with the executor's own result
 * decides what run returns. When MLOps is enabled, a tracker is attached through reflection around
 * the execution and closed afterwards, reporting each score event the predictor raises. Its
 * deployment id and agent URL come from a manifest found on the model class loader.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.batch;

import com.dorralin.prediction.ClassificationScoreEventInfo;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.Predictors;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.IBatchExecutor;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.ICallback;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.io.IReader;
import com.dorralin.transform.util.InputUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.logging.log4j.Level;

/**
 * The application class for the batch scoring.
 */
public class CsvExecutorApplication {
    /**
     * A passthrough name that is missing from the schema is still accepted, but only when it is
     * the single passthrough entry.
     */
    private  static final String ALL_PREDICTIONS_KEY = "All";
    /**
     * Base folder handed to BatchProcessingConfig for default properties; the no-argument
     * constructor passes an empty folder.
     */
    private final String propertiesFolder;

    CsvExecutorApplication() {
        this("");
    }

    CsvExecutorApplication(String propertiesFolder) {
        this.propertiesFolder = propertiesFolder;
    }

    /**
     * Returns true only when the executor reports success and no callback message carried error
     * messages. Values in params take precedence over config for passthrough columns, MLOps and
     * model id. Invalid options or a schema mismatch throw IllegalArgumentException before any
     * scoring starts.
     */
    boolean run(Map<CsvOption, Object> params) {
        BatchProcessingConfig config = getConfig(params);

        // Validation runs before the factory, so no reader is opened for an invalid input path or
        // option.
        validateRequest(config, params);
        BatchProcessingFactory factory = new BatchProcessingFactory(config, new Log4jLoggerFacade());
        IReader reader = factory.initializeReader(params);
        ICallback callback = factory.initializeCallback(params);
        AtomicBoolean errorFlag = new AtomicBoolean(false);
        // From here on only the wrapped callback is used, so the errorFlag check at the end sees
        // every error message.
        callback = wrapCallback(callback, errorFlag);

        Map<String, Integer> schema = reader.getSchema();
        Set<String> passthroughColumns = config.getPassthroughColumns();
        // The option replaces the config's set entirely; the two are not merged.
        if (params.containsKey(CsvOption.PASSTHROUGH_COLUMNS)) {
            passthroughColumns = (Set<String>) params.get(CsvOption.PASSTHROUGH_COLUMNS);
        }

        for (String passthroughColumn : passthroughColumns) {
            // Example: {"All"} passes even with no "All" column, but {"All", "id"} fails on "All"
            // unless the schema really has that column.
            if (!schema.containsKey(passthroughColumn) && (!passthroughColumn.equals(ALL_PREDICTIONS_KEY) || passthroughColumns.size() != 1)) {
                throw new IllegalArgumentException(String.format("Error: could not find column %s in the file!", passthroughColumn));
            }
        }

        // mapping holds only the headers that sanitizing changes, original to sanitized. The
        // inverse lets validate accept a feature that is present under its sanitized name.
        Map<String, String> mapping = getSanitizingMapping(config, schema.keySet().toArray(new String[schema.size()]));
        Map<String, String> inverseMapping = new HashMap<>();
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            inverseMapping.put(entry.getValue(), entry.getKey());
        }

        IPredictorInfo model = getModel(params, config);
        // The ENABLE_MLOPS option wins over the config value and is cast to boolean, so it must
        // hold a Boolean.
        boolean isMlopsEnabled = (boolean)params.getOrDefault(CsvOption.ENABLE_MLOPS, config.isEnabledMlops());
        Map<String, Class> features = model.getFeatures();
        validate(reader.getSchema(), inverseMapping, features);
        // The executor is chosen by predictor kind, after features are known to be satisfiable.
        IBatchExecutor executor = getExecutor(factory, params, model);

        boolean isSuccessful = true;
        if (isMlopsEnabled) {
            // try-with-resources closes the tracker, running shutdown and spool cleanup, even when
            // execute throws. An IOException from close becomes a RuntimeException.
            try (Closeable ignored = attachMlops(model, params)) {
                isSuccessful = executor.execute(reader, callback);
            } catch (IOException e) {
                throw new RuntimeException("Could not shut down tracker.", e);
            }
        } else {
            isSuccessful = executor.execute(reader, callback);
        }
        return !errorFlag.get() && isSuccessful;
    }

    /**
     * Uses the MLOps library only through reflection, so it is not needed at compile time. If it
     * is absent, Class.forName throws and the outer catch wraps the failure in a RuntimeException.
     * The order is: model id, optional deployment id, optional agent setup, init, and then a
     * score-event subscription. The returned Closeable shuts the library down and removes the
     * spool directory if this call created it.
     */
    protected Closeable attachMlops(IPredictorInfo predictor, Map<CsvOption, Object> params) {
        // Time series predictors are rejected before anything in the library is configured.
        if (predictor.getPredictorClass() == ITimeSeriesRegressionPredictor.class) {
            throw new UnsupportedOperationException("Time series doesn't support tracking");
        }
        String spooler_dir_path = null;
        boolean needsToBeRemoved = false;
        try {
            Attributes mainAttrs = findMainAttrs(predictor.getModelId());
            if (mainAttrs == null) {
                // no manifest names the model, so it sets no deployment id and no agent
                mainAttrs = new Attributes();
            }
            Class mlopsClass = Class.forName("com.dorralin.mlops.MLOps");
            Object mlopsInstance = mlopsClass.getMethod("getInstance").invoke(null);
            mlopsClass.getMethod("setModelId", String.class).invoke(mlopsInstance, predictor.getModelId());
            // Both Deployment-Id and MLOps-URL are null when no manifest matched, because an empty
            // Attributes was substituted.
            String deploymentId = mainAttrs.getValue(new Attributes.Name("Deployment-Id"));
            if (deploymentId != null) {
                mlopsClass.getMethod("setDeploymentId", String.class).invoke(mlopsInstance, deploymentId);
            }
            String mlopsUrl = mainAttrs.getValue(new Attributes.Name("MLOps-URL"));
            boolean agentAvailable;
            // Any failure while probing for an agent, including a missing method, counts as no
            // agent.
            try {
                agentAvailable = (Boolean) mlopsClass.getMethod("agentIsAvailable").invoke(null);
            } catch (Exception exception) {
                agentAvailable = false;
            }
            // The agent is set up only when the manifest gives a URL and the library reports an
            // agent; only then is DR_TOKEN mandatory.
            if (mlopsUrl != null && agentAvailable) {
                String drToken = (String) params.get(CsvOption.DR_TOKEN);
                if (drToken == null) {
                    throw new IllegalArgumentException("DR Token is missing for agent.");
                }
                File currentFolder = new File(".");
                // The spool directory is ./tmp/ta under the working directory. An existing
                // directory is reused and kept. A newly created one is marked for removal on
                // close. If mkdirs fails, no file output type is set, but the agent is still
                // configured.
                File spooler_dir = java.nio.file.Paths.get(currentFolder.getAbsolutePath(), "tmp", "ta").toFile();
                if (spooler_dir.exists()) {
                    spooler_dir_path = spooler_dir.getPath();
                } else {
                    boolean success;
                    try {
                        success = spooler_dir.mkdirs();
                    }  catch (Exception e) {
                        success = false;
                    }
                    if (success) {
                        spooler_dir_path = spooler_dir.getPath();
                        needsToBeRemoved = true;
                    }
                }
                try {
                    mlopsClass.getMethod("setSyncReporting").invoke(mlopsInstance);
                    if (spooler_dir_path != null) {
                        mlopsClass.getMethod("setFileOutputType", String.class, int.class, int.class).invoke(mlopsInstance, spooler_dir_path, 10, 20000000);
                    }
                    mlopsClass.getMethod("agent", String.class, String.class).invoke(mlopsInstance, mlopsUrl, drToken);
                } catch (NoSuchMethodException exception) {
                    throw new UnsupportedOperationException("MLOps tracking agent is not supported.", exception);
                }
            }
            // init is called only after all setters, agent included, have been applied.
            mlopsClass.getMethod("init").invoke(mlopsInstance);
            String methodName = "";
            // Only regression and classification predictors get a reporter; other kinds are
            // initialised but report nothing. Each report method is looked up before subscribing,
            // so a missing method fails the attach at once instead of on every row.
            if (predictor.getPredictorClass() == IRegressionPredictor.class) {
                methodName = "reportRegressionPredictionSc";
                Method mlopsMethod = mlopsClass.getMethod(methodName, Map.class, double.class);
                ((IRegressionPredictor) predictor).getScoreEvent().subscribe(eventInfo -> {
                    try {
                        mlopsMethod.invoke(mlopsInstance, eventInfo.getInput(), eventInfo.getOutput());
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                });
            } else if (predictor.getPredictorClass() == IClassificationPredictor.class) {
                methodName = "reportClassificationPredictionsSc";
                Method mlopsMethod = mlopsClass.getMethod(methodName, Map.class, Map.class);
                ((IClassificationPredictor)predictor).getScoreEvent().subscribe((ClassificationScoreEventInfo eventInfo) -> {
                    try {
                        mlopsMethod.invoke(mlopsInstance, eventInfo.getInput(), eventInfo.getOutput());
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                });
            }
            // Kept in an effectively final local so the closing lambda can capture it. Only a
            // directory created in this call is ever deleted.
            File dirToRemove;
            if (needsToBeRemoved && spooler_dir_path != null) {
                dirToRemove = new File(spooler_dir_path);
            } else {
                dirToRemove = null;
            }
            // shutdown runs before cleanup. Cleanup deletes the directory's direct files and then
            // the directory itself. Reflection failures are printed and do not propagate from
            // close.
            return () -> {
                try {
                    mlopsClass.getMethod("shutdown").invoke(mlopsInstance);
                    if (dirToRemove != null) {
                        File[] dirFiles = dirToRemove.listFiles();
                        if (dirFiles != null) {
                            for (File f: dirFiles) {
                                f.delete();
                            }
                        }
                        dirToRemove.delete();
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            };
        } catch (Exception exception) {
            throw new RuntimeException("Could not attach tracking agent.", exception);
        }
    }

    /**
     * Hook that subclasses can override; by default it returns the thread's context class loader,
     * which findMainAttrs searches.
     */
    protected ClassLoader getModelClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Scans every META-INF/MANIFEST.MF the class loader lists and returns the main attributes of
     * the first whose Implementation-Title equals "dr" plus modelId. For example, modelId "abc"
     * matches the title "drabc". Returns null when none match or when listing resources fails;
     * manifests that cannot be read are skipped.
     */
    public Attributes findMainAttrs(String modelId) {
        try {
            Enumeration resEnum = getModelClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resEnum.hasMoreElements()) {
                URL url = (URL) resEnum.nextElement();
                try (InputStream is = url.openStream()) {
                    if (is == null) {
                        continue;
                    }
                    Manifest manifest = new Manifest(is);
                    Attributes mainAttribs = manifest.getMainAttributes();
                    if (mainAttribs == null) {
                        continue;
                    }
                    String value = "dr" + modelId;
                    String implTitle = mainAttribs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                    if (value.equals(implTitle)) {
                        return mainAttribs;
                    }
                } catch (Exception e) {
                    // Unreadable manifests on the classpath are skipped.
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * The wrapper records and prints errors, one per line to stderr, and then always delegates, so
     * messages with errors still reach the original callback.
     */
    protected ICallback wrapCallback(final ICallback callback, final AtomicBoolean errorFlag) {
        return new ICallback() {
            @Override
            public void callback(Message message) {
                if (!message.getErrorMessages().isEmpty()) {
                    errorFlag.set(true);
                }
                for (String errorMessage : message.getErrorMessages()) {
                    System.err.println(errorMessage);
                }
                callback.callback(message);
            }
        };
    }

    /**
     * Checks only params and config, not the file content, and throws IllegalArgumentException at
     * the first rule that fails.
     */
    protected void validateRequest(BatchProcessingConfig config, Map<CsvOption, Object> params) {
        try {
            // The log level is only checked against log4j's Level names here, with "INFO" used
            // when the option is absent; it is not applied.
            Level.valueOf((String)params.getOrDefault(CsvOption.LOG_LEVEL, "INFO"));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid parameter " + (String)params.get(CsvOption.LOG_LEVEL) + " for the log_level!. "
                    + "The log_level should be one of [OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL]");
        }

        String modelId = config.getModelId();
        if (params.containsKey(CsvOption.MODEL_ID)) {
            modelId = (String)params.get(CsvOption.MODEL_ID);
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

        // An input of "-" skips the file-existence and same-file size checks.
        if (!params.get(CsvOption.INPUT).equals("-")) {
            String path = (String)params.get(CsvOption.INPUT);
            File file = new File(path);
            if (!(file.exists() && file.isFile())) {
                throw new IllegalArgumentException("Not valid path=[" + path + "]. Please specify path to existing file.");
            }
            // Input and output may be the same file only up to the config's max size. For example,
            // with a max of 1000, a 1500-byte file is rejected.
            if (params.get(CsvOption.INPUT).equals(params.get(CsvOption.OUTPUT))) {
                long fileSize = file.length();
                if (fileSize > config.getMaxFileSize()) {
                    throw new IllegalArgumentException("Could not use same file as <input> and <output>."
                        + " File size is =[" + fileSize + "]. While the max size is =[" + config.getMaxFileSize()
                        + "]");
                }
            }
        }
        if (params.containsKey(CsvOption.CHUNK_SIZE)) {
            if ((Integer)params.get(CsvOption.CHUNK_SIZE) <= 0) {
                throw new IllegalArgumentException("chunk_size should be > 0");
            }
        }
        if (params.containsKey(CsvOption.WORKERS_NUMBER)) {
            // A worker count above the number of cores only prints a warning; a count of zero or
            // less is rejected.
            int cores = Runtime.getRuntime().availableProcessors();
            if ((Integer)params.get(CsvOption.WORKERS_NUMBER) > cores) {
                System.err.println("WARNING: You have set up the workers_number > number of CPU  (" + cores
                    + "). The recommended number of workers = number of CPU cores.");
            }
            else if ((Integer)params.get(CsvOption.WORKERS_NUMBER) <= 0) {
                throw new IllegalArgumentException("The workers_number should be > 0 !");
            }
        }
        if (params.containsKey(CsvOption.ENCODING)) {
            String encoding = (String)params.get(CsvOption.ENCODING);
            if (!Charset.isSupported(encoding)) {
                throw new IllegalArgumentException("Unsupported encoding: " + encoding);
            }
        }
        if (params.containsKey(CsvOption.BUFFER_SIZE)) {
            if ((Integer)params.get(CsvOption.BUFFER_SIZE) <= 0) {
                throw new IllegalArgumentException("The buffer_size should be > 0 !");
            }
        }
    }

    /**
     * A feature counts as present if its name is a schema column or a key of mapping. run passes
     * the inverse mapping here (sanitized to original). All missing features are listed
     * comma-separated. For example, features a, b and c with only a present give "...=[b,c]. Check
     * the delimiter for correctness!".
     */
    protected void validate(Map<String, Integer> readerSchema, Map<String, String> mapping, Map<String, Class> features) {
        List<String> missingValues = new ArrayList<>();
        for (String featureName : features.keySet()) {
            if (!readerSchema.containsKey(featureName)) {
                if (!mapping.containsKey(featureName)) {
                    missingValues.add(featureName);
                }
            }
        }
        if (missingValues.isEmpty()) return;
        StringBuilder sb = new StringBuilder("Could not score the data. Some values are missing =[");
        for (int index = 0; index < missingValues.size(); index++) {
            sb.append(missingValues.get(index));
            if (index < missingValues.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        sb.append(". Check the delimiter for correctness!");
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Returns entries only for labels that InputUtils.getSanitizedColumnName changes. allLabels
     * grows as labels are processed, so a sanitized name that equals an existing header, or
     * another label's sanitized form, throws. For example, if header X sanitizes to Y and Y is
     * also a header, loading fails.
     */
    protected Map<String, String> getSanitizingMapping(BatchProcessingConfig config, String... labels) {
        Set<String> allLabels = new HashSet<>(Arrays.asList(labels));
        Map<String, String> resultMapping = new HashMap<>(labels.length);
        for (String label : labels) {
            String sanitizedLabel = InputUtils.getSanitizedColumnName(label);
            if (!sanitizedLabel.equals(label)) {
                if (allLabels.contains(sanitizedLabel)) {
                    throw new IllegalArgumentException("Duplication detected. Feature with name=[" + label + "] was preprocessed to [" + sanitizedLabel + "] which already exists.");
                } else {
                    allLabels.add(sanitizedLabel);
                    resultMapping.put(label, sanitizedLabel);
                }
            }
        }
        return resultMapping;
    }

    /**
     * Uses the same model id precedence as validateRequest, which has already ensured the id is
     * non-empty.
     */
    protected IPredictorInfo getModel(Map<CsvOption, Object> params, BatchProcessingConfig config) {
        String modelId = config.getModelId();
        if (params.containsKey(CsvOption.MODEL_ID)) {
            modelId = (String)params.get(CsvOption.MODEL_ID);
        }
        IPredictorInfo predictor = Predictors.getPredictor(modelId);
        return predictor;
    }


    /**
     * Dispatches on getPredictorClass; anything that is neither classification nor time series is
     * cast to IRegressionPredictor.
     */
    private static IBatchExecutor getExecutor(BatchProcessingFactory factory, Map<CsvOption, Object> params, IPredictorInfo model) {
        if (model.getPredictorClass() == IClassificationPredictor.class) {
            return factory.initializeExecutor((IClassificationPredictor) model, params);
        } else if (model.getPredictorClass() == ITimeSeriesRegressionPredictor.class) {
            return factory.initializeExecutor((ITimeSeriesRegressionPredictor) model, params);
        } else return factory.initializeExecutor((IRegressionPredictor) model, params);
    }

    /**
     * An explicit CONFIG directory must load, because its errors propagate. Otherwise "." is
     * tried, and the defaults are used when that throws IllegalArgumentException.
     */
    private BatchProcessingConfig getConfig(Map<CsvOption, Object> params) {
        BatchProcessingConfig config = new BatchProcessingConfig(propertiesFolder);
        if (params.containsKey(CsvOption.CONFIG)) {
            return config.overrideFromDirectory((String)params.get(CsvOption.CONFIG));
        } else {
            try {
                return config.overrideFromDirectory(".");
            } catch (IllegalArgumentException configFileNotFound) {
                return config;
            }
        }
    }

    /**
     * Builds an insertion-ordered map with double predictors first and then string predictors. A
     * name present in both lists ends up typed as String.
     */
    private static Map<String,Type> getFeatures(Object model) {
        Predictor predictor = ((Predictor) model);
        Map<String, Type> result = new LinkedHashMap<String, Type>();
        for (String doubleFeature : predictor.get_double_predictors())
            result.put(doubleFeature, Double.class);
        for (String stringFeature : predictor.get_string_predictors())
            result.put(stringFeature, String.class);
        return result;
    }
}
