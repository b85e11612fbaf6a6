package com.dorralin.general;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.DRModel;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class CheckBluePrintTest {

    @Test
    public void scoresWithoutTheConcurrentChainOption() throws IOException {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(input);
        for (double value : new double[]{19.0, 17.5, 16.8, 16.4, 16.2, 0.08}) {
            dos.writeDouble(value);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setIn(new ByteArrayInputStream(input.toByteArray()));
        System.setOut(new PrintStream(output, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            CheckBluePrint.main(new String[]{"--configPath", DRModel.CONFIG_PATH});
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals(3 * Double.BYTES, output.size());
    }
}
