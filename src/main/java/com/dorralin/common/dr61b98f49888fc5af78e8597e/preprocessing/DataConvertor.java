/*
 * Runs a list of DataConversion steps, read from one parameter stream, over each record.
 * readParameters reads a version and a count, then each conversion in order, and tracks the
 * highest outIdx among SPARE conversions. process allocates a new spare double array sized to that
 * index plus one, or none when no conversion is SPARE. It then runs every conversion in order:
 * SPARE numeric results go to that array, and all others go to out.d. It returns the spare array
 * for later stages.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.DoubleArray;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataConvertor extends AbstractDRTask {

    /**
     * Package-visible so that DataPreprocessor can give the same conversions to its
     * FeatureTransformer.
     */
    DataConversion[] data_conversions;
    // spare conversion array may be not used at all
    private int spareConversionMaxIndex = -1;

    /**
     * Maps destination text from the stream to a constant; unknown text becomes NON_IMPLEMENTED,
     * whose numeric results go to out.d because process redirects only SPARE.
     */
    public enum Destination implements Serializable {
        OUT("out"),
        SPARE("spare"),
        NON_IMPLEMENTED("wrong destination");

        private final String type;
        private final static Map<String, Destination> STRING_TO_ENUM;

        static {
            Map<String, Destination> stringToEnum = new HashMap<>();
            for (Destination d : Destination.values()) {
                stringToEnum.put(d.type, d);
            }
            // read-only view
            STRING_TO_ENUM = Collections.unmodifiableMap(stringToEnum);
        }

        Destination(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public static Destination fromString(final String type) {
            return STRING_TO_ENUM.getOrDefault(type, NON_IMPLEMENTED);
        }
    }

    @Override
    public void readParameters(final DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        int len = dis.readInt();
        data_conversions = new DataConversion[len];
        for (int i = 0; i < len; i++) {
            data_conversions[i] = new DataConversion();
            data_conversions[i].readParameters(dis);
            if (data_conversions[i].getDestination() == Destination.SPARE) {
                // For SPARE conversions with outIdx 2 and 5, the maximum is 5 and process
                // allocates 6 slots.
                spareConversionMaxIndex = Math.max(spareConversionMaxIndex, data_conversions[i].getOutIdx());
            }
        }
    }

    public DoubleArray process(BaseDataStructure in, BaseDataStructure out) {
        DoubleArray spare_conversions = null;
        if (spareConversionMaxIndex > -1) {
            // A new array is created for each call, so spare values never carry over between
            // records.
            spare_conversions = new DenseDoubleArray(spareConversionMaxIndex + 1);
        }
        for (DataConversion data_conversion : data_conversions) {
            DoubleArray out_d = data_conversion.getDestination() == Destination.SPARE ? spare_conversions : out.d;
            data_conversion.process(in.s, out_d, out.s);
        }
        return spare_conversions;
    }
}
