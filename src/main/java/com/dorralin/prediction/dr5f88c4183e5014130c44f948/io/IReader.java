/*
 * Iterates rows as ordered column-to-value maps and exposes each column's index by name.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.io;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IReader extends Iterator<LinkedHashMap<String, ?>> {

    Map<String/*feature*/, Integer/*index*/> getSchema();

}
