/*
 * Scores rows with a time series regression predictor. Every score overload builds a
 * TimeSeriesOptions and ends in the options variant. That variant converts the input maps to rows,
 * delegates to the wrapped predictor and times the call. It then publishes a ScoreEventInfo
 * carrying the inputs, outputs, options and duration through sendScoreInfo. The remaining getters
 * return the settings parsed by TimeSeriesBase or fields inherited from PredictorBase.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;
import com.dorralin.prediction.TimeSeriesScore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimeSeriesRegressionPredictorImpl extends TimeSeriesBase implements ITimeSeriesRegressionPredictor {
	protected TimeSeriesRegressionPredictorImpl(TimeSeriesPredictor predictor) {
		super(predictor);
	}

	@Override
	public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows) {
		// With no forecast point given, the builder's no-argument single forecast point request
		// supplies the defaults.
		TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildSingleForecastPointRequest();
		return score(rows, options);
	}

	@Override
	public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String forecastPoint) {
		TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildSingleForecastPointRequest(forecastPoint);
		return score(rows, options);
	}

	@Override
	public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String startDate, String endDate) {
		// The start and end dates are passed on as strings; this class does not parse them.
		TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildForecastDateRangeRequest(startDate, endDate);
		return score(rows, options);
	}

	@Override
	public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, TimeSeriesOptions timeSeriesOptions) {
		// The measured duration covers row extraction and predictor scoring only. The event is
		// built after the end time is taken, so listener work is excluded.
		long start = System.nanoTime();

		// If extraction or scoring throws, the exception reaches the caller and no score event is
		// sent.
		List<TimeSeriesScore<Double>> score = predictor.score(extractRows(rows), timeSeriesOptions);

		Duration duration = Duration.ofNanos(System.nanoTime() - start);
		// The event holds the same rows list and result list the caller has, not copies. Later
		// changes to either are visible to listeners.
		this.sendScoreInfo(new ScoreEventInfo(this, rows, score, timeSeriesOptions, duration));

		return score;
	}

	@Override
	public String getSeriesIdColumnName() {
		return this.seriesIdColumnName;
	}

	@Override
	public String getDateColumnName() {
		return this.dateColumnName;
	}

	@Override
	public Map.Entry<Integer, String> getTimeStep() {
		return this.timeStep;
	}

	@Override
	public Map.Entry<Integer, Integer> getFeatureDerivationWindow() {
		return this.fdw;
	}

	@Override
	public Map.Entry<Integer, Integer> getForecastWindow() {
		return this.fw;
	}

	@Override
	public String getDateFormat() {
		return this.dateFormat;
	}

	@Override
	public String getModelId() {
		return modelId;
	}

	@Override
	public LinkedHashMap<String, Class> getFeatures() {
		return features;
	}

	@Override
	public Class<?> getPredictorClass() {
		// Returns the interface type rather than this implementation class.
		return ITimeSeriesRegressionPredictor.class;
	}

	@Override
	public ExplanationParams getDefaultPredictionExplanationParams() {
		return this.getDefaultParams();
	}

	@Override
	public Map<String, String> getModelInfo() {
		return modelInfo;
	}

	@Override
	public Event<TimeSeriesRegressionScoreEventInfo> getScoreEvent() {
		return this.scoreEvent;
	}

	/**
	 * Record of one score call, handed to score event listeners. Its fields are set once in the
	 * constructor and only read afterwards.
	 */
	private static class ScoreEventInfo
			extends EventInfoBase
			implements TimeSeriesRegressionScoreEventInfo {
		private final ArrayList<Map<String, ?>> inputs;
		private final List<TimeSeriesScore<Double>> outputs;
		private final TimeSeriesOptions options;
		private final Duration duration;

		ScoreEventInfo(IPredictorInfo sender,
					   ArrayList<Map<String, ?>> inputs,
					   List<TimeSeriesScore<Double>> outputs,
					   TimeSeriesOptions options,
					   Duration duration) {
			super(sender);
			this.inputs = inputs;
			this.outputs = outputs;
			this.options = options;
			this.duration = duration;
		}

		@Override
		public ArrayList<Map<String, ?>> getInput() {
			return this.inputs;
		}

		@Override
		public List<TimeSeriesScore<Double>> getOutput() {
			return this.outputs;
		}

		@Override
		public TimeSeriesOptions getInferenceOptions() {
			return this.options;
		}

		@Override
		public Duration getDuration() {
			return this.duration;
		}

		@Override
		public IPredictorInfo getSender() {
			// sender is the field filled in by super(sender) in EventInfoBase.
			return sender;
		}
	}
}
