/*
 * Turns a raw record into model input by chaining three stages, each loaded from a parameter path
 * in the constructor: data conversion, feature transformation and feature handling. The feature
 * transformer gets the converter's conversions before it reads its own parameters. transform first
 * blanks, in place, each input string found in the NA table. It then runs the conversions, passes
 * their spare array to the feature transformer, runs the feature handler and copies exposure. The
 * stream overload makes one output per input, copies target, offset, exposure, seriesId and the
 * precision flag first, and wraps failures in RuntimeException.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseTransformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.StrIntHashMap;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;

import java.io.Serializable;
import java.util.function.Supplier;

public class DataPreprocessor extends BaseTransformer implements Serializable {

    private static final String[] naValues = {"null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF", "inf", "-inf", "-Inf", "-INF",
            "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN", "#N/A N/A", "NA", "#NA", "NULL", "NaN",
            "nan", " ", "None"};

    /**
     * Used only as a membership table; the stored 1 matters only because get returns non-null for
     * a match.
     */
    private final StrIntHashMap naMap = new StrIntHashMap() {{
        for (int i = 0; i < naValues.length; ++i) {
            put(naValues[i], 1);
        }
    }};

    private final DataConvertor data_convertor = new DataConvertor();
    private final FeatureTransformer feature_transformer = new FeatureTransformer();
    private final FeatureHandler feature_handler = new FeatureHandler();
    private FeatureExtractor feature_extractor = null;

    public DataPreprocessor(String data_conversions_path,
                            String feature_transformations_path,
                            String feature_assignments_path) throws Exception {
        data_convertor.readParameters(data_conversions_path);
        feature_transformer.initConversionsMap(data_convertor.data_conversions);
        feature_transformer.readParameters(feature_transformations_path);
        feature_handler.readParameters(feature_assignments_path);
    }

    @Override
    public void readParameters(final DRDataInputStream dis) throws Exception {
        // this class does not have any meta
    }


    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        if (in.s != null) {
            for (int i = 0; i < in.s.length; ++i) {
                // A match is replaced with "" inside the caller's array, so the input record is
                // changed.
                if (naMap.get(in.s[i]) != null) {
                    in.s[i] = "";
                }
            }
        }
        // The converter must run first, because the spare array it returns is an argument to the
        // feature transformer.
        feature_transformer.process(in, out, data_convertor.process(in, out));
        feature_handler.process(in, out);
        out.exposure = in.exposure;
    }

    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> inputs, Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return inputs.map(in -> {
            BaseDataStructure out = initializeOutput.get();
            out.target = in.target;
            out.offset = in.offset;
            out.exposure = in.exposure;
            out.seriesId = in.seriesId;
            out.uses_single_precision = in.uses_single_precision;
            try {
                transform(in, out);
            } catch (Exception e) {
                throw new RuntimeException("Could not perform data processing.", e);
            }
            return out;
        });
    }

}
