package com.dorralin.prediction.dr5f88c4183e5014130c44f948;

import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * Time Series extension to the {@link PredictorBase}. Serves as a base class for time series predictor classes, provides
 * basic methods as well as time-series-specific parameters of the model.
 */
public class TimeSeriesBase
    extends PredictorBase<TimeSeriesPredictor, TimeSeriesRegressionScoreEventInfo> {


    /**
     * Date column name parsed from model information. Is never changed after the initialization.
     */
    protected final String dateColumnName;

    /**
     * Series Id column name parsed from model information. Is never changed after the initialization.
     */
    protected final String seriesIdColumnName;

    /**
     * Time step, defined by the number of units of the interval and by the unit of time. Parsed from the "Time-Step"
     * entry of model information as a single entry pair, where the number of units is stored as the key (Integer) and
     * the unit is stored as the value (String). Null if the entry is absent.
     */
    protected final Map.Entry<Integer, String> timeStep;

    /**
     * Feature Derivation Window, expressed as a number of time units. Parsed from model information, set once.
     */
    protected final Map.Entry<Integer, Integer> fdw;

    /**
     * Forecast Window, expressed as a number of time units. Parsed from model information, set once.
     */
    protected final Map.Entry<Integer, Integer> fw;

    /**
     * Date format of the model. Might be null.
     */
    protected final String dateFormat;

    /**
     * Constructor of {@link TimeSeriesBase} object that parses out time series information about the
     * scoring model from the {@code predictor}.
     * @param predictor scoring model for predictions.
     */
    protected TimeSeriesBase(TimeSeriesPredictor predictor) {
        // Every field below is null when model information is unavailable or the key is absent.
        super(predictor);
        this.dateColumnName = getModelInfoItem("Date-Index-Field");
        this.seriesIdColumnName = getModelInfoItem("Series-ID-Column");
        // A malformed entry throws NumberFormatException or ArrayIndexOutOfBoundsException,
        // failing construction.
        this.timeStep = getTimeStep(getModelInfoItem("Time-Step"));
        this.fdw = getPositiveWindow(getModelInfoItem("Feature-Derivation-Window"));
        this.fw = getPositiveWindow(getModelInfoItem("Forecast-Window"));
        this.dateFormat = getModelInfoItem("Date-Format");
    }

    /**
     * Extracts rows for calculating time series scores, using {@link PredictorBase#extractFeatures} on every input.
     */
    protected ArrayList<Row> extractRows(ArrayList<Map<String, ?>> inputs) {
        // Stops at the first input with a missing, conflicting or mistyped feature; no partial
        // list is returned.
        ArrayList<Row> result = new ArrayList<Row>(inputs.size());
        for(Map<String, ?> in: inputs) {
            result.add(extractFeatures(in));
        }
        return result;
    }

    /**
     * Parses time series parameter defined as positive window from input string.
     *
     * @param stringRepresentation String representation of the window parameter, enclosed in brackets.
     * @return A pair of absolute values, smaller first, or null if the parameter is absent.
     */
    private Map.Entry<Integer, Integer> getPositiveWindow(String stringRepresentation) {
        if (stringRepresentation == null) return null;
        // Drops the first and last characters. "[-3,5]" and "[5,-3]" both give (3, 5), while "[-3,
        // 5]" throws because " 5" does not parse.
        stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length() - 1);
        String[] fdwValues = stringRepresentation.split(",");
        int firstValue = Math.abs(Integer.parseInt(fdwValues[0]));
        int secondValue = Math.abs(Integer.parseInt(fdwValues[1]));
        return new AbstractMap.SimpleEntry<Integer, Integer> (Math.min(firstValue, secondValue),
                Math.max(firstValue, secondValue));
    }

    /**
     * Parses time series parameter "Time-Step" from input string.
     *
     * @param stringRepresentation String representation of the Time-Step parameter.
     * @return A pair of values, representing the time-step from the definition of the given parameter. In this pair,
     * the first value is number of the units and the second value refers to what units it is.
     */
    private Map.Entry<Integer, String> getTimeStep(String stringRepresentation) {
        if (stringRepresentation == null) return null;
        // "[1,DAY]" gives (1, "DAY"). The unit is not trimmed, so "[1, DAY]" gives " DAY", and
        // values after the second are ignored.
        stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length() - 1);
        String[] timeStepValues = stringRepresentation.split(",");
        return new AbstractMap.SimpleEntry<Integer, String> (Integer.parseInt(timeStepValues[0]),
                timeStepValues[1]);
    }

    /**
     * Retrieves information field of the model by name.
     *
     * @param name Name of the field (key in modelInfo Map).
     * @return The value of the specified parameter, or null if such parameter is not defined.
     */
    private String getModelInfoItem(String name) {
        if (modelInfo == null) return null;
        return modelInfo.get(name);
    }
}
