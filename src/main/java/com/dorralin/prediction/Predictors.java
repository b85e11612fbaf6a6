package com.dorralin.prediction;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Main entry point for getting Predictor or Classificator
 */
public final class Predictors {

    private Predictors() {
        // utility class
    }

    /**
     * Constants for model info
     */
    public static class Constants {
        public static final String MODEL_ID = "Model-ID";
        public static final String PROJECT_ID = "Project-ID";
        public static final String PROJECT_NAME = "Project-Name";
        public static final String TARGET = "Target-Name";
        public static final String OFFSET = "Offset";
        public static final String EXPOSURE = "Exposure";
        public static final String FEATURE_LISTS = "Feature-Lists";
        public static final String MODEL_TYPE = "Model-Type";
        public static final String PROJECT_CREATION_TIME = "Project-Creation-Time";
        public static final String DATASET_NAME = "Dataset-Name";
        public static final String TRAINING_SET_PERCENTAGE = "Training-Set-Percentage";
        public static final String MODEL_NAME = "Model-Name";
        public static final String POSITIVE_CLASS = "Positive-Class";
        public static final String NEGATIVE_CLASS = "Negative-Class";
        public static final String CLASS_LABELS = "Class-Labels";
        public static final String DATE_FORMAT = "Date-Format";
        public static final String TIME_STEP = "Time-Step";
        public static final String DATE_INDEX_FIELD = "Date-Index-Field";
        public static final String FDW = "Feature-Derivation-Window";
        public static final String FW = "Forecast-Window";
        public static final String SERIES_ID_COLUMN = "Series-ID-Column";
        public static final String IS_TIME_SERIES = "Is-Time-Series";
        public static final String METRIC = "Metric";
    }

    /**
     * Returns predictor for the prediction model in the class path. Model file must be in the
     * class path. Throws exception if there is not exactly one predictor available
     * @return predictor for the prediction model in the class path
     */
    public static <T extends IPredictorInfo> T getPredictor() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return getPredictor(classLoader);
    }

    /**
     * Returns predictor for the prediction model in the class path. Model file should be located in the paths
     * visible for the given classloader. Throws exception if there is not exactly one predictor available
     * @param classLoader classloader with model
     * @return predictor for the prediction model in the class path
     */
    public static <T extends IPredictorInfo> T getPredictor(ClassLoader classLoader) {
        Iterator<IPredictorInfo> allPredictors = getAllPredictors(classLoader);
        // Provider lookup is lazy. Only the first predictor is wrapped, and the second is only
        // checked for existence.
        if (!allPredictors.hasNext()) {
            throw new UnsupportedOperationException("Could not find any DorraLin models in the classpath.");
        } else {
            IPredictorInfo predictor = allPredictors.next();
            if (allPredictors.hasNext()) {
                throw new UnsupportedOperationException("More than one DorraLin model detected. "
                        + "Please specify the model id using Predictors.getPredictor(String modelId)");
            } else {
                // The cast to T is unchecked. A wrong T fails as ClassCastException where the
                // caller uses the result, not here.
                return (T) predictor;
            }
        }
    }

    /**
     * Returns predictor for the prediction model with given UID If there are
     * several models with the same UID - the first most predictor will be loaded.
     * Throws exception if there is no model with the given UID in the classpath
     * @return predictor for the prediction model with given UID
     */
    public static <T extends IPredictorInfo> T getPredictor(String modelId) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return getPredictor(modelId, classLoader);
    }

    /**
     * Returns predictor for the prediction model with given UID. Model file should be located in the paths
     * visible for the given classloader. If there are
     * several models with the same UID - the first most predictor will be loaded.
     * Throws exception if there is no model with the given UID in the classpath
     * @param classLoader classloader with model
     * @return predictor for the prediction model with given UID
     */
    public static <T extends IPredictorInfo> T getPredictor(String modelId, ClassLoader classLoader) {
        Iterator<IPredictorInfo> allPredictors = getAllPredictors(classLoader);
        // Predictors are wrapped one by one until a match. "First" follows the order regression,
        // then multiclass, then time-series providers. A predictor returning a null model id
        // throws NullPointerException. A null modelId matches nothing.
        while (allPredictors.hasNext()) {
            IPredictorInfo current = allPredictors.next();
            if (current.getModelId().equals(modelId)) {
                return (T) current;
            }
        }
        throw new IllegalArgumentException("Could not load model " + modelId + ". "
                + "Make sure you added .jar file with the model to the classpath. This issue may also "
                + "happen if you are trying to use old DorraLin model. In this case, "
                + "use Predictors class from com.dorralin.prediction.compatible package "
                + "to load your model.");
    }

    /**
     * @return all available predictors for current classpath
     */
    public static Iterator<IPredictorInfo> getAllPredictors() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return getAllPredictors(loader);
    }

    /**
     * Returns predictor from .jar file with the prediction model in
     * the class path. Throws exception if the path is invalid or the model is not found
     * @return predictor from .jar file with the prediction model
     */
    public static <T extends IPredictorInfo> T getPredictorFromJarFile(String jarPath, String modelId) {
        try {
            // The loader is closed only when lookup fails. On success it stays open because the
            // returned predictor was loaded through it, and the caller gets no handle to close it.
            URLClassLoader classLoader = new URLClassLoader(new URL[]{new File(jarPath).toURI().toURL()});
            try {
                return getPredictor(modelId, classLoader);
            } catch (RuntimeException notFound) {
                IOUtils.closeQuietly(classLoader);
                throw notFound;
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Please check the path to jar file", e);
        }
    }

    /**
     * Returns predictor from .jar file with the prediction model in the
     * class path. Throws exception if the path is invalid or there is not exactly one predictor available
     * @return predictor from .jar file with the prediction model
     */
    public static <T extends IPredictorInfo> T getPredictorFromJarFile(String jarPath) {
        try {
            URLClassLoader classLoader = new URLClassLoader(new URL[]{new File(jarPath).toURI().toURL()});
            try {
                return getPredictor(classLoader);
            } catch (RuntimeException notFound) {
                IOUtils.closeQuietly(classLoader);
                throw notFound;
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Please check the path to jar file", e);
        }
    }

    /**
     * Returns list of predictors from .jar file with the prediction model in the
     * class path.
     * @return list of predictors from .jar file with the prediction model
     */
    public static Iterator<IPredictorInfo> getAllPredictorsFromJarFile(String jarPath) {
        try {
            // This loader is never closed here, since the returned lazy iterator still loads and
            // wraps providers through it.
            ClassLoader classLoader = new URLClassLoader(new URL[]{new File(jarPath).toURI().toURL()});
            return getAllPredictors(classLoader);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Please check the path to jar file", e);
        }
    }

    /**
     * Returns list of predictors for prediction models in the class path visible for the
     * given classloader
     */
    public static Iterator<IPredictorInfo> getAllPredictors(ClassLoader classLoader) {
        // Chains three ServiceLoader lookups lazily. Each interface has its own wrapper class, and
        // providers are only instantiated and wrapped as the caller advances.
        Iterator<IPredictorInfo> result = wrapPredictors(load(Predictor.class, classLoader), Predictor.class,
                "RegressionPredictorImpl", classLoader);
        result = generateFlatIterator(result,
                wrapPredictors(load(MulticlassPredictor.class, classLoader), MulticlassPredictor.class,
                        "ClassificationPredictorImpl", classLoader));
        result = generateFlatIterator(result,
                wrapPredictors(load(TimeSeriesPredictor.class, classLoader), TimeSeriesPredictor.class,
                        "TimeSeriesRegressionPredictorImpl", classLoader));
        return result;
    }

    /**
     * Wrapping happens in next(), so a provider that cannot be wrapped fails only when it is
     * reached. hasNext never wraps.
     */
    private static <T extends Predictor> Iterator<IPredictorInfo> wrapPredictors(Iterator<T> predictors,
                                                                                 Class<T> oldInterface,
                                                                                 String wrapperName,
                                                                                 ClassLoader classLoader) {
        return new Iterator<IPredictorInfo>() {
            @Override
            public boolean hasNext() {
                return predictors.hasNext();
            }

            @Override
            public IPredictorInfo next() {
                return wrapOldInterface(predictors.next(), oldInterface, wrapperName, classLoader);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("This operation is not allowed");
            }
        };
    }

    private static <T> Iterator<T> load(Class<T> clazz, ClassLoader classLoader) {
        return ServiceLoader.load(clazz, classLoader).iterator();
    }

    /**
     * Drains the first iterator completely before touching the second. With the three chained
     * lookups this keeps the order regression, multiclass, time-series.
     */
    private static Iterator<IPredictorInfo> generateFlatIterator(Iterator<IPredictorInfo> firstIterator,
                                                                 Iterator<IPredictorInfo> secondIterator) {
        return new Iterator<IPredictorInfo>() {
            @Override
            public boolean hasNext() {
                return firstIterator.hasNext() || secondIterator.hasNext();
            }

            @Override
            public IPredictorInfo next() {
                if (firstIterator.hasNext()) {
                    return firstIterator.next();
                } else {
                    return secondIterator.next();
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("This operation is not allowed");
            }
        };
    }

    // Wraps a predictor of the old interface into the named wrapper class implementing IPredictorInfo
    private static <OldT extends Predictor> IPredictorInfo wrapOldInterface(OldT old,
                                                                            Class<OldT> oldPredictorClass,
                                                                            String wrapperName,
                                                                            ClassLoader classLoader) {
        // The wrapper is resolved by name through the given loader, so it must be visible there.
        // It needs a constructor taking exactly the old interface type, and setAccessible lets
        // that constructor be non-public. A missing class, a missing constructor or a throwing
        // constructor all surface as UnsupportedOperationException with the cause attached.
        try {
            String packageName = "com.dorralin.prediction.dr61b98f49888fc5af78e8597e";
            String className = String.format("%s.%s", packageName, wrapperName);
            Class<?> clazz = Class.forName(className, true, classLoader);
            Constructor wrapperConstructor = clazz.getDeclaredConstructor(new Class[]{oldPredictorClass});
            wrapperConstructor.setAccessible(true);
            return (IPredictorInfo) wrapperConstructor.newInstance(oldPredictorClass.cast(old));
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Could not instantiate prediction model. "
                    + "This issue may also happen if you are trying to use old DorraLin model. In this case, "
                    + "use Predictors class from com.dorralin.prediction.compatible package "
                    + "to load your model.)", exception);
        }
    }
}
