/*
 * Reads the time series settings from the predictor's model info map once, at construction, and
 * keeps them in final fields for subclasses. It also turns raw input maps into Row objects for
 * scoring. Each window setting is parsed into a pair of absolute values ordered as (smaller,
 * larger), and the time step into a (number, text) pair. A missing key, or a null model info map,
 * leaves the field null.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e;

import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class TimeSeriesBase extends PredictorBase<TimeSeriesPredictor, TimeSeriesRegressionScoreEventInfo> {
	protected final Map.Entry<Integer, String> timeStep;
	protected final Map.Entry<Integer, Integer> fdw;
	protected final Map.Entry<Integer, Integer> fw;
	/**
	 * These initializers run after super(predictor) returns and before the constructor body.
	 */
	protected final String dateColumnName = getModelInfoItem("Date-Index-Field");
	protected final String seriesIdColumnName = getModelInfoItem("Series-ID-Column");
	protected final String dateFormat;

	protected TimeSeriesBase(TimeSeriesPredictor predictor) {
		super(predictor);
		this.timeStep = getTimeStep(getModelInfoItem("Time-Step"));
		this.fdw = getPositiveWindow(getModelInfoItem("Feature-Derivation-Window"));
		this.fw = getPositiveWindow(getModelInfoItem("Forecast-Window"));
		this.dateFormat = getModelInfoItem("Date-Format");
	}

	/**
	 * Keeps input order and size: the i-th Row comes from the i-th map, through extractFeatures.
	 */
	protected ArrayList<Row> extractRows(ArrayList<Map<String, ?>> inputs) {
		ArrayList<Row> result = new ArrayList<>(inputs.size());

		for (Map<String, ?> in : inputs) {
			result.add(extractFeatures(in));
		}

		return result;
	}

	private Map.Entry<Integer, Integer> getPositiveWindow(String stringRepresentation) {
		if (stringRepresentation == null) {
			return null;
		}
		// Drops the first and last characters and splits on commas without trimming, so "[-5,0]"
		// gives 5 and 0, returned as (0, 5). A space beside a number makes parseInt throw
		// NumberFormatException.
		stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length() - 1);
		String[] windowValues = stringRepresentation.split(",");
		int firstValue = Math.abs(Integer.parseInt(windowValues[0]));
		int secondValue = Math.abs(Integer.parseInt(windowValues[1]));
		return new AbstractMap.SimpleEntry<>(Math.min(firstValue, secondValue), Math.max(firstValue, secondValue));
	}

	private Map.Entry<Integer, String> getTimeStep(String stringRepresentation) {
		if (stringRepresentation == null) {
			return null;
		}

		// Only the first part is parsed as an int; the second part is kept as text exactly as it
		// appears.
		stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length() - 1);
		String[] timeStepValues = stringRepresentation.split(",");
		return new AbstractMap.SimpleEntry<>(Integer.parseInt(timeStepValues[0]), timeStepValues[1]);
	}

	private String getModelInfoItem(String key) {
		if (this.modelInfo == null) {
			return null;
		}
		return this.modelInfo.get(key);
	}
}
