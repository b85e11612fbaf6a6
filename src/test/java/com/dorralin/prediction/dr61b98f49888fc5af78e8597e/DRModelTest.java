package com.dorralin.prediction.dr61b98f49888fc5af78e8597e;

import com.dorralin.general.CheckStreams;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import static org.junit.Assert.assertEquals;

public class DRModelTest {

    @Test
    public void checkReadsBinaryRowsAndWritesScores() throws Exception {
        // 12 rows, so that the check of the first 10 rows on several threads runs too
        int rows = 12;
        double[] values = new double[rows * 6];
        for (int row = 0; row < rows; row++) {
            // Even rows carry 0.08 in the sixth column and odd rows NaN, so present and missing
            // values alternate across the threaded rows and the rest.
            System.arraycopy(new double[]{19.0, 17.5, 16.8, 16.4, 16.2, row % 2 == 0 ? 0.08 : Double.NaN}, 0,
                    values, row * 6, 6);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CheckStreams.run(values, output, () -> DRModel.main(new String[0]));

        // Three doubles, one per class, for each of the 12 rows: 12 * 3 * 8 = 288 bytes.
        assertEquals(rows * 3 * Double.BYTES, output.size());
        DataInputStream scores = new DataInputStream(new ByteArrayInputStream(output.toByteArray()));
        for (int row = 0; row < rows; row++) {
            double galaxy = scores.readDouble();
            double qso = scores.readDouble();
            double star = scores.readDouble();
            assertEquals(1.0, galaxy + qso + star, 1e-12);
            // a missing redshift is imputed to 0.09, which falls in the same leaves as 0.08
            assertEquals(0.912587426394044, galaxy, 1e-15);
        }
    }
}
