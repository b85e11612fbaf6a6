/*
 * Scores one chunk: takes a request message and returns its result message.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

interface IScorer {

    Message process(Message message);

}
