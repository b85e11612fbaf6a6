package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.ICallback;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

import java.util.Map;
import java.util.TreeMap;

/**
 * Callback used within the executor, is a wraper of actual callback specified by user.
 * It can buffer incoming results and call final callback once it receives the result of the next
 * result of the chunk it is waiting.
 * It is used to preserve predictions order in the dataset.
 */
class PreserveOrderCallback implements ICallback {

    private final TreeMap<Integer, Message> bufferedResults = new TreeMap<Integer, Message>();

    /**
     * Index of the next chunk to emit, starting at 0. Chunks need gap-free numbering, or
     * everything after a gap stays buffered.
     */
    private int stateIndex;

    private final ICallback callback;

    public PreserveOrderCallback(ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void callback(Message results) {
        int cachedStateIndex = stateIndex;
        Integer index = results.getChunkIndex();
        Message messageToProcess = results;
        // Example: chunks 2 and 1 arrive first and are buffered. When 0 arrives, 0, 1 and 2 are
        // emitted in order and stateIndex becomes 3.
        while (stateIndex == index) {
            callback.callback(messageToProcess);
            stateIndex++;
            bufferedResults.remove(index);
            Map.Entry<Integer, Message> entry = bufferedResults.firstEntry();
            if (entry == null) {
                break;
            }
            index = entry.getKey();
            messageToProcess = entry.getValue();
        }
        // Nothing was emitted, so this chunk is ahead of order and waits in the buffer.
        if (cachedStateIndex == stateIndex) {
            this.bufferedResults.put(index, results);
        }
    }
}
