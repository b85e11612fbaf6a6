/*
 * Creates the callback that writes result messages as delimited text to an output stream in the
 * given charset.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.callback;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.ICallback;

import java.io.OutputStream;
import java.nio.charset.Charset;

public class CallbackFactory {

    public ICallback getStreamCallback(OutputStream stream, char delimiter, Charset charset){
        return new OutputStreamCallback(stream, delimiter, charset);
    }
}
