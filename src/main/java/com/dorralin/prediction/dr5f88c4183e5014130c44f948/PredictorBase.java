package com.dorralin.prediction.dr5f88c4183e5014130c44f948;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.EventHandler;
import com.dorralin.prediction.EventInfo;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.Row;
import com.dorralin.transform.util.InputUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base class for all predictors as well as their events. Encapsulates common information among predictors, common
 * fields and base classes that are used by all kinds of predictors and their events.
 */
abstract class PredictorBase<PredictorT extends Predictor, ScoreEventT extends EventInfo> implements Serializable {
    /**
     * Empty column names are matched against model features under this name.
     */
    private static final String DEFAULT_EMPTY_COLUMN_NAME = "_blank";

    /**
     * Matched exactly and case-sensitively against whole String values of double features. " " is
     * a single space; other blank strings are not in the set and fall through to parsing.
     */
    private static final String[] DEFAULT_NULL_VALUES = {"null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF",
            "inf", "-inf", "-Inf", "-INF", "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN", "#N/A N/A",
            "NA", "#NA", "NULL", "NaN", "nan", " ", "None"};

    private static final Set<String> DEFAULT_NULL_SET = new HashSet<String>(Arrays.asList(DEFAULT_NULL_VALUES));

    /**
     * Predictor to use for scoring requests. Keeps fixed internal list of features, where doubles come first, then
     * strings.
     */
    PredictorT predictor;

    /**
     * Number of double features used by model. Value is set in the constructor.
     */
    protected int numDoubles;

    /**
     * Number of String features used by model. Value is set in the constructor.
     */
    protected int numStrings;

    /**
     * Ordered features map carrying the names of features used by model and what types they're expected to be
     * (Double or String). Set in the constructor.
     */
    protected LinkedHashMap<String, Class> features;

    /**
     * Keeps track of features' indexes to be used in rows filling.
     */
    protected Map<String, Integer> featuresIndexes;

    /**
     * Sanitized features map, which is used as a cache in order to speed up sanitation process for a feature seen and
     * sanitized before.
     */
    protected ConcurrentHashMap<String, String> sanitizedFeaturesCache;

    /**
     * Model information that contains basic parameters of model used for prediction, or null if not available.
     */
    protected Map<String, String> modelInfo = null;

    /**
     * ID of the model used in prediction. Its value is taken from the field Model-ID of the model information. In case
     * it is not present there, it is parsed out from the package name with "dr" trimmed off.
     */
    protected String modelId;

    /**
     * Target name of the model used in prediction. Its value is taken from the field Target-Name of the model
     * information, or null if not present.
     */
    protected String targetName;

    /**
     * Event of scoring, which fires on every score request, containing input and output information.
     */
    protected final GenericEvent<ScoreEventT> scoreEvent;

    /**
     * Initializes predictor fields with the information retrieved from the predictor: features' information as well as
     * model's metainformation.
     * @param predictor predictor instance used for scoring.
     */
    protected PredictorBase(PredictorT predictor) {
        this.predictor = predictor;
        // Doubles take indexes 0..numDoubles-1 and strings follow. With 3 doubles and 2 strings,
        // the strings get indexes 3 and 4 and land in stringFeatures[0] and [1].
        numDoubles = predictor.get_double_predictors().length;
        numStrings = predictor.get_string_predictors().length;
        features = new LinkedHashMap<String, Class>();
        featuresIndexes = new HashMap<String, Integer>();
        int featureIndex = 0;
        // A name listed twice keeps one entry in features with the later index, so features.size()
        // is then smaller than numDoubles + numStrings.
        for (String feature: predictor.get_double_predictors()) {
            features.put(feature, Double.class);
            featuresIndexes.put(feature, featureIndex);
            featureIndex += 1;
        }
        for (String feature: predictor.get_string_predictors()) {
            features.put(feature, String.class);
            featuresIndexes.put(feature, featureIndex);
            featureIndex += 1;
        }
        sanitizedFeaturesCache = new ConcurrentHashMap<String, String>();
        // Null when the predictor has no public getModelInfo, or the call fails.
        modelInfo = initializeModelInfo(predictor);
        if (modelInfo != null && modelInfo.containsKey("Model-ID")) {
            modelId = modelInfo.get("Model-ID");
        }
        else {
            // Uses the last package segment with its first two characters dropped. For this
            // package, "dr5f88c4183e5014130c44f948" gives "5f88c4183e5014130c44f948". A segment
            // shorter than two characters throws StringIndexOutOfBoundsException.
            String[] directories = predictor.getClass().getPackage().getName().split("[\\.]");
            modelId = directories[directories.length - 1].substring(2);
        }
        targetName = null;
        if (modelInfo != null && modelInfo.containsKey("Target-Name")) {
            targetName = modelInfo.get("Target-Name");
        }
        scoreEvent = new GenericEvent<ScoreEventT>();
    }

    /**
     * Extracts features and their values needed for prediction from the input row. Ignores all features that are not
     * expected by the model, extracting only values that are needed. Names of input columns are sanitized using
     * {@link InputUtils} before they are matched against the model's features.
     * @param row Row with values of features, stored in {@link Map} as pairs (name, value).
     * @return A {@link Row} that contains values of features needed for prediction.
     * @throws IllegalArgumentException if there are features missing in the input, if two input columns sanitize to
     * the same feature name, or if a value has an unexpected type.
     */
    protected Row extractFeatures(Map<String, ?> row) {
        // Slots default to 0.0 and null, but any feature not seen makes the method throw below, so
        // no default ever reaches the model.
        double[] doubleFeatures = new double[numDoubles];
        String[] stringFeatures = new String[numStrings];
        Set<String> featuresMissing = new HashSet<String>(features.keySet());
        Map<String, String> featuresMapping = new HashMap<String, String>();
        for (String feature: row.keySet()) {
            // Input columns that match no model feature after sanitizing are skipped silently.
            String sanitizedFeature = sanitize(feature);
            if (!features.containsKey(sanitizedFeature)) {
                continue;
            }
            // Two input names that sanitize to the same feature are rejected even when their
            // values agree, because either could be meant.
            if (featuresMapping.containsKey(sanitizedFeature)) {
                throw new IllegalArgumentException("Feature=[" + feature + "] conflicts with name=[" +
                        featuresMapping.get(sanitizedFeature) + "], as both pre-processed to [" + sanitizedFeature +
                        "].");
            }
            featuresMapping.put(sanitizedFeature, feature);
            featuresMissing.remove(sanitizedFeature);
            int featureIndex = featuresIndexes.get(sanitizedFeature);
            Object inputValue = row.get(feature);
            // Indexes below numDoubles go to the double array; the rest go to the string array,
            // shifted down by numDoubles.
            if (featureIndex < numDoubles) {
                doubleFeatures[featureIndex] = getDoubleValue(sanitizedFeature, inputValue);
            }
            // String features accept String values as well as nulls; a null becomes an empty String.
            else {
                if (inputValue != null && !(inputValue instanceof String)) {
                    throw new IllegalArgumentException("Feature [" + sanitizedFeature +
                            "] expected to be String, while received value of type [" + inputValue.getClass().getName() +
                            "]");
                }
                stringFeatures[featureIndex - numDoubles] = inputValue != null? (String)inputValue : "";
            }
        }
        if (!featuresMissing.isEmpty()) {
            // Reports at most 5 missing names in HashSet iteration order, with no count of the
            // rest. With 8 missing features, only 5 are listed.
            int minNumberToReport = 5;
            int maxIndex = Math.min(minNumberToReport, featuresMissing.size());
            Iterator<String> featuresMissingIterator = featuresMissing.iterator();
            StringBuilder sb = new StringBuilder();
            sb.append("Could not find values of the features [");
            for (int sequenceIndex = 0; sequenceIndex < maxIndex; sequenceIndex++) {
                sb.append(featuresMissingIterator.next());
                if (sequenceIndex < maxIndex - 1) {
                    sb.append(",");
                }
            }
            sb.append("].");
            throw new IllegalArgumentException(sb.toString());
        }
        Row result = new Row();
        result.d = doubleFeatures;
        result.s = stringFeatures;
        return result;
    }

    /**
     * Extracts values of features from a row given in the order of the model's features (doubles first, then
     * strings). String features accept String values as well as nulls; a null becomes an empty String.
     * @param row Row with values of features in the order of the model's features.
     * @return A {@link Row} that contains values of features needed for prediction.
     * @throws IllegalArgumentException if some feature values are missing, there are more values than features or a
     * value has an unexpected type.
     */
    protected Row extractFeatures(Iterable<?> row) {
        // Values are positional and must follow model order. Their count must equal
        // features.size(); an overflow is rejected during iteration and a shortfall after it.
        double[] doubleFeatures = new double[numDoubles];
        String[] stringFeatures = new String[numStrings];
        int featureIndex = 0;
        for (Object feature: row) {
            if (featureIndex == features.size()) {
                throw new IllegalArgumentException("There are more feature values than features.");
            }
            String featureName = null;
            if (featureIndex < numDoubles) {
                featureName = predictor.get_double_predictors()[featureIndex];
                doubleFeatures[featureIndex] = getDoubleValue(featureName, feature);
            }
            else {
                featureName = predictor.get_string_predictors()[featureIndex - numDoubles];
                if (feature != null && !(feature instanceof String)) {
                    throw new IllegalArgumentException("Feature [" + featureName +
                            "] expected to be String, while received value of type[" + feature.getClass().getName() +
                            "]");
                }
                stringFeatures[featureIndex - numDoubles] = feature != null? (String)feature : "";
            }
            featureIndex += 1;
        }
        if (featureIndex < features.size()) {
            throw new IllegalArgumentException("Some feature values are missing.");
        }
        Row result = new Row();
        result.d = doubleFeatures;
        result.s = stringFeatures;
        return result;
    }

    /**
     * Transforms the row from iterable to map, pairing the model's features with the values in order. Used for
     * events propagation, as event info carries the input as a {@link Map}.
     * @param row input in form of {@link Iterable}, assumed to follow the order of the model's features.
     * @return {@link Map} of features mapped into their values; pairing stops when either side runs out.
     */
    protected Map<String, ?> extractFeaturesMap(Iterable<?> row) {
        // The result is a HashMap, so the event's input map loses model order. Surplus or missing
        // values are dropped here without error; callers run extractFeatures first, which rejects
        // count mismatches.
        Iterator<String> featureNames = features.keySet().iterator();
        Iterator<?> featureValues = row.iterator();
        Map<String, Object> result = new HashMap<String, Object>();
        while (featureNames.hasNext() && featureValues.hasNext()) {
            result.put(featureNames.next(), featureValues.next());
        }
        return result;
    }

    /**
     * Sanitizes column name passed in row into the name to compare with the name of feature of the model. Uses
     * {@link InputUtils} and caches the results.
     * @param name name of the column to be sanitized.
     * @return sanitized name, retrieved from cache or sanitized using {@link InputUtils#getSanitizedColumnName} if it
     * is first call of sanitation on name.
     */
    protected String sanitize(String name) {
        // An empty name maps to the default name without touching the cache. A null name throws
        // NullPointerException here.
        if (name.isEmpty()) {
            return getDefaultEmptyCollumnName();
        }
        // Entries are never removed, so the cache grows with every distinct column name.
        // putIfAbsent keeps whichever result was stored first when threads sanitize the same name
        // concurrently.
        if (sanitizedFeaturesCache.containsKey(name)) {
            return sanitizedFeaturesCache.get(name);
        }
        String sanitizedName = InputUtils.getSanitizedColumnName(name);
        sanitizedFeaturesCache.putIfAbsent(name, sanitizedName);
        return sanitizedName;
    }

    /**
     * Converts the {@code value} of feature {@code featureName} to double. Numbers are converted directly, booleans
     * and "true"/"false" strings become 1.0/0.0, null, empty strings, missing-value labels and unparsable strings
     * become NaN.
     * @param featureName name of the feature for which the method is called, needed for errors identification.
     * @param value Value of feature {@code featureName} from the user input.
     * @return Double-value of feature.
     * @throws IllegalArgumentException if {@code value} is of a type that cannot be converted.
     */
    protected Double getDoubleValue(String featureName, Object value) {
        // The missing-value labels are checked before parsing. "Inf" therefore gives NaN, while
        // "Infinity", which is not in the set, parses to positive infinity.
        if (value == null) {
            return Double.NaN;
        }
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean)value ? 1.0 : 0.0;
        }
        if (value instanceof String) {
            if (((String)value).isEmpty() || getDoubleMissingValuesLabels().contains(value)) {
                return Double.NaN;
            }
            // Case-insensitive, so "TRUE" and "True" also give 1.0.
            if ("true".equalsIgnoreCase((String)value)) {
                return 1.0;
            }
            if ("false".equalsIgnoreCase((String)value)) {
                return 0.0;
            }
            try {
                // Accepts forms such as "1e3" (1000.0) and ignores surrounding whitespace. Strings
                // that cannot be parsed give NaN instead of an error.
                return Double.parseDouble((String)value);
            } catch (NumberFormatException exception) {
                return Double.NaN;
            }
        }
        // Any other type, such as Character or Date, is rejected.
        throw new IllegalArgumentException("Feature [" + featureName + "] should be a number while value=[" + value
                + "] of type=[" + value.getClass() + "] was received.");
    }

    /**
     * Name of the column to be used for all columns with empty name specifications.
     * @return Name of the column to be used for all columns with empty name specifications.
     */
    protected String getDefaultEmptyCollumnName() {
        return DEFAULT_EMPTY_COLUMN_NAME;
    }

    /**
     * Labels treated as missing values on double features. Subclasses may override it to change the set.
     * @return Set of default missing-value labels.
     */
    protected Set<String> getDoubleMissingValuesLabels() {
        return DEFAULT_NULL_SET;
    }

    /**
     * Searches declared fields of any visibility, walking up superclasses and ending with null
     * instead of throwing. Interfaces are not searched.
     */
    protected Field getField(Class clazz, String fieldName) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(fieldName);
        }
        catch(NoSuchFieldException noSuchFieldException) {
            Class superClass = clazz.getSuperclass();
            if (superClass == null) {
                field = null;
            }
            else {
                field = getField(superClass, fieldName);
            }
        }
        return field;
    }

    /**
     * Looks for model information of the given predictor by calling its "getModelInfo" method through reflection.
     * @param predictor predictor to query.
     * @return Model information, or null if it is not available.
     */
    protected Map<String, String> initializeModelInfo(PredictorT predictor) {
        try {
            // getMethod finds only public methods. A missing method, an exception from the call,
            // or a non-Map result all yield null.
            return (Map<String, String>)predictor.getClass().getMethod("getModelInfo").invoke(predictor);
        }
        catch(java.lang.Exception exception) {
            return null;
        }
    }

    /**
     * Missing parts default to 0, so "2" becomes 2.0.0 and "1.4" becomes 1.4.0. Parts after the
     * third are ignored, and a non-numeric part throws NumberFormatException.
     */
    private static class Version {
        public int major;
        public int minor;
        public int build;

        public Version(String version) {
            String[] parts = version.split("\\.");
            this.major = (parts.length != 0)? Integer.parseInt(parts[0]) : 0;
            this.minor = parts.length >= 2? Integer.parseInt(parts[1]) : 0;
            this.build = parts.length >= 3? Integer.parseInt(parts[2]) : 0;
        }

        public String toString() {
            return major + "." + minor + "." + build;
        }
    }

    /**
     * Reads the specification version of the class's package, defaulting to 1.0.0 when it is
     * absent. A snapshot suffix is removed in any case, so "2.3.1-SNAPSHOT" becomes 2.3.1.
     */
    private static Version checkClassVersion(Class drModelClass) {
        Version version = new Version("1.0.0");
        Package modelPackage = drModelClass.getPackage();
        String specVersion = modelPackage.getSpecificationVersion();
        if (specVersion != null) {
            specVersion = specVersion.toLowerCase();
            if (specVersion.contains("-snapshot")) {
                specVersion = specVersion.replace("-snapshot","");
            }
            version = new Version(specVersion);
        }
        return version;
    }

    /**
     * A newer model major version throws; a newer minor version only prints a warning. With
     * library 1.2.0, a 1.3.0 model warns and a 2.0.0 model throws.
     */
    private static void checkModelsCompatibility(Class drModelClass) throws IllegalAccessException {
        Version interfaceVersion = checkClassVersion(PredictorBase.class);
        Version modelVersion = checkClassVersion(drModelClass);
        String warning = "Your model version is newer than your dorralin-prediction version. Please, " +
                "update your dorralin-prediction to version: " + modelVersion;
        if (interfaceVersion.major < modelVersion.major) {
            throw new IllegalAccessException(warning);
        } else if (interfaceVersion.major == modelVersion.major &&
                interfaceVersion.minor < modelVersion.minor) {
            System.err.println("Warning: " + warning);
        }
    }

    /**
     * Representing information about an event, contains a reference to the {@link IPredictorInfo} that sent it.
     */
    protected class EventInfoBase {
        protected final IPredictorInfo sender;

        EventInfoBase(IPredictorInfo sender) {
            this.sender = sender;
        }
    }

    /**
     * Base class for all events related score requests, contains information about input, output and predictor from
     * which the request was sent.
     */
    protected class ScoreEventInfoBase<InputT, OutputT> extends EventInfoBase {
        protected final InputT input;
        protected final OutputT output;

        ScoreEventInfoBase(IPredictorInfo sender, InputT input, OutputT output) {
            super(sender);
            this.input = input;
            this.output = output;
        }
    }

    /**
     * An implementation of generic event, to which an application can subscribe for notifications from predictors.
     * All events should have their info class extending {@link EventInfo}. Encapsulates the logic of subscription and
     * unsubscription.
     */
    protected class GenericEvent<T extends EventInfo> implements Event<T>, Serializable {

        /**
         * Iteration works on a snapshot, so handlers may subscribe or unsubscribe during notify.
         * Set semantics keep a handler that is subscribed twice only once.
         */
        private final Set<EventHandler<T>> subscribers = new CopyOnWriteArraySet<EventHandler<T>>();

        GenericEvent() {
        }

        @Override
        public void subscribe(EventHandler<T> eventHandler) {
            subscribers.add(eventHandler);
        }

        @Override
        public boolean unsubscribe(EventHandler<T> eventHandler){
            if (subscribers.contains(eventHandler)) {
                subscribers.remove(eventHandler);
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Handlers run one after another on the scoring thread. An exception from one skips the
         * rest and propagates into the scoring call.
         */
        void notify(T info) {
            for (EventHandler<T> eventHandler: subscribers) {
                eventHandler.handle(info);
            }
        }
    }

    protected void sendScoreInfo(ScoreEventT eventInfo) {
        scoreEvent.notify(eventInfo);
    }
}
