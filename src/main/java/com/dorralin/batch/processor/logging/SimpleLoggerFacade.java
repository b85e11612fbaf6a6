/*
 * Configures slf4j's SimpleLogger only through its org.slf4j.simpleLogger system properties, which
 * it reads when it initializes, so these calls take effect only if made before that; console and
 * file setup both set the default level, and file setup also sets the output file.
 */
package com.dorralin.batch.processor.logging;

public class SimpleLoggerFacade implements ILoggerFacade {

    @Override
    public void initializeConsoleLogging(String logLevel) {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", logLevel);
    }

    @Override
    public void initializeFileLogging(String logLevel, String logFilePath) {
        System.setProperty("org.slf4j.simpleLogger.logFile", logFilePath);
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", logLevel);
    }

    @Override
    public void disableLogging() {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off");
    }
}
