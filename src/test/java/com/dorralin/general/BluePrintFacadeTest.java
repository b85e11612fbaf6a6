/*
 * Checks that a BluePrintFacadeRouter built from the model config, with no submodels and no
 * segment mapping, still gives a model that scores, and can score without thread safety.
 */
package com.dorralin.general;

import com.dorralin.prediction.Row;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.DRModel;
import org.junit.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class BluePrintFacadeTest {

    private static BluePrintFacade<List<Row>, List<?>> router() throws IOException {
        ConfigReader configReader = new ConfigReader(DRModel.CONFIG_PATH);
        // Empties the submodel list and the segment-to-project map on the loaded config before the
        // router is built, so the router sees neither.
        configReader.getConfigBluePrint().submodelsConfigs = Collections.emptyList();
        configReader.getConfigBluePrint().segmentToProjectMapping = Collections.emptyMap();
        return new BluePrintFacade.BluePrintFacadeRouter<>(configReader, false);
    }

    @Test
    public void routerGivesAModel() throws IOException {
        // An empty list of rows scores to an empty list.
        assertEquals(Collections.emptyList(), router().getModel().score(Collections.emptyList()));
    }

    @Test
    public void routerScoresNotThreadSafe() throws IOException {
        assertEquals(Collections.emptyList(), router().scoreNotThreadSafe(Collections.emptyList()));
    }
}
