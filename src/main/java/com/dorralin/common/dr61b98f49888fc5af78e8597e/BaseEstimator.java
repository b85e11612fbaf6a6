/*
 * Base for estimators that score one row at a time. Subclasses implement predict(row), and the
 * margin, probability and multi-output forms default to it. Reading parameters extends the version
 * check with a multiclass flag and, when that is set, the missing-class layout, which
 * predict_fit_skipped and handle_missclass_output use to expand scores to the full class count.
 * The IEnumerable overloads map each row through the matching single-row method.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;

import java.io.DataInputStream;

public abstract class BaseEstimator extends AbstractDRTask implements Estimator {

    public boolean is_multiclass;

    public boolean fit_skipped;
    protected int class_count;
    protected int num_fit_classes;
    protected int[] missing_classes_idx;

    protected BaseEstimator() {
    }

    @Override
    public abstract double predict(BaseDataStructure inputData) throws Exception;

    @Override
    public double predict_margin(BaseDataStructure inputData) throws Exception {
        return predict(inputData);
    }

    @Override
    public double predict_proba(BaseDataStructure inputData) throws Exception {
        return predict(inputData);
    }

    @Override
    public void validatedSerialVersionUID(long serialVersionUID, DataInputStream dis) throws Exception {
        super.validatedSerialVersionUID(serialVersionUID, dis);

        is_multiclass = dis.readBoolean();

        // Fields are read in stream order: version, multiclass flag, then, only for multiclass,
        // fit_skipped, class_count, num_fit_classes, the missing-index count and the indices. For
        // this read, dis must be a DRDataInputStream.
        if (is_multiclass) {
            readMissingClasses((DRDataInputStream) dis);
        }
    }

    @Override
    public double[] predict_multi(BaseDataStructure inputData) throws Exception {
        return new double[]{predict(inputData)};
    }

    public double[] predict_fit_skipped(BaseDataStructure inputData) {
        // Puts all weight on the first fitted class. For example, num_fit_classes 2 and missing
        // index [1] give [1, 0], which expands to [1, 0, 0].
        double[] scores = new double[num_fit_classes]; // num_fit_classes should be > 0
        scores[0] = 1;
        return handle_missclass_output(missing_classes_idx, scores);
    }

    /**
     * Returns the logit-transformed predicted scores; the logit is clipped or default
     * depending on {@code clipped_logit}.
     *
     * @param inputData - the input data
     * @param clipped_logit - whether logit is clipped.
     *
     * @return logit-transformed predicted scores
     * @throws Exception
     */
    @Override
    public double[] predict_margin_multi(BaseDataStructure inputData, boolean clipped_logit) throws Exception {
        double[] scores;
        // The score array is then rewritten in place with VertexHelper's logit or clipped logit.
        if (fit_skipped) {
            scores = predict_fit_skipped(inputData);
        } else {
            scores = predict_multi(inputData);
        }
        for (int i = 0; i < scores.length; i++) {
            if(clipped_logit) {
                scores[i] = VertexHelper.clipped_logit(scores[i]);
            } else {
                scores[i] = VertexHelper.logit(scores[i]);
            }
        }
        return scores;
    }

    @Override
    public IEnumerable<Double> predict(IEnumerable<BaseDataStructure> inputData) throws Exception {
        return inputData.map((row) -> {
            // The mapping function cannot throw checked exceptions, so a failure on a row surfaces
            // as a RuntimeException.
            try {
                return predict(row);
            } catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<Double> predict_proba(IEnumerable<BaseDataStructure> inputData) throws Exception {
        return inputData.map((row) -> {
            try {
                return predict_proba(row);
            } catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<double[]> predict_multi(IEnumerable<BaseDataStructure> inputData) throws Exception {
        return inputData.map((row) -> {
            try {
                return predict_multi(row);
            } catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<Double> predict_margin(IEnumerable<BaseDataStructure> inputData) throws Exception {
        return inputData.map((row) -> {
            try {
                return predict_margin(row);
            } catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<double[]> predict_margin_multi(IEnumerable<BaseDataStructure> inputData, boolean clipped_logit) {
        return inputData.map((row) -> {
            try {
                return predict_margin_multi(row, clipped_logit);
            } catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    /**
     * Inserts a 0 at each missing-class position and fills the other positions from proba_out in
     * order. The indices must be ascending and below the combined length, because one is consumed
     * only when it equals i. For proba_out [0.7, 0.3] and missing [0, 2], the result is [0, 0.7,
     * 0, 0.3]. With no missing indices, the same array is returned rather than a copy.
     */
    protected double[] handle_missclass_output(int[] missclass_idx, double[] proba_out) {
        if (missclass_idx == null || missclass_idx.length == 0) {
            return proba_out;
        } else {
            double[] proba = new double[proba_out.length + missclass_idx.length];
            int missing_idx = 0;
            int score_idx = 0;
            for (int i = 0; i < proba.length; i++) {
                if (missing_idx < missclass_idx.length && missclass_idx[missing_idx] == i) {
                    missing_idx++; // proba[i] = 0.0
                } else {
                    proba[i] = proba_out[score_idx++];
                }
            }
            return proba;
        }
    }

    private void readMissingClasses(DRDataInputStream dis) throws Exception {
        fit_skipped = dis.readBoolean();
        class_count = dis.readInt();
        num_fit_classes = dis.readInt();
        int missing_classes_n = dis.readInt();
        missing_classes_idx = VertexHelper.readIntArray(dis, missing_classes_n);
    }

}
