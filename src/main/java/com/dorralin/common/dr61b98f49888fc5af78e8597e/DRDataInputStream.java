/*
 * Wraps any input stream in a buffer and adds decoders for two length-prefixed formats: a string
 * as an int byte count followed by that many UTF-8 bytes, and a map as an int entry count followed
 * by string-key and int-value pairs.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads UTF8 strings using reusable byte array buffer
 * Has additional functions for reading others special types.
 */
public class DRDataInputStream extends DataInputStream {
    /**
     * Shared by every readString call, so one instance must not be read from two threads at once;
     * when too small it is replaced by one twice the needed size, e.g. 70000 bytes gives 140000.
     */
    private byte[] buffer = new byte[65535];

    public DRDataInputStream(InputStream is) {
        super(new BufferedInputStream(is));
    }

    public String readString() throws IOException {
        int len = readInt();
        if (len > buffer.length) {
            buffer = new byte[len * 2];
        }
        for (int read = 0; read < len; read += read(buffer, read, len - read));
        return new String(buffer, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * A repeated key keeps the value read last.
     */
    public Map<String, Integer> readStringIntMap() throws IOException {
        Map<String, Integer> map = new HashMap<>();
        int size = readInt();
        for (int i = 0; i < size; i++) {
            String key = readString();
            int value = readInt();
            map.put(key, value);
        }
        return map;
    }


}
