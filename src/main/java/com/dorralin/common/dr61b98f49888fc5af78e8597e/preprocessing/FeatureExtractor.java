package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.Enumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data process vertex which is responsible for marking rows which
 * should be predicted.
 *
 */
public class FeatureExtractor extends AbstractDRTask {

    private String dateFormat;
    private int dateIndex;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // Fields are read in a fixed order, so the writer must emit the version, then the date
        // format, then the date column index.
        validatedSerialVersionUID(1L, dis);
        dateFormat = dis.readString();
        dateIndex = dis.readInt();
    }

    /**
     * The last row with a target is the forecast point. Every row after it
     * gets its timestamp, its forecast distance and the history up to and
     * including the forecast point.
     *
     * @param dataProcessOutput rows of the time series
     * @return Enumerable stream of the rows to predict
     */
    public IEnumerable<BaseDataStructure> process(IEnumerable<BaseDataStructure> dataProcessOutput) {


        BaseDataStructure current = null;
        List<BaseDataStructure> timeSeries = new ArrayList<>();

        Iterator<BaseDataStructure> itemsIterator = dataProcessOutput.iterator();
        // Stays -1 when no row has a target, and timeSeries.get below then throws.
        int forecastPointIndex = -1;
        while (itemsIterator.hasNext()) {
            current = itemsIterator.next();

            timeSeries.add(current);
            if (current.target != null) {
                // Later targeted rows overwrite this, so the last row with a target is the
                // forecast point.
                forecastPointIndex = timeSeries.size() - 1;
            }
        }

        List<BaseDataStructure> rowsToPredict = new ArrayList<>(timeSeries.size() - forecastPointIndex + 1);
        double forecastPointTargetValue = (double) timeSeries.get(forecastPointIndex).target;
        // This is a view of timeSeries shared by every predicted row. With targets on rows 0 to 2
        // of 5, history is rows 0 to 2.
        List<BaseDataStructure> history = timeSeries.subList(0, forecastPointIndex + 1);

        for (int index = forecastPointIndex + 1; index < timeSeries.size(); index++) {
            // In that example, rows 3 and 4 get distances 1 and 2.
            int forecastDistance = index - forecastPointIndex;
            current = timeSeries.get(index);
            // The date column value is taken as a long and converted to milliseconds using
            // dateFormat.
            current.timestamp = TimeUtils.toMilliseconds((long) current.d.get(dateIndex), dateFormat);
            current.forecast_distance = forecastDistance;
            current.history = history;
            rowsToPredict.add(current);
        }
        return Enumerable.from(rowsToPredict);
    }

}
