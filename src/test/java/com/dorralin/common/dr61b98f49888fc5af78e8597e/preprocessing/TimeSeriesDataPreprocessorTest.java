/*
 * Tests how TimeSeriesDataPreprocessor picks and rejects rows for scoring in multiseries,
 * historical and row-based requests. Each test writes a parameter stream by hand, loads it with
 * readParameters, and runs the rows through transform. Helpers build daily rows and then change
 * them in place to add historical bounds or a forecast point. rejection returns the message of the
 * IllegalArgumentException that transform throws.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Transformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.Enumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeSeriesErrorMessages;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TimeSeriesDataPreprocessorTest {

    /**
     * Transformer that changes nothing for one row. Its bulk overload throws
     * UnsupportedOperationException, so any test that goes through that overload fails with that
     * exception instead of passing.
     */
    private static final Transformer PASS_THROUGH = new Transformer() {
        @Override
        public void transform(BaseDataStructure in, BaseDataStructure out) {
        }

        @Override
        public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> supplier) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Daily steps, dates "yyyy-MM-dd" in the first string column, no feature engine.
     * Windows are given as {end, start}; the forecast window as {first, last}.
     */
    private static TimeSeriesDataPreprocessor preprocessor(int[] fdw, int[] effectiveFdw, int[] forecastWindow,
                                                           boolean multiseries, boolean rowBased) throws Exception {
        // The values are written in the order readParameters reads them, so adding, dropping or
        // reordering a write shifts every field after it. Each window array goes in as two ints,
        // element 0 first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeLong(1L);
        dos.writeBoolean(false);
        dos.writeInt(1);
        writeString(dos, "DAY");
        dos.writeInt(fdw[0]);
        dos.writeInt(fdw[1]);
        dos.writeInt(effectiveFdw[0]);
        dos.writeInt(effectiveFdw[1]);
        dos.writeInt(forecastWindow[0]);
        dos.writeInt(forecastWindow[1]);
        writeString(dos, "yyyy-MM-dd");
        dos.writeBoolean(multiseries);
        dos.writeInt(0);
        dos.writeBoolean(rowBased);
        dos.writeBoolean(false);
        dos.flush();
        // The preprocessor is built with the pass-through transformer, so the tests check only row
        // selection and validation.
        TimeSeriesDataPreprocessor preprocessor = new TimeSeriesDataPreprocessor(PASS_THROUGH);
        preprocessor.readParameters(new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return preprocessor;
    }

    /**
     * Writes a four-byte length and then the UTF-8 bytes, so "DAY" becomes the int 3 followed by
     * three bytes.
     */
    private static void writeString(DataOutputStream dos, String value) throws IOException {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        dos.writeInt(utf8.length);
        dos.write(utf8);
    }

    /**
     * Rows of one series on consecutive days from 2020-01-01, one a target.
     */
    private static List<BaseDataStructure> series(String seriesId, double... targets) {
        // Day index 0 gives "2020-01-01" and index 4 gives "2020-01-05". The %02d pattern makes
        // real dates for at most 31 targets.
        List<BaseDataStructure> rows = new ArrayList<>();
        for (int day = 0; day < targets.length; day++) {
            BaseDataStructure row = new BaseDataStructure();
            // The date is the only string column, which matches the single date column the
            // parameter stream names.
            row.s = new String[]{String.format("2020-01-%02d", day + 1)};
            row.seriesId = seriesId;
            row.target = targets[day];
            rows.add(row);
        }
        return rows;
    }

    /**
     * Sets the fields on every row and returns the same list, so it can wrap series() directly.
     */
    private static List<BaseDataStructure> historical(List<BaseDataStructure> rows, String start, String end) {
        for (BaseDataStructure row : rows) {
            row.is_historical_predictions = true;
            row.start = start;
            row.end = end;
        }
        return rows;
    }

    private static List<BaseDataStructure> withForecastPoint(List<BaseDataStructure> rows, String forecastPoint) {
        for (BaseDataStructure row : rows) {
            row.forecast_point = forecastPoint;
        }
        return rows;
    }

    private static List<BaseDataStructure> transform(TimeSeriesDataPreprocessor preprocessor, List<BaseDataStructure> rows) {
        // toList forces the lazy result, so a rejection is thrown inside this call and not later.
        return preprocessor.transform(Enumerable.from(rows), BaseDataStructure::new).toList();
    }

    private static String rejection(TimeSeriesDataPreprocessor preprocessor, List<BaseDataStructure> rows) {
        try {
            transform(preprocessor, rows);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        // fail throws an AssertionError, so the return below it is there only for the compiler.
        fail("the rows were not rejected");
        return null;
    }

    @Test
    public void forwardRowsComeFromTheirOwnSeries() throws Exception {
        // the forecast point moved one day past the last target of "a" falls on a row of "b" only
        List<BaseDataStructure> rows = series("a", 1, 1, 1, 1, 1);
        rows.addAll(series("b", 1, 1, 1, 1, 1, 1, 1, 1));
        // The forecast window {1, 2} is passed with multiseries set, and series "a" has fewer days
        // than "b".
        List<BaseDataStructure> scored = transform(
                preprocessor(new int[]{1, 3}, new int[]{1, 3}, new int[]{1, 2}, true, false), rows);

        List<String> seriesIds = new ArrayList<>();
        for (BaseDataStructure row : scored) {
            seriesIds.add(row.seriesId);
        }
        // Two forward rows per series; the ids show that both rows for series a came from series
        // a.
        assertEquals(Arrays.asList("a", "a", "b", "b"), seriesIds);
    }

    @Test
    public void historicalSeriesWithoutTargetsHasNothingToScore() throws Exception {
        // Every target is NaN, and only a start is given.
        List<BaseDataStructure> rows = historical(series("a", Double.NaN, Double.NaN, Double.NaN), "2020-01-01", null);
        assertEquals(0, transform(preprocessor(new int[]{0, 1}, new int[]{0, 1}, new int[]{1, 1}, false, false), rows).size());
    }

    @Test
    public void historicalRequestWithoutAStartIsScoredAfterTheWindows() throws Exception {
        List<BaseDataStructure> rows = historical(series("a", 1, 1, 1, 1, 1), null, null);
        // Neither start nor end is set. Five daily rows with feature window {0, 1} and forecast
        // window {1, 1} leave three rows to score.
        assertEquals(3, transform(preprocessor(new int[]{0, 1}, new int[]{0, 1}, new int[]{1, 1}, false, false), rows).size());
    }

    @Test
    public void historicalSeriesEndingBeforeTheStartWithAnEndHasNothingToScore() throws Exception {
        // The start and end both fall after 2020-01-05, the last date in the series.
        List<BaseDataStructure> rows = historical(series("a", 1, 1, 1, 1, 1), "2020-02-01", "2020-03-01");
        assertEquals(0, transform(preprocessor(new int[]{0, 1}, new int[]{0, 1}, new int[]{1, 1}, false, false), rows).size());
    }

    @Test
    public void rowBasedForecastPointNeedsTheEffectiveWindow() throws Exception {
        List<BaseDataStructure> rows = withForecastPoint(series(null, 1, 1, 1, 1, 1), "2020-01-04");
        // The expected text comes from the same message helper, so the assertion checks the three
        // dates passed in and not the wording. The rows run from 2020-01-01 to 2020-01-05 and the
        // forecast point is 2020-01-04.
        assertEquals(TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage("2020-01-01", "2020-01-04", "2020-01-05"),
                rejection(preprocessor(new int[]{0, 2}, new int[]{0, 4}, new int[]{1, 1}, false, true), rows));
    }
}
