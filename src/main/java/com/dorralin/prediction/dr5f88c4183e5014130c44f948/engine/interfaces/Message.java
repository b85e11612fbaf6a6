/*
 * Holds one chunk of rows together with its chunk index, an end-of-stream flag and a list of error
 * messages. A null content or error list is replaced by an empty list, so the getters never return
 * null, and they return the stored lists themselves rather than copies. compareTo orders messages
 * by chunk index alone.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Message implements Comparable<Message>{

    private final int chunkIndex;
    private final boolean isLast;
    private final List<String> errorMessages;
    private final ArrayList<LinkedHashMap<String, ?>> content;

    public Message(ArrayList<LinkedHashMap<String, ?>> content, int chunkIndex, boolean isLast) {
        // Without an explicit error list the message starts with an empty, mutable one.
        this(content, chunkIndex, isLast, null);
    }

    public Message(ArrayList<LinkedHashMap<String, ?>> content, int chunkIndex, boolean isLast, List<String> errorMessages) {
        this.content = content == null ? new ArrayList<LinkedHashMap<String, ?>>() : content;
        this.chunkIndex = chunkIndex;
        this.isLast = isLast;
        this.errorMessages = errorMessages == null ? new ArrayList<String>() : errorMessages;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public boolean isLast() {
        return isLast;
    }

    public List<LinkedHashMap<String, ?>> getContent() {
        return content;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public String toString() {
        return "{Chunk index=["+chunkIndex+
            "],is last=["+isLast+
            "],content count=["+content.size()+
            "],errors count=["+errorMessages.size()+"]}";
    }

    @Override
    public int compareTo(Message other) {
        // Boxed comparison cannot overflow the way subtracting two indices could; two messages
        // with the same index compare as equal.
        return Integer.valueOf(this.chunkIndex).compareTo(other.getChunkIndex());
    }
}
