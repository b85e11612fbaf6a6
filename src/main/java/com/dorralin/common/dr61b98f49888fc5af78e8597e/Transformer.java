/*
 * Contract for steps that write a transformed row into a caller-provided output; the sequence
 * overload takes a Supplier of output structures.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;

import java.util.function.Supplier;

public interface Transformer {
    void transform(BaseDataStructure in, BaseDataStructure out) throws Exception;
    IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> supplier) throws Exception;
}
