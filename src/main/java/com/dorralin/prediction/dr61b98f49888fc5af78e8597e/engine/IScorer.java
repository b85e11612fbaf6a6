/*
 * Turns one request Message, a chunk of input rows, into one result Message.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;

interface IScorer {

    Message process(Message message);
}
