/*
 * Scores time-series regression rows by delegating to the wrapped TimeSeriesPredictor, then
 * publishes what was scored through the score event before handing the results back. Each scoring
 * overload runs the same sequence: convert the caller's rows with extractRows, score them, and
 * wrap the original rows, the results and the time parameters in a ScoreEventInfo for
 * sendScoreInfo. The remaining getters expose the model metadata held by the base class, such as
 * the series id column, date column, windows, date format and features.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;
import com.dorralin.prediction.TimeSeriesScore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimeSeriesRegressionPredictorImpl
        extends TimeSeriesBase
        implements ITimeSeriesRegressionPredictor {
    protected TimeSeriesRegressionPredictorImpl(TimeSeriesPredictor predictor) {
        super(predictor);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows) {
        // Delegates with a null forecast point, so the event sent for this call also reports a
        // null forecast point.
        return score(rows, null);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String forecastPoint) {
        // Scoring runs before the event is built, so if predictor.score throws, no event is sent.
        // The event receives the caller's original rows, not the extracted ones.
        List<TimeSeriesScore<Double>> score = predictor.score(extractRows(rows), forecastPoint);
        sendScoreInfo(new ScoreEventInfo(this, rows, score, forecastPoint, null, null));

        return score;
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String startDate, String endDate) {
        List<TimeSeriesScore<Double>> score = predictor.score(extractRows(rows), startDate, endDate);
        // The forecast-point argument is null here and start/end are set, which is the reverse of
        // the forecast-point overload. Listeners can tell the two scoring modes apart by which of
        // these values are null.
        sendScoreInfo(new ScoreEventInfo(this, rows, score, null, startDate, endDate));

        return score;
    }

    @Override
    public String getSeriesIdColumnName() {
        return seriesIdColumnName;
    }

    @Override
    public String getDateColumnName() {
        return dateColumnName;
    }

    @Override
    public Map.Entry<Integer, String> getTimeStep() {
        return timeStep;
    }

    @Override
    public Map.Entry<Integer, Integer> getFeatureDerivationWindow() {
        return fdw;
    }

    @Override
    public Map.Entry<Integer, Integer> getForecastWindow() {
        return fw;
    }

    @Override
    public String getDateFormat() {
        return dateFormat;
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
        // Reports the interface type rather than this implementation class.
        return ITimeSeriesRegressionPredictor.class;
    }

    @Override
    public Event<TimeSeriesRegressionScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    /**
     * Snapshot of one scoring call passed to score-event listeners. The constructor stores the
     * input list and output list as references without copying them, so listeners see the same
     * objects that were returned to the caller.
     */
    private class ScoreEventInfo
            extends EventInfoBase
            implements TimeSeriesRegressionScoreEventInfo {

        private final ArrayList<Map<String, ?>> inputs;
        private final List<TimeSeriesScore<Double>> outputs;
        private final String fp;
        private final String start;
        private final String end;

        ScoreEventInfo(IPredictorInfo sender, ArrayList<Map<String, ?>> inputs, List<TimeSeriesScore<Double>> outputs,
                       String fp, String start, String end) {
            super(sender);

            this.inputs = inputs;
            this.outputs = outputs;
            this.fp = fp;
            this.start = start;
            this.end = end;
        }

        @Override
        public ArrayList<Map<String, ?>> getInput() {
            return inputs;
        }

        @Override
        public List<TimeSeriesScore<Double>> getOutput() {
            return outputs;
        }

        @Override
        public String getForecastPoint() {
            return fp;
        }

        @Override
        public String getStart() {
            return start;
        }

        @Override
        public String getEnd() {
            return end;
        }

        @Override
        public IPredictorInfo getSender() {
            // The sender comes from EventInfoBase, which sets it in super(sender).
            return sender;
        }
    }
}
