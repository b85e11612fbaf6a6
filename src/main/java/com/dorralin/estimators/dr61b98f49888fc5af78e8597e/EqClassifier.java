/*
 * An estimator driven by a deserialized Expression: readParameters checks the version and then
 * builds the expression from the stream, and predict returns that expression evaluated on the
 * input row.
 */
package com.dorralin.estimators.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseEstimator;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;

public class EqClassifier extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    private Expression expression;
    public void readParameters(DRDataInputStream dis) throws Exception {
        this.validatedSerialVersionUID(1L, dis);
        this.expression = Expression.factory(dis);
    }

    public double predict(BaseDataStructure in) throws Exception {
        return this.expression.evaluate(in);
    }
}
