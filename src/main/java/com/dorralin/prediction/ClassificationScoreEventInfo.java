/*
 * Describes one classification scoring event: the input row, the output map and how long scoring
 * took.
 */
package com.dorralin.prediction;

import java.time.Duration;
import java.util.Map;

public interface ClassificationScoreEventInfo extends EventInfo {

    Map<String, ?> getInput();

    Map<String, Double> getOutput();

    Duration getDuration();
}
