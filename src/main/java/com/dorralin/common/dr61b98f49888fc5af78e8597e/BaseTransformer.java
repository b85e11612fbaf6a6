/*
 * Gives transformers a batch form of transform. For each input row, initializeOutput is called
 * once to get an output, and the single-row transform(row, output) fills it; any failure is
 * rethrown as a RuntimeException that carries the original cause.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;

import java.util.function.Supplier;

public abstract class BaseTransformer extends AbstractDRTask implements Transformer {
	private static final long serialVersionUID = 1L;


	@Override
	public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> inputData,
													Supplier<BaseDataStructure> initializeOutput) throws Exception {
		return inputData.map((row) -> {
			try{
				BaseDataStructure output = initializeOutput.get();
				transform(row, output);
				return output;
			}catch (Exception e){
				throw new RuntimeException("Something went wrong", e);
			}
		});
	}

}
