/*
 * Chooses console or file logging at a given level, or turns logging off.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.batch;

public interface ILoggerFacade {
    void initializeConsoleLogging(String logLevel);

    void initializeFileLogging(String logLevel, String logFilename);

    void disableLogging();
}
