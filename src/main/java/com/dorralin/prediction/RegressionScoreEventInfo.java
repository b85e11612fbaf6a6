/*
 * Describes one regression scoring event: the input row, the single numeric output and the scoring
 * time.
 */
package com.dorralin.prediction;

import java.time.Duration;
import java.util.Map;

public interface RegressionScoreEventInfo extends EventInfo {

    Map<String, ?> getInput();

    Double getOutput();

    Duration getDuration();
}
