package com.dorralin.prediction.dr61b98f49888fc5af78e8597e;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class DRModelTest {

    @Test
    public void checkReadsBinaryRowsAndWritesScores() throws IOException {
        // 12 rows, so that the check of the first 10 rows on several threads runs too
        int rows = 12;
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(input);
        for (int row = 0; row < rows; row++) {
            for (double value : new double[]{19.0, 17.5, 16.8, 16.4, 16.2, row % 2 == 0 ? 0.08 : Double.NaN}) {
                dos.writeDouble(value);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setIn(new ByteArrayInputStream(input.toByteArray()));
        System.setOut(new PrintStream(output, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            DRModel.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }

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
