/*
 * Checks that TimeSeriesComparator orders rows by series first, with null first or in a supplied
 * series order, and then by date parsed with a pattern rather than by string order. Rows are
 * string arrays with the series in index 0 and the date in index 1.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.time;

import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;

public class TimeSeriesComparatorTest {

    /**
     * The intersection cast makes each lambda Serializable as well as a Function.
     */
    private static final Function<String[], String> SERIES = (Function<String[], String> & Serializable) row -> row[0];
    private static final Function<String[], String> DATE = (Function<String[], String> & Serializable) row -> row[1];

    private static List<String> sorted(Comparator<String[]> comparator, String[]... rows) {
        // Sorting a copy leaves the varargs array in its original order. Each row is then shown as
        // "series date", and a null series prints as "null".
        List<String[]> list = new ArrayList<>(Arrays.asList(rows));
        list.sort(comparator);
        List<String> result = new ArrayList<>();
        for (String[] row : list) {
            result.add(row[0] + " " + row[1]);
        }
        return result;
    }

    @Test
    public void ordersBySeriesThenByParsedDate() {
        Comparator<String[]> comparator = new TimeSeriesComparator<>(SERIES, DATE, "MM/dd/yyyy");
        // As strings "01/02/2020" would sort before "12/31/2019", so this order shows that the
        // dates are parsed. The null series comes before "a".
        assertEquals(Arrays.asList("null 12/31/2019", "null 01/02/2020", "a 12/31/2019", "a 01/02/2020", "b 01/01/2020"),
                sorted(comparator,
                        new String[]{"b", "01/01/2020"},
                        new String[]{"a", "01/02/2020"},
                        new String[]{null, "01/02/2020"},
                        new String[]{"a", "12/31/2019"},
                        new String[]{null, "12/31/2019"}));
    }

    @Test
    public void ordersByGivenSeriesOrder() {
        Comparator<String[]> comparator = new TimeSeriesComparator<>(SERIES,
                Comparator.comparing((Function<String, Integer> & Serializable) id -> id.equals("b") ? 0 : 1),
                DATE, "yyyy-MM-dd");
        assertEquals(Arrays.asList("b 2020-01-01", "a 2019-12-31", "a 2020-01-02"),
                sorted(comparator,
                        new String[]{"a", "2020-01-02"},
                        new String[]{"a", "2019-12-31"},
                        new String[]{"b", "2020-01-01"}));
    }
}
