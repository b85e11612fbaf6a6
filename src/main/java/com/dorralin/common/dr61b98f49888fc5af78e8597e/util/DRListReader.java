/*
 * Reads typed arrays from a DRDataInputStream and returns each one as a DRList of boxed values.
 * The long, int and double readers hand off to VertexHelper and copy the primitive array into a
 * new list. The date reader parses its own layout, which is prefixed by a length.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.util;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

public class DRListReader {

    public static DRList<Long> readLongArray(DRDataInputStream dis) throws IOException {
        return new DRArrayList<>(Arrays.stream(VertexHelper.readLongArray(dis, -1)).boxed().collect(Collectors.toList()));
    }

    public static DRList<Integer> readIntArray(DRDataInputStream dis) throws IOException {
        return new DRArrayList<>(Arrays.stream(VertexHelper.readIntArray(dis, -1)).boxed().collect(Collectors.toList()));
    }

    public static DRList<Long> readDateArray(DRDataInputStream dis, String dateFormat) throws IOException {
        DRList<Long> dates = new DRArrayList<>();
        // The layout is an int count followed by that many longs, each converted to milliseconds
        // with the caller's dateFormat. A count of zero or less yields an empty list.
        int size = dis.readInt();

        for(int i = 0; i < size; ++i) {
            long datePython = dis.readLong();
            dates.add(TimeUtils.toMilliseconds(datePython, dateFormat));
        }

        return dates;
    }

    public static DRList<Double> readDoubleArray(DRDataInputStream dis) throws IOException {
        return new DRArrayList<>(Arrays.stream(VertexHelper.readDoubleArray(dis, -1)).boxed().collect(Collectors.toList()));
    }
}
