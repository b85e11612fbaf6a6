/*
 * Holds an ordered list of FeatureTransformation steps read from the stream and runs all of them
 * on each row, in stream order. Every step shares one map from input string column index to
 * conversion output index. initConversionsMap fills that map, and since the steps hold the same
 * map object, entries put there after readParameters are still seen by them.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.drmatrix.DoubleArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FeatureTransformer extends AbstractDRTask {

	FeatureTransformation[] feature_transformations;
	/**
	 * Passed to every step by reference, so later puts are visible to all of them.
	 */
	private Map<Integer,Integer> stringToDouble = new HashMap<Integer, Integer>();

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		validatedSerialVersionUID(1, dis);
		// Each step then reads its own version and parameters from the same stream, one after
		// another.
		int len = dis.readInt(); //First, read len.

		feature_transformations = new FeatureTransformation[len];
		for (int i = 0; i < len; i++) {
			feature_transformations[i] = new FeatureTransformation(stringToDouble);
			feature_transformations[i].readParameters(dis);
		}
	}

	void initConversionsMap(DataConversion[] dataConversions) {
		for (DataConversion dataConversion : dataConversions) {
			switch (dataConversion.getId()) {
				case DataConversion.CONVERT_PERCENTAGE:
				case DataConversion.CONVERT_CURRENCY:
				case DataConversion.CONVERT_CURRENCY_NO_CENTS:
				case DataConversion.CONVERT_CURRENCY_CENTS_PERIOD:
				case DataConversion.CONVERT_CURRENCY_CENTS_COMMA:
				case DataConversion.CONVERT_NONSTANDARD_NA:
				case DataConversion.CONVERT_LENGTH:
				case DataConversion.CONVERT_DATE:
					// Only these conversion kinds add an entry: input column index mapped to the
					// output index that holds the numeric result.
					stringToDouble.put(dataConversion.getInIdx(), dataConversion.getOutIdx());
			}
		}
		// The field then points to a read-only view, while the steps keep their reference to the
		// underlying map.
		stringToDouble = Collections.unmodifiableMap(stringToDouble);
	}

	public void process(BaseDataStructure in, BaseDataStructure out, DoubleArray spare_conversions) {
		for (int i = 0; i < feature_transformations.length; i++) {
			// Steps share out.d and out.s, and they run in array order.
			feature_transformations[i].process(in.d, in.s, out.d, out.s, spare_conversions);
		}
	}
}
