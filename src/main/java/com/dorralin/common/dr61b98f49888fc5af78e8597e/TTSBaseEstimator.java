/*
 * Base for time-series estimators that map raw dates onto a per-thread common time grid. A thread
 * installs its grid with set_this_common_grid before calling the index methods, which read it
 * through this_common_grid, and may drop it with remove_this_common_grid. _get_date_index takes
 * the row path when is_row_based or internal_reg is set; that path may extend the grid with dates
 * past its end before binning the dates against it.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.numpy.NP;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.util.DRArrayList;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.util.DRList;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.util.DRLogger;
import com.dorralin.common.tuple.Tuple;

public abstract class TTSBaseEstimator extends BaseEstimator {
    protected DRLogger log = DRLogger.getInstance();

    public boolean exponential_trend;
    public boolean tts_periodicity;
    public DRList<Long> init_common_grid;
    /**
     * Per-thread working grid, so concurrent calls on one shared estimator each see their own
     * grid; this_common_grid returns null on a thread that never set one.
     */
    private transient ThreadLocal<DRList<Long>> threadLocal_common_grid = new ThreadLocal<>();
    public DRList<Long> this_common_grid() {
        return threadLocal_common_grid.get();
    }
    public void set_this_common_grid(DRList<Long> common_grid) {
        threadLocal_common_grid.set(common_grid);
    }
    public void remove_this_common_grid() {threadLocal_common_grid.remove();}

    public Tuple<Integer, DRTimeUnit> time_step;
    public String dateFormat;
    public boolean is_row_based;

    public boolean internal_reg;

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        return 0;
    }

    /**
     * The cast drops any fractional part, e.g. 1.9 becomes 1, before the value and dateFormat are
     * passed to TimeUtils.
     */
    protected long getTimeStamp(double timestamp) {
        return TimeUtils.toMilliseconds((long) timestamp, this.dateFormat);
    }

    protected DRList<Long> _get_date_index(DRList<Long> x_dates) {
        return _get_date_index(x_dates, true);
    }

    /**
     * update_grid reaches only the row path; the regular path does not take it.
     */
    protected DRList<Long> _get_date_index(DRList<Long> x_dates, boolean update_grid) {
        if (this.is_row_based || this.internal_reg) {
            return _get_row_index(x_dates, update_grid);
        } else {
            return _get_regular_index(x_dates);
        }
    }

    protected DRList<Long> _get_regular_index(DRList<Long> x_dates) {
        long end = this.this_common_grid().last();
        long end_x = x_dates.max();
        if (end < end_x) {
        }
        throw new IllegalArgumentException("_get_regular_index not implmemented yet");
    }


    /**
     * Extends a copy of the grid with distinct dates later than its last point, optionally stores
     * it back for this thread, then bins x_dates against it. E.g. grid [10, 20, 30] and x_dates
     * [15, 40, 40] give the extended grid [10, 20, 30, 40]; with update_grid false the thread
     * keeps [10, 20, 30]. A non-empty grid must already be set on the thread, since its last value
     * is read first.
     */
    protected DRList<Long> _get_row_index(DRList<Long> x_dates, boolean update_grid) {
        log.log("\tSTART _get_row_index");
        log.logPythonTimeUnit("x_dates", x_dates);
        log.logPythonTimeUnit("this.common_grid", this_common_grid());
        log.logDates("this.common_grid: (format)", this_common_grid());
        long end = this_common_grid().last();
        long end_x = x_dates.max();
        // Used unchanged when no date lies past the grid end.
        DRList<Long> temp_common_grid = new DRArrayList<>(this_common_grid());
        if (end < end_x) {
            DRList<Long> filteredByMask = NP.filter(x_dates, a -> a > end);
            DRList<Long> uniques = NP.unique(filteredByMask);
            log.logPythonTimeUnit("uniques", uniques);
            temp_common_grid = NP.append(this_common_grid(), uniques);
            if (update_grid) {
                log.logPythonTimeUnit("Before update common_grid: ", this_common_grid());
                set_this_common_grid(temp_common_grid);
                log.logPythonTimeUnit("After update common_grid", this_common_grid());
            }
        }
        log.logPythonTimeUnit("NP.digitize x_dates:", x_dates);
        log.logPythonTimeUnit("NP.digitize temp_common_grid: ", temp_common_grid);
        log.logDates("NP.digitize x_dates: (format)", x_dates);
        log.logDates("NP.digitize temp_common_grid (format): ", temp_common_grid);
        // After the shift below, bin numbers 0 and 1 both end as 0, e.g. [0, 1, 3] becomes [0, 0,
        // 2].
        DRList<Long> index = NP.digitize(x_dates, temp_common_grid);
        // shift bin numbers down by one, leaving 0 as 0
        index.replaceAll(a -> a == 0 ? 0 : a - 1);
        log.log("index:" + index);
        log.log("\tEND _get_row_index");
        return index;
    }




}
