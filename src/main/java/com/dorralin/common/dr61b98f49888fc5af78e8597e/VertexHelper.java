package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import com.dorralin.drmatrix.DoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class VertexHelper {

    public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * 1969-01-01 UTC: two-digit years 69..99 become 19xx and 00..68 become 20xx, as in Python's %y.
     */
    private static final long TWO_DIGIT_YEAR_START = -31536000000L;

    private static final double CLIP_EPSILON = 1e-15;

    private VertexHelper() {
    }

    /**
     * Parser for {@code format} in UTC and Locale.US that works on {@code cal}, so the parse
     * follows the Python-like calendar rules of {@link PythonCalendar}.
     *
     * @param cal    calendar the parser works on (it is changed by parsing)
     * @param format java date format
     * @param date   the value that will be parsed; the parser does not depend on it
     */
    public static SimpleDateFormat get_date_parser(Calendar cal, String format, String date) {
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
        parser.setCalendar(cal);
        parser.setTimeZone(UTC_TIMEZONE);
        parser.set2DigitYearStart(new Date(TWO_DIGIT_YEAR_START));
        return parser;
    }

    public static double logit(double p) {
        return StrictMath.log(p / (1 - p));
    }

    public static double clipped_logit(double p) {
        return logit(Math.min(Math.max(p, CLIP_EPSILON), 1 - CLIP_EPSILON));
    }

    public static double logistic(double x) {
        return 1 / (1 + StrictMath.exp(-x));
    }

    /**
     * In place, from index {@code from} on: NaN to 0, +-Inf to +-largest finite value
     * (of float when single precision), like numpy.nan_to_num.
     */
    public static void nan_to_num(DoubleArray a, int from, boolean singlePrecision) {
        double max = singlePrecision ? Float.MAX_VALUE : Double.MAX_VALUE;
        if (a instanceof SparseDoubleArray) {
            for (int col : ((SparseDoubleArray) a).getColIndices()) {
                if (col >= from) {
                    a.set(col, nan_to_num(a.get(col), max));
                }
            }
        } else {
            for (int i = from; i < a.size(); i++) {
                a.set(i, nan_to_num(a.get(i), max));
            }
        }
    }

    private static double nan_to_num(double v, double max) {
        if (Double.isNaN(v)) {
            return 0.0;
        }
        if (Double.isInfinite(v)) {
            return v > 0 ? max : -max;
        }
        return v;
    }

    /**
     * Copies {@code qty} values, rounding them to float when the destination is single precision.
     * A single precision source needs no conversion: widening float values is exact.
     */
    public static void vec_copy(DoubleArray src, int srcStart, DoubleArray dst, int dstStart, int qty,
                                boolean srcSingle, boolean dstSingle) {
        for (int i = 0; i < qty; i++) {
            double v = src.get(srcStart + i);
            dst.set(dstStart + i, dstSingle ? (float) v : v);
        }
    }

    /*
     * Array readers: a negative len means the length is read first as an int.
     */

    public static double[] readDoubleArray(DRDataInputStream dis, int len) throws IOException {
        if (len < 0) {
            len = dis.readInt();
        }
        double[] result = new double[len];
        for (int i = 0; i < len; i++) {
            result[i] = dis.readDouble();
        }
        return result;
    }

    public static int[] readIntArray(DRDataInputStream dis, int len) throws IOException {
        if (len < 0) {
            len = dis.readInt();
        }
        int[] result = new int[len];
        for (int i = 0; i < len; i++) {
            result[i] = dis.readInt();
        }
        return result;
    }

    public static long[] readLongArray(DRDataInputStream dis, int len) throws IOException {
        if (len < 0) {
            len = dis.readInt();
        }
        long[] result = new long[len];
        for (int i = 0; i < len; i++) {
            result[i] = dis.readLong();
        }
        return result;
    }

    public static short[] readShortArray(DRDataInputStream dis, int len) throws IOException {
        if (len < 0) {
            len = dis.readInt();
        }
        short[] result = new short[len];
        for (int i = 0; i < len; i++) {
            result[i] = dis.readShort();
        }
        return result;
    }

    /**
     * Classpath path of resource {@code code} of a generated vertex class
     * {@code ...dr<modelId>.<vertex>}: "/dr&lt;modelId&gt;/&lt;vertex&gt;/&lt;code&gt;".
     */
    public static String getResourcePath(Object vertexInstance, String code) {
        String className = vertexInstance.getClass().getName();
        int classDot = className.lastIndexOf('.');
        String packageName = className.substring(0, classDot);
        String modelDir = packageName.substring(packageName.lastIndexOf('.') + 1);
        return "/" + modelDir + "/" + className.substring(classDot + 1) + "/" + code;
    }

    public static void validateCurrency(String x) {
        if (x == null) {
            throw new IllegalArgumentException("Currency value is null");
        }
    }
}
