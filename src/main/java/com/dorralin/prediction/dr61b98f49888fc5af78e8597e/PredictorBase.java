/*
 * Shared machinery for the predictor wrappers: it turns caller rows into the Row layout a
 * generated predictor expects, and it holds the scoring-event subscribers. The constructor fixes a
 * column layout from the predictor's double and string feature lists, numeric features first, and
 * every extraction method fills the double and string arrays by that index. Map input is matched
 * by sanitized column name, with sanitized names cached across calls, while positional input is
 * matched by order. Model metadata, the model id and the target name are read once at
 * construction. Subclasses notify GenericEvent's subscribers after each score.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.EventHandler;
import com.dorralin.prediction.EventInfo;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.Row;
import com.dorralin.transform.util.InputUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

abstract class PredictorBase<PredictorT extends Predictor, ScoreEventT extends EventInfo> implements Serializable {

    /**
     * Loaded by name at runtime in getDefaultParams, so explanations fail with
     * UnsupportedOperationException when the class is not on the classpath.
     */
    private static final String EXPLANATION_UTIL_CLASS_NAME = "com.dorralin.prediction.ExplanationUtil";

    /**
     * Returned by sanitize for an empty column name, so a declared feature with this name receives
     * the value of an empty-named map key.
     */
    private static final String DEFAULT_EMPTY_COLUMN_NAME = "_blank";
    private static final String[] DEFAULT_NULL_VALUES = {"null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF", "inf", "-inf", "-Inf", "-INF", "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN", "#N/A N/A", "NA", "#NA", "NULL", "NaN", "nan", " ", "None"};
    /**
     * String values found in this set become NaN in getDoubleValue; the match is exact and
     * case-sensitive, which is why several casings are listed.
     */
    private static final Set<String> DEFAULT_NULL_SET = new HashSet<>(Arrays.asList(DEFAULT_NULL_VALUES));

    PredictorT predictor;

    protected int numDoubles;
    protected int numStrings;

    /**
     * Feature name to Java type, in the predictor's declared order, doubles then strings; keys are
     * the names exactly as the predictor reports them.
     */
    protected LinkedHashMap<String, Class> features;
    /**
     * Feature name to its slot: indexes below numDoubles address the double array, and the rest
     * address the string array after subtracting numDoubles.
     */
    protected Map<String, Integer> featuresIndexes;
    /**
     * Raw column name to sanitized name, shared across threads and calls; it gains one entry per
     * distinct non-empty column name ever seen.
     */
    protected ConcurrentHashMap<String, String> sanitizedFeaturesCache;

    protected Map<String, String> modelInfo;
    protected String modelId;
    protected String targetName;

    protected final GenericEvent<ScoreEventT> scoreEvent;

    protected PredictorBase(PredictorT predictor) {
        this.predictor = predictor;

        // Important would be to preserve the order here
        numDoubles = predictor.get_double_predictors().length;
        numStrings = predictor.get_string_predictors().length;

        this.features = new LinkedHashMap<>();
        this.featuresIndexes = new HashMap<>();

        // Example: doubles [a, b] and strings [c] give indexes a=0, b=1, c=2, so c is stored at
        // stringFeatures[2 - 2] = 0.
        int featureIndex = 0;
        for (String feature : predictor.get_double_predictors()) {
            features.put(feature, Double.class);
            featuresIndexes.put(feature, featureIndex);
            featureIndex++;
        }

        for (String feature : predictor.get_string_predictors()) {
            features.put(feature, String.class);
            featuresIndexes.put(feature, featureIndex);
            featureIndex++;
        }

        this.sanitizedFeaturesCache = new ConcurrentHashMap<>();

        // Metadata comes from a reflective getModelInfo call. A null result or a missing key makes
        // the id fall back to the package name and leaves targetName null.
        this.modelInfo = initializeModelInfo(predictor);
        if (null != modelInfo && modelInfo.containsKey("Model-ID")) {
            modelId = modelInfo.get("Model-ID");
        } else {
            // the model id follows the "dr" prefix of the last package segment
            String[] directories = predictor.getClass().getPackage().getName().split("[.]");
            // Uses the last segment of the predictor class's package; for a segment drABC the id
            // is ABC. A segment shorter than two characters would make substring throw
            // StringIndexOutOfBoundsException.
            modelId = directories[directories.length - 1].substring(2);
        }
        targetName = null;
        if (null != modelInfo && modelInfo.containsKey("Target-Name")) {
            targetName = modelInfo.get("Target-Name");
        }
        this.scoreEvent = new GenericEvent<>();
    }

    /**
     * Builds a Row by matching each map key, after sanitizing, to a declared feature; unknown keys
     * are skipped. Every declared feature must be present, or an IllegalArgumentException lists up
     * to five missing names. Double slots get getDoubleValue results, and string slots accept only
     * String or null.
     */
    protected Row extractFeatures(Map<String, ?> row) {
        double[] doubleFeatures = new double[numDoubles];
        String[] stringFeatures = new String[numStrings];

        Set<String> featuresMissing = new HashSet<>(features.keySet());
        Map<String, String> featuresMapping = new HashMap<>();

        for (String feature: row.keySet()) {
            String sanitizedFeature = sanitize(feature);

            // No declared feature matches the passed column - ignore
            if (!features.containsKey(sanitizedFeature)) {
                continue;
            }
            // featuresMapping remembers which raw key claimed each feature, so the error can name
            // both keys that sanitized to the same name.
            if (featuresMapping.containsKey(sanitizedFeature)) {
                // two columns map to the same feature
                throw new IllegalArgumentException(
                        "Feature=[" + feature + "] conflicts with name=[" + featuresMapping.get(sanitizedFeature) + "], as both pre-processed to [" + sanitizedFeature + "].");
            }
            featuresMapping.put(sanitizedFeature, feature);
            featuresMissing.remove(sanitizedFeature);
            int featureIndex = featuresIndexes.get(sanitizedFeature);

            Object inputValue = row.get(feature);
            if (featureIndex < numDoubles) {
                doubleFeatures[featureIndex] = getDoubleValue(sanitizedFeature, inputValue);
            } else {
                // Numbers or booleans given for a string feature are rejected rather than
                // converted.
                if (inputValue == null || inputValue instanceof String) {
                    // Null is stored as an empty string
                    stringFeatures[featureIndex - numDoubles] = inputValue != null ? (String) inputValue : "";
                } else {
                    throw new IllegalArgumentException("Feature [" + sanitizedFeature + "] expected to be String, " +
                            "while received value of type [" + inputValue.getClass().getName() + "]");
                }
            }
        }

        if (!featuresMissing.isEmpty()) {
            final int MAX_NUMBER_TO_REPORT = 5;
            // Example: seven missing features report the first five the HashSet iterator returns,
            // so which five is not fixed; they are joined by commas with none after the last.
            int maxIndex = Math.min(MAX_NUMBER_TO_REPORT, featuresMissing.size());
            Iterator<String> featuresMissingIterator = featuresMissing.iterator();
            StringBuilder sb = new StringBuilder("Could not find values of the features [");
            for (int sequenceIndex = 0; sequenceIndex < maxIndex; sequenceIndex++) {
                sb.append(featuresMissingIterator.next());
                if (sequenceIndex < maxIndex - 1) {
                    sb.append(",");
                }
            }
            sb.append("].");
            throw new IllegalArgumentException(sb.toString());
        }

        Row r = new Row();
        r.d = doubleFeatures;
        r.s = stringFeatures;
        return r;
    }

    /**
     * Positional counterpart: values fill slots in declared order, doubles first, and their count
     * must equal the number of features. Excess is caught when the first extra value arrives, and
     * a shortfall after the loop.
     */
    protected Row extractFeatures(Iterable<?> row) {
        double[] doubleFeatures = new double[numDoubles];
        String[] stringFeatures = new String[numStrings];

        int featureIndex = 0;
        for (Object feature : row) {
            if (featureIndex == this.features.size()) {
                throw new IllegalArgumentException("There are more feature values than features.");
            }
            if (featureIndex < numDoubles) {
                // The name is looked up only for error messages.
                String featureName = predictor.get_double_predictors()[featureIndex];
                doubleFeatures[featureIndex] = getDoubleValue(featureName, feature);
            } else {
                String featureName = predictor.get_string_predictors()[featureIndex - numDoubles];
                if (feature == null || feature instanceof String) {
                    // Null is stored as an empty string
                    stringFeatures[featureIndex - numDoubles] = feature != null ? (String) feature : "";
                } else {
                    throw new IllegalArgumentException("Feature [" + featureName + "] expected to be String, " +
                            "while received value of type[" + feature.getClass().getName() + "]");
                }
            }
            featureIndex++;
        }

        if (featureIndex < this.features.size()) {
            // no need for detailed list since scoring with direct rows assumes there is no mapping so we don't know which are missing
            throw new IllegalArgumentException("Some feature values are missing.");
        }

        Row r = new Row();
        r.d = doubleFeatures;
        r.s = stringFeatures;
        return r;
    }

    /**
     * Pairs declared names with positional values until either runs out, so surplus values are
     * dropped and missing ones just produce a smaller map. The result is a HashMap, so declared
     * order is not kept.
     */
    protected Map<String, ?> extractFeaturesMap(Iterable<?> row) {
        Iterator<String> featureNames = features.keySet().iterator();
        Iterator<?> featureValues = row.iterator();
        Map<String, Object> result = new HashMap<>();

        while (featureNames.hasNext() && featureValues.hasNext()) {
            result.put(featureNames.next(), featureValues.next());
        }

        return result;
    }

    /**
     * Sanitize a feature name, caching the result
     *
     * @param name feature name
     * @return sanitized feature name
     */
    protected String sanitize(String name) {
        // Empty names return before the cache is consulted and are never stored in it.
        if (name.isEmpty()) {
            return getDefaultEmptyColumnName();
        }
        // Entries are only ever added, never removed or replaced, so a key found here always has
        // its value; putIfAbsent keeps whichever entry was stored first.
        if (sanitizedFeaturesCache.containsKey(name)) {
            return sanitizedFeaturesCache.get(name);
        }
        String sanitizedName = InputUtils.getSanitizedColumnName(name);
        sanitizedFeaturesCache.putIfAbsent(name, sanitizedName);
        return sanitizedName;
    }

    /**
     * Map string feature value which is not a number to double
     *
     * @param featureName only for error message
     * @param value feature value
     * @return converted or casted value or Double.NaN if value should be treated as missing
     */

    protected Double getDoubleValue(String featureName, Object value) {
        // Checks run in order, and missing labels are tested before true/false and parsing, so
        // "NaN" and "inf" become NaN through the set. Examples: 3 gives 3.0, Boolean.TRUE gives
        // 1.0, "TRUE" gives 1.0, "2.5" gives 2.5 and "abc" gives NaN. Only values outside null,
        // Number, Boolean and String raise an error.
        if (value == null) {
            return Double.NaN;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return (Boolean)value ? 1.0 : 0.0;
        } else if (value instanceof String) {
            if (((String) value).isEmpty() || getDoubleMissingValuesLabels().contains(value)) {
                return Double.NaN;
            } else if ("true".equalsIgnoreCase((String)value)) {
                return 1.0;
            } else if ("false".equalsIgnoreCase((String)value)) {
                return 0.0;
            }
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException exception) {
                return Double.NaN;
            }
        }
        throw new IllegalArgumentException("Feature [" + featureName + "] should be a number while value=[" + value + "]" +
                " of type=[" + value.getClass() + "] was received.");
    }

    /**
     * Protected hooks so a subclass can change the empty-column name or the missing-value labels;
     * the base versions return the shared constants.
     */
    protected String getDefaultEmptyColumnName() {
        return DEFAULT_EMPTY_COLUMN_NAME;
    }

    protected Set<String> getDoubleMissingValuesLabels() {
        return DEFAULT_NULL_SET;
    }

    /**
     * Walks from clazz up through its superclasses and returns the first declared field with that
     * name, or null once the chain passes Object.
     */
    protected Field getField(Class<?> clazz, String fieldName) {
        try {
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException fieldMismatchError) {
            Class<?> superClass = clazz.getSuperclass();

            if (superClass == null) {
                return null;
            } else {
                return getField(superClass, fieldName);
            }
        }
    }

    /**
     * Any failure, including a predictor without a public getModelInfo, yields null, which the
     * constructor treats as no metadata.
     */
    protected Map<String, String> initializeModelInfo(PredictorT predictor) {
        try {
            return (Map<String, String>) predictor.getClass().getMethod("getModelInfo").invoke(predictor);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Only public methods, inherited ones included, are found. A missing one becomes
     * UnsupportedOperationException, which the subclasses rethrow wrapped.
     */
    protected Method getPredictorMethod(String methodName, Class<?>... signature) {
        try {
            return predictor.getClass().getMethod(methodName, signature);

        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException("Prediction explanations are not supported by this model.");
        }
    }

    protected void sendScoreInfo(ScoreEventT eventInfo) {
        scoreEvent.notify(eventInfo);
    }

    /**
     * Subscriber set backed by CopyOnWriteArraySet. Adding a handler twice keeps one copy, and
     * notify iterates a snapshot, so handlers that subscribe or unsubscribe during a notification
     * do not change that round.
     */
    protected static class GenericEvent<T extends EventInfo> implements Event<T>, Serializable {

        private final Set<EventHandler<T>> subscribers;

        GenericEvent() {
            subscribers = new CopyOnWriteArraySet<>();
        }

        @Override
        public void subscribe(EventHandler<T> eventHandler) {
            subscribers.add(eventHandler);
        }

        @Override
        public boolean unsubscribe(EventHandler<T> eventHandler) {
            // Returns whether the handler was present before removal.
            if (subscribers.contains(eventHandler)) {
                subscribers.remove(eventHandler);

                return true;
            }

            return false;
        }

        /**
         * Returns the live set, which the score methods check for emptiness so they can skip
         * building event data.
         */
        @Override
        public Set<EventHandler<T>> getSubscribers() {
            return subscribers;
        }

        /**
         * Handlers run in turn on the scoring thread; one that throws stops the rest, and its
         * exception reaches the score method's catch blocks.
         */
        void notify(T info) {
            for (EventHandler<T> eventHandler : subscribers) {
                eventHandler.handle(info);
            }
        }
    }

    protected static class EventInfoBase {

        protected final IPredictorInfo sender;

        EventInfoBase(IPredictorInfo sender) {
            this.sender = sender;
        }
    }

    /**
     * Holds one call's input, output and duration; subclasses add the getters their event
     * interface requires.
     */
    protected static class ScoreEventInfoBase<InputT, OutputT> extends EventInfoBase {

        protected final InputT input;
        protected final OutputT output;
        protected final Duration duration;

        ScoreEventInfoBase(IPredictorInfo sender, InputT input, OutputT output, Duration duration) {
            super(sender);

            this.input = input;
            this.output = output;
            this.duration = duration;
        }

    }

    /**
     * Calls the static getModelExplanationParams(String) of the runtime-loaded class with this
     * model's id. Failures to load, look up or invoke all become UnsupportedOperationException.
     */
    protected ExplanationParams getDefaultParams() {
        try {
            Class<?> explanationClass = Class.forName(EXPLANATION_UTIL_CLASS_NAME);
            String methodName = "getModelExplanationParams";
            return (ExplanationParams) explanationClass.getMethod(methodName, String.class).invoke(null, modelId);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new UnsupportedOperationException("Prediction explanations are not supported by this model.", e);
        }
    }
}
