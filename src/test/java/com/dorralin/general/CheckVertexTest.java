/*
 * Runs CheckVertex.main on one row of six doubles and checks that it ends with an EOFException
 * once stdin is used up. It also checks that it wrote six doubles to stdout, the first being 19.0.
 */
package com.dorralin.general;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CheckVertexTest {

    @Test
    public void runsAVertexWithoutTheTimeSeriesFlag() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // The --input and --output options both give six doubles, so the six values written
            // here make exactly one row.
            CheckStreams.run(new double[]{19.0, 17.5, 16.8, 16.4, 16.2, 0.08}, output,
                    () -> CheckVertex.main(new String[]{"--modelId", "61b98f49888fc5af78e8597e", "--name", "1", "--code", "PNIA3",
                            "--taskType", "transform", "--modelType", "regression", "--labels", "GALAXY,QSO,STAR",
                            "--input", "numDouble=6", "--output", "numDouble=6"}));
            fail("the input ends after one row");
        } catch (EOFException expected) {
            // the check reads rows until its input ends
        }
        // Whatever was written before the EOFException stays in the buffer, since CheckStreams
        // puts the streams back in its finally block.
        DataInputStream scores = new DataInputStream(new ByteArrayInputStream(output.toByteArray()));
        assertEquals(6 * Double.BYTES, output.size());
        assertEquals(19.0, scores.readDouble(), 0.0);
    }
}
