/*
 * Contract for scoring rows: single-row methods return one value, or an array for the multi
 * variants, and the IEnumerable overloads score a sequence of rows in the same forms. Every method
 * may throw.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;

public interface Estimator {
    double predict(BaseDataStructure in) throws Exception;
    double predict_proba(BaseDataStructure in) throws Exception;
    double[] predict_multi(BaseDataStructure in) throws Exception;
    double predict_margin(BaseDataStructure in) throws Exception;
    double[] predict_margin_multi(BaseDataStructure in, boolean clipped_logit) throws Exception;

    IEnumerable<Double> predict(IEnumerable<BaseDataStructure> in) throws Exception;
    IEnumerable<Double> predict_proba(IEnumerable<BaseDataStructure> in) throws Exception;
    IEnumerable<double[]> predict_multi(IEnumerable<BaseDataStructure> in) throws Exception;
    IEnumerable<Double> predict_margin(IEnumerable<BaseDataStructure> in) throws Exception;
    IEnumerable<double[]> predict_margin_multi(IEnumerable<BaseDataStructure> in, boolean clipped_logit) throws Exception;
}
