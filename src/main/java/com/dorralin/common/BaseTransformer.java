/*
 * Maps each input row to a new output object from the supplier, fills it through the single-row
 * transform(row, output), and rethrows any exception from that call as a RuntimeException that
 * keeps the original as its cause.
 */
package com.dorralin.common;

import com.dorralin.common.iterable.IEnumerable;

import java.util.function.Supplier;

public abstract class BaseTransformer extends AbstractDRTask implements Transformer {

    private static final long serialVersionUID = 1L;

    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in,
                                                    Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return in.map(row -> {
            try {
                BaseDataStructure output = initializeOutput.get();
                this.transform(row, output);
                return output;
            } catch (Exception e) {
                throw new RuntimeException("Something went wrong", e);
            }
        });
    }

}
