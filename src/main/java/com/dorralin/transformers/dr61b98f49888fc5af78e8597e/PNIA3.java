/*
 * Converts a row of input doubles into output features using per-column settings read from a
 * stream. For each column, one of two flags picks how the value is clamped, imputed when NaN and
 * scaled by a small range, and some columns also get a missing indicator. readParameters must run
 * before transform, because transform loops over ranges.length and indexes every array by column.
 * Output positions advance separately from input columns, so a column with neither flag set
 * produces nothing.
 */
package com.dorralin.transformers.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseTransformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;

import java.math.BigDecimal;
import java.math.MathContext;

public class PNIA3 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private boolean single_precision;
    private boolean round_scaling;
    private double arbimp;
    private double[] ranges;
    private double[] impute;
    private short[] is_miss_indicator_col;
    private short[] is_ni_a_col;
    private short[] is_ni_med_col;
    private double max_value;
    /**
     * Bound for values beyond float range. In the is_ni_med_col branch, anything above it,
     * including positive infinity after the float cast, becomes 1e35.
     */
    private static final double SINGLE_PRECISION = 3.40282355E38;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // Reads are positional, so this order must match the stream layout; all five per-column
        // arrays share the single length read below.
        mockValidatedSerialVersionUID(1L, dis);
        single_precision = dis.readBoolean();
        round_scaling = dis.readBoolean();
        arbimp = dis.readDouble();
        int len = dis.readInt();
        ranges = VertexHelper.readDoubleArray(dis, len);
        impute = VertexHelper.readDoubleArray(dis, len);
        is_miss_indicator_col = VertexHelper.readShortArray(dis, len);
        is_ni_a_col = VertexHelper.readShortArray(dis, len);
        is_ni_med_col = VertexHelper.readShortArray(dis, len);
        max_value = dis.readDouble();
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        double v;
        int out_idx = 0;
        for (int i = 0; i < ranges.length; i++) {
            if (is_ni_a_col[i] > 0) {
                v = impute[i];
                if (Double.isNaN(in.d.get(i))) {
                    // A NaN input yields the imputed value. That value is scaled only when the
                    // range is non-zero and at most 0.1, and the imputed value differs from
                    // arbimp.
                    if ((ranges[i] != 0) && (ranges[i] <= 0.1) && (impute[i] != arbimp)) {
                        v = v / ranges[i];
                    }
                } else {
                    v = in.d.get(i);
                    if (!Double.isInfinite(v)) {
                        v = Math.max(v, -max_value);
                        v = Math.min(v, max_value);
                    }
                    if ((ranges[i] != 0) && (ranges[i] <= 0.1)) {
                        if (single_precision) {
                            v = (float) v / (float) ranges[i];
                        } else {
                            v = v / ranges[i];
                        }
                    }
                }
                if (single_precision) {
                    // Infinite values are cast directly to float. Finite ones are first rounded to
                    // 16 significant digits through DECIMAL64 before being narrowed to float.
                    out.d.set(out_idx++, Double.isInfinite(v) ? (float) v : new BigDecimal(v, MathContext.DECIMAL64).floatValue());
                } else {
                    out.d.set(out_idx++, v);
                }
            } else if (is_ni_med_col[i] > 0) {
                v = in.d.get(i);
                if (!Double.isInfinite(v)) {
                    v = Math.max(v, -max_value);
                    v = Math.min(v, max_value);
                }
                if (single_precision) {
                    v = (float) v;
                }
                // Clamping and the float cast leave NaN unchanged, so only this step replaces a
                // missing input with the impute value.
                if (Double.isNaN(v)) {
                    v = impute[i];
                } else {
                    if (single_precision) {
                        // handle overflow explicitly when casting from double to float
                        if (v > SINGLE_PRECISION) {
                            v = 1e35;
                        } else if (v < -SINGLE_PRECISION) {
                            v = -1e35;
                        }
                    }
                }
                // only small, non-zero ranges are scaled
                if ((ranges[i] <= 0.1) && (ranges[i] != 0)) {
                    if (single_precision) {
                        if (round_scaling) {
                            // The multiplier is ten raised to one more than the truncated log of
                            // 1/range. For range 0.05, log10(20) is about 1.30, which truncates to
                            // 1, giving 10^2 = 100.
                            v *= Math.pow(10.0, (int) Math.log10(1.0f / (float) ranges[i]) + 1);
                        } else {
                            v = (float) v / (float) ranges[i];
                        }
                    } else {
                        if (round_scaling) {
                            v *= Math.pow(10.0, (int) Math.log10(1. / ranges[i]) + 1);
                        } else {
                            v = v / ranges[i];
                        }
                    }
                }
                out.d.set(out_idx++, v);
                if (is_miss_indicator_col[i] > 0) {
                    // The indicator follows its value column and tests the original input, so it
                    // is 1.0 even though the written value was imputed.
                    out.d.set(out_idx++, Double.isNaN(in.d.get(i)) ? 1.0 : 0.0);
                }
            }
        }
    }
}
