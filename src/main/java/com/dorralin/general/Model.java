/*
 * Scores one input into an output and exposes its blueprint facade.
 */
package com.dorralin.general;

import java.io.Serializable;

public interface Model<InputT, OutputT> extends Serializable {
    OutputT score(InputT i);

    BluePrintFacade<InputT, OutputT> getBluePrintFacade();
}
