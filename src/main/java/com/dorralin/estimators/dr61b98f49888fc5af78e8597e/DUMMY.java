/*
 * An estimator that ignores the input row and returns values read from the stream: the class
 * priors when strategy is 0, and the stored constants otherwise. predict returns the first of
 * these values.
 */
package com.dorralin.estimators.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseEstimator;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;

public class DUMMY extends BaseEstimator {
    private static final long serialVersionUID = 1L;

    private short strategy;
    private double[] constant;
    private double[] classPrior;

    public void readParameters(DRDataInputStream dis) throws Exception {
        this.validatedSerialVersionUID(1L, dis);

        // no further parameters are stored when fitting was skipped
        if(fit_skipped){
            return;
        }

        this.strategy = dis.readShort();
        this.constant = VertexHelper.readDoubleArray(dis, -1);
        this.classPrior = VertexHelper.readDoubleArray(dis, -1);
    }

    private double[] score() {
        if (this.strategy == 0) {
            return this.classPrior;
        }
        return this.constant;
    }

    public double predict(BaseDataStructure in) throws Exception {
        return score()[0];
    }

    /**
     * A single-value array returns its only entry; a longer array returns index 1, so priors [0.3,
     * 0.7] give 0.7.
     */
    public double predict_proba(BaseDataStructure in) throws Exception {
        double[] scores = this.score();
        if (scores.length < 2) {
            return scores[0];
        } else {
            return scores[1];
        }
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) {
        // The same constant scores are passed through the inherited handle_missclass_output
        // together with missing_classes_idx.
        return handle_missclass_output(missing_classes_idx, score());
    }
}
