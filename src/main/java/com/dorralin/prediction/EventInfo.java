/*
 * Base of the event infos, giving the predictor that sent the event.
 */
package com.dorralin.prediction;

public interface EventInfo {

    IPredictorInfo getSender();
}
