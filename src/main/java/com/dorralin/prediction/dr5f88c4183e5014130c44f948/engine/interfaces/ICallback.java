/*
 * Receives processed messages; WriterWorker calls it once for each data message it keeps.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces;

public interface ICallback {
    void callback(Message message);
}
