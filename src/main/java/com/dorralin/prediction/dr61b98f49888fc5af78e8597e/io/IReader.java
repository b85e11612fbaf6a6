/*
 * Row iterator yielding ordered column-name-to-value maps, plus a schema of column positions.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.io;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IReader extends Iterator<LinkedHashMap<String, ?>> {
    Map<String, Integer> getSchema();
}
