package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.ICallback;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;

import java.util.Map;
import java.util.TreeMap;

/**
 * Helps restore the order of messages by their chunk index.
 */
class PreserveOrderCallback implements ICallback {
    private final ICallback callback;
    private final TreeMap<Integer, Message> bufferedResults = new TreeMap<>();
    private int stateIndex = 0;

    /**
     * Constructs an instance of a PreserveOrderCallback.
     *
     * @param callback is called when a message is ready in the correct order.
     */
    public PreserveOrderCallback(final ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void callback(final Message message) {
        final int cachedStateIndex = stateIndex;

        Integer index = message.getChunkIndex();
        Message newMessage = message;
        // Chunk indexes must start at 0 and have no gaps. A message is passed on only when its
        // index equals stateIndex. Each delivery then drains buffered successors in order. For
        // example, arrivals 2, 0, 1 deliver nothing, then 0, then 1 and 2, and stateIndex ends at
        // 3. A missing index holds back every later message.
        while (stateIndex == index) {
            callback.callback(newMessage);
            stateIndex++;
            bufferedResults.remove(index);
            final Map.Entry<Integer, Message> firstEntry = bufferedResults.firstEntry();
            if (firstEntry != null) {
                index = firstEntry.getKey();
                newMessage = firstEntry.getValue();
            } else {
                break;
            }
        }

        // Nothing was delivered, so the loop never ran and index is still this message's own
        // index. The class has no locking, so calls must not overlap.
        if (cachedStateIndex == stateIndex) {
            bufferedResults.put(index, message);
        }
    }
}
