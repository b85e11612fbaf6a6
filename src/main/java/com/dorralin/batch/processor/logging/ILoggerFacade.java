package com.dorralin.batch.processor.logging;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Facade over various slf4j logger implementations.
 */

public interface ILoggerFacade {

    /**
     * Returns the first implementation that ServiceLoader yields on the classpath. If several
     * providers are registered, the one used depends on ServiceLoader order. If none is
     * registered, this throws rather than returning null.
     */
    static ILoggerFacade get() {
        ServiceLoader<ILoggerFacade> servicesLoader = ServiceLoader.load(ILoggerFacade.class);
        Iterator<ILoggerFacade> services = servicesLoader.iterator();
        ILoggerFacade logger = services.hasNext() ? services.next() : null;
        if (logger == null) {
            throw new RuntimeException("Failed to load logging facade");
        }
        return logger;
    }

    /**
     * Initialize a console appender with given log level.
     *
     * @param logLevel String, the log level
     */
    void initializeConsoleLogging(String logLevel);

    /**
     * Initialize a file appender with given log level.
     *
     * @param logLevel String, the log level
     * @param logFilePath String, path of file output log to
     */
    void initializeFileLogging(String logLevel, String logFilePath);

    /**
     * Disable all logging.
     */
    void disableLogging();
}
