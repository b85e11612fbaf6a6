/*
 * Runs CheckBluePrint.main with only a config path and checks how many bytes it writes to stdout.
 */
package com.dorralin.general;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.DRModel;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

public class CheckBluePrintTest {

    @Test
    public void scoresWithoutTheConcurrentChainOption() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Six big-endian doubles go to stdin, and stdout is captured in the output buffer.
        CheckStreams.run(new double[]{19.0, 17.5, 16.8, 16.4, 16.2, 0.08}, output,
                () -> CheckBluePrint.main(new String[]{"--configPath", DRModel.CONFIG_PATH}));
        // Exactly three doubles come out.
        assertEquals(3 * Double.BYTES, output.size());
    }
}
