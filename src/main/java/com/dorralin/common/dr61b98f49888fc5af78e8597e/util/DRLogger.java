/*
 * A singleton debug logger whose public log methods have empty bodies, so each call returns
 * without writing anything, and enabled is fixed to false. logD still builds a text summary of a
 * BaseDataStructure's feature vector and its identifying fields before passing it to log. The
 * private compare helper renders the differences between two lists element by element.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.util;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.DoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class DRLogger implements Serializable {
    public static final int LIST_SIZE_LIMIT_TO_PRINT = 1000;
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    final public static boolean enabled = false;
    private static final long serialVersionUID = 1L;

    private static final Path path = Paths.get(System.getProperty("user.home") + "/workspace/scoring-code/log.txt");
    private static final DRLogger instance = new DRLogger();

    private DRLogger() {

    }

    public static DRLogger getInstance() {
        return instance;
    }

    public void log(Object value) {
    }

    public void logDates(String msg, DRList<Long> dates) {
    }

    public void logPythonTimeUnit(String msg, DRList<Long> dates) {
    }

    public void logDiff(String msg, DRList<?> input, DRList<?> output) {
    }

    /**
     * One newline is emitted per input index up to LIST_SIZE_LIMIT_TO_PRINT inclusive, so at most
     * 1001 lines, and text is added only where entries differ. For input [1, 2, 3] and output [1,
     * 5], the result is a blank line, then [1]=2 vs 5, then [2]=3 vs missing. Output entries past
     * the input length are never reported.
     */
    private String compare(DRList<?> input, DRList<?> output) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < input.size() && i <= LIST_SIZE_LIMIT_TO_PRINT; i++) {
            result.append("\n");

            if (i < output.size()) {
                // A null input with a null output counts as equal, and equals is called only on a
                // non-null input entry.
                if (input.get(i) != null && !input.get(i).equals(output.get(i))) {
                    result.append("[" + i + "]=" + input.get(i));
                    result.append(" vs " + output.get(i));
                } else if (input.get(i) == null && output.get(i) != null) {
                    result.append("[" + i + "]=" + input.get(i));
                    result.append(" vs " + output.get(i));
                }
            } else {
                result.append("[" + i + "]=" + input.get(i));
                result.append(" vs missing");
            }
        }

        return result.toString();
    }

    protected long getTimeStamp(long timestamp) {
        return TimeUtils.toMilliseconds(timestamp, DATE_FORMAT);
    }

    public void logBaseDataStructure(IEnumerable<BaseDataStructure> in) {
    }

    public void logD(BaseDataStructure bd) {
        DoubleArray d = bd.d;
        StringBuilder dataInfo = new StringBuilder("d=");

        // A null vector leaves the text as d= followed directly by the other fields. Sparse
        // vectors also print their column indices; dense ones print only their values.
        if (d != null) {
            if (d.isSparse()) {
                dataInfo.append(Arrays.toString(((SparseDoubleArray) d).getData()));
                dataInfo.append(", i=");
                dataInfo.append(Arrays.toString(((SparseDoubleArray) d).getColIndices()));
            } else {
                dataInfo.append(Arrays.toString(((DenseDoubleArray) d).getData()));
            }
        }

        dataInfo.append(", fd=" + bd.forecast_distance);
        dataInfo.append(", target=" + bd.target);
        dataInfo.append(", timestamp=" + bd.timestamp);
        dataInfo.append(", seriesId=" + bd.seriesId);
        dataInfo.append(", naive_prediction=" + bd.naive_prediction);
        log(dataInfo);
    }

}
