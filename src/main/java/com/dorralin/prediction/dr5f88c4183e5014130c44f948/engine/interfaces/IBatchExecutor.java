/*
 * Contract for running a batch over an iterator of rows, delivering results through a callback and
 * returning a boolean.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces;

import java.util.Iterator;
import java.util.LinkedHashMap;

public interface IBatchExecutor {

    boolean execute(Iterator<LinkedHashMap<String, ?>> iterator, ICallback callback);
}
