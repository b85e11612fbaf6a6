/*
 * Contract for components that write predictions, margins or transformed values into an output
 * structure the caller provides; the sequence overloads take a Supplier of output structures
 * instead of a single one.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;

import java.util.function.Supplier;

public interface Modeler {
    void predict(BaseDataStructure in, BaseDataStructure out) throws Exception;
    void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception;
    void transform(BaseDataStructure in, BaseDataStructure out) throws Exception;

    IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> supplier) throws Exception;
    IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> supplier) throws Exception;
    IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> supplier) throws Exception;
}
