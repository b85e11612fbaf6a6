/*
 * Wraps task as a three-class predictor. Each scoring call copies a Row into a fresh input
 * structure, runs task into a fresh output structure and reads its probability array.
 * classificationScore then pairs those values with classLabels by position and orders them by
 * descending probability.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DRModel implements MulticlassPredictor, Serializable {


	private final int version = 1;
	private final String metadata = "{\"lid\": \"5f88c4183e5014130c44f948\", \"blueprint\": {\"1\": [[\"NUM\"], [\"PNI2 dtype=float32\"], \"T\"], \"2\": [[\"1\"], [\"DTC t_n=1;t_f=0.15;t_a=1;t_m=LogLoss\"], \"P\"]}, \"pid\": \"5f88c36e678d74134d418908\"}";

    BP task;

    /**
     * The order must match task's probability array, since classificationScore pairs them by
     * index. ClassificationPredictorImpl also reads this field by name through reflection, so
     * renaming it breaks getClassLabels.
     */
    private String[] classLabels= {"GALAXY", "QSO", "STAR"};

    public DRModel() throws Exception {
        task = new BP();
    };

	@Override
    public String[] get_double_predictors() {
		return task.get_double_predictors();
	};

	@Override
    public String[] get_string_predictors() {
		return task.get_string_predictors();
	};

	@Override
    public double score(Row row) throws Exception {
		double [] probabilities = score_multi(row);
		// Returns only the first probability, the one paired with GALAXY.
		return probabilities[0];
	}

	private double[] score_multi(Row row) throws Exception {
		BP_I in  = new BP_I();
		BP_O out = new BP_O();
		convert(row, in);
		task.run(in,out);
		return((DenseDoubleArray)out.d).getData();
	}

    public Map<String, String> getModelInfo() { return task.get_model_info(); }

    public String getTarget() {
        return task.get_model_info().get("Target-Name");
    }

    /**
     * Copies as many doubles as the input structure holds and adds every offset column into
     * to.offset. Exposure and target are copied only when task reports a non-negative index, and
     * an empty double or string array skips its copy.
     */
    public void convert(Row from, BaseDataStructure to) {
        if (from.d.length > 0)
        	for (int i = 0; i < to.d.size(); i++) to.d.set(i, from.d[i]);
		if (task.getOffsets().length > 0)
			for (int offsetIndex: task.getOffsets()) to.offset += from.d[offsetIndex];
		if (task.getExposureIndex() >= 0)
			to.exposure = from.d[task.getExposureIndex()];
		if (task.getTargetIndex() >= 0)
			to.target = from.d[task.getTargetIndex()];
		if (from.s.length > 0)
        	System.arraycopy(from.s, 0, to.s, 0, from.s.length);
    }

    /**
     * @param row One row of input data for the model.
     * @return Probabilities for each class, as a map from class label to probability, ordered by descending
     * probability.
     * @throws Exception If computation failed.
     */
    @Override
    public Map<String, Double> classificationScore(Row row) throws Exception {
        Map<String, Double> scores = new LinkedHashMap<String, Double>();
        double[] probs = score_multi(row);
        for(int i = 0; i< probs.length; i++) {
            scores.put(classLabels[i], probs[i]);
        }

        // Collections.sort is stable, so equal probabilities keep label order; for example,
        // probabilities {0.2, 0.7, 0.1} come out as QSO 0.7, GALAXY 0.2, STAR 0.1.
        List<Map.Entry<String, Double>> entries = new ArrayList<Map.Entry<String, Double>>(scores.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Double>>() {
            @Override
            public int compare(Map.Entry<String, Double> lhs, Map.Entry<String, Double> rhs) {
                return rhs.getValue().compareTo(lhs.getValue());
            }
        });

        // clear map and re-add entries in sorted order
        scores.clear();
        // The map must be cleared first: putting an existing key back into a LinkedHashMap keeps
        // its old position, so the order would not change.
        for(Map.Entry<String, Double> entry : entries) {
            scores.put(entry.getKey(), entry.getValue());
        }
        return scores;
    }

    public int getVersion() {
        return version;
    }

    public String getMetadata() {
        return metadata;
    }
}
