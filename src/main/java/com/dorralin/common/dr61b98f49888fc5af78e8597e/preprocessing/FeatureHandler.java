/*
 * Copies chosen numeric and string columns from an input row into an output row, then gives the
 * output the metadata read at setup and applies any override values the input carries.
 * readParameters must run before process, because process indexes the arrays it fills. It reads
 * four index arrays and the output metadata, in that order, and then closes the stream.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DataStructureMetaInfo;

public class FeatureHandler extends AbstractDRTask {
    private int[] in_double_idx;
    private int[] out_double_idx;
    private int[] in_string_idx;
    private int[] out_string_idx;
    private DataStructureMetaInfo outputMetaInfo;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        // Each input array pairs by position with its output array, and the copy loops run to the
        // input length, so the output array must be at least as long.
        in_double_idx = VertexHelper.readIntArray(dis, -1);
        out_double_idx = VertexHelper.readIntArray(dis, -1);
        in_string_idx = VertexHelper.readIntArray(dis, -1);
        out_string_idx = VertexHelper.readIntArray(dis, -1);
        outputMetaInfo = new DataStructureMetaInfo();
        outputMetaInfo.readParameters(dis);

        dis.close();
    }

    public void process(BaseDataStructure in, BaseDataStructure out) {

        for(int i = 0; i < in_double_idx.length; i++) {
            out.d.set(out_double_idx[i], in.d.get(in_double_idx[i]));
        }

        for(int i = 0; i < in_string_idx.length; i++) {
            out.s[out_string_idx[i]] = in.s[in_string_idx[i]];
        }
        // Every output row gets this same metadata instance.
        out.metaInfo = outputMetaInfo;

        //If the override map is null, .isEmpty() will result in an NPE
        if (in.overrideValues != null && !in.overrideValues.isEmpty()) {
            // Overrides are applied after the column copies, so they replace any copied value in
            // the same field.
            for (String f : in.overrideValues.keySet()) {
                out.set(f, in.overrideValues.get(f));
            }
        }
    }
}
