/*
 * Builds the CSV stream callback; a null separator keeps the delimiter of the Excel-style writer
 * preset.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.callback;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.ICallback;

import java.io.OutputStream;
import java.nio.charset.Charset;

public class CallbackFactory {

    public ICallback getStreamCallback(OutputStream outputStream, Character separator, Charset encoding){
        return new OutputStreamCallback(outputStream, separator, encoding);
    }
}
