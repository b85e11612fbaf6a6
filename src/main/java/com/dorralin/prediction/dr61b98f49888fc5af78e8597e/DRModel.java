/*
 * Multiclass model backed by a BluePrintFacade built from the bundled bp.json resource. Scoring,
 * the feature name lists and the model metadata are all delegated to that facade. The three class
 * labels sit in a private classLabels field that the predictor wrapper reads reflectively. main
 * runs a CheckBluePrint over the same configuration in non-concurrent mode.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e;

import com.dorralin.general.BluePrintFacade;
import com.dorralin.general.CheckBluePrint;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class DRModel implements MulticlassPredictor, Serializable {

    public static final String CONFIG_PATH = "/dr61b98f49888fc5af78e8597e/bp.json";
    BluePrintFacade<Row, Map<String, Double>> scorer;
    private String[] classLabels = new String[] { "GALAXY","QSO","STAR" };

    public DRModel() throws IOException {
        this(false);
    }

    /**
     * doConcurrently is passed straight to the facade; the no-argument constructor uses false.
     */
    public DRModel(boolean doConcurrently) throws IOException {
        scorer = new BluePrintFacade<>(CONFIG_PATH, doConcurrently);
    }

    @Override
    public double score(Row row) throws Exception {
        // Returns the value of whichever entry the facade's score map yields first, so the result
        // depends on that map's iteration order. An empty map makes next() throw
        // NoSuchElementException.
        return scorer.score(row).entrySet().iterator().next().getValue();
    }

    @Override
    public Map<String, Double> classificationScore(Row row) throws Exception {
        return scorer.score(row);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(Row row, ExplanationParams explanationParams) throws Exception {
        return scorer.scoreClassificationWithExplanations(row, explanationParams);
    }

    public Map<String, String> getModelInfo() {
        return scorer.getConfigReader().getConfigBluePrint().getMetaInfo();
    }

    @Override
    public String[] get_double_predictors() {
        return scorer.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return scorer.getStringPredictors();
    }

    public static void main(String[] args) {
        CheckBluePrint check = new CheckBluePrint();
        check.configPath = CONFIG_PATH;
        check.isConcurrentMode = "false";
        check.isDebug = "";
        CheckBluePrint.run(check);
    }

}
