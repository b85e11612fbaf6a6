/*
 * Configures log4j2 at runtime. Each initialize call gets an appender, either the configuration's
 * existing "Console" appender or a newly built rolling file appender. It starts that appender,
 * attaches it to the root logger of the current LoggerContext, and then sets the root logger and
 * all its descendants to the requested level. disableLogging uses the same level path with OFF and
 * leaves the attached appenders in place.
 */
package com.dorralin.batch.processor.logging;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class Log4jLoggerFacade implements ILoggerFacade {

    @Override
    public void initializeConsoleLogging(String logLevel) {
        // The active configuration must define an appender named Console; otherwise getAppender
        // yields null and startAndAddAppender fails when it calls start().
        startAndAddAppender(getContext().getConfiguration().getAppender("Console"), logLevel);
    }

    @Override
    public void initializeFileLogging(String logLevel, String logFilePath) {
        // 10 * 1024 * 1024 = 10485760 bytes, so a file rolls once it passes 10 MiB. The time
        // policy with interval 1 also rolls on each change of the smallest date unit in the file
        // pattern, which here is the day.
        final int maxFileSizeInBytes = 10 * 1024 * 1024;
        final String maxNumberOfLogFilesToKeep = "200";
        // Rolled files take the log path without its extension, so logs/run.log rolls to
        // logs/run_%d{MM-dd-yyyy}_%i.gz, and the .gz suffix makes log4j compress them.
        RollingFileAppender fileAppender = RollingFileAppender.newBuilder()
                .withFileName(logFilePath)
                .withFilePattern(FilenameUtils.removeExtension(logFilePath) + "_%d{MM-dd-yyyy}_%i.gz")
                .withPolicy(CompositeTriggeringPolicy.createPolicy(
                        SizeBasedTriggeringPolicy.createPolicy(Integer.toString(maxFileSizeInBytes)),
                        TimeBasedTriggeringPolicy.newBuilder().withInterval(1)
                                .withModulate(false)
                                .withMaxRandomDelay(0)
                                .build()))
                .withStrategy(DefaultRolloverStrategy.newBuilder().withMax(maxNumberOfLogFilesToKeep).build())
                .setName("RollingFile")
                .setLayout(PatternLayout.newBuilder().withPattern("%d{HH:mm:ss.SSS} [%t] %-5level - %msg%n").build())
                .build();
        startAndAddAppender(fileAppender, logLevel);
    }

    @Override
    public void disableLogging() {
        setLogLevel(Level.OFF);
    }

    private static void startAndAddAppender(Appender appender, String logLevel) {
        appender.start();
        LoggerContext ctx = getContext();
        ctx.getRootLogger().addAppender(appender);
        ctx.updateLoggers();
        // Level.valueOf rejects an unknown level name with IllegalArgumentException, and by then
        // the appender is already attached.
        setLogLevel(Level.valueOf(logLevel));
    }

    private static void setLogLevel(Level logLevel) {
        Configurator.setAllLevels(LogManager.getRootLogger().getName(), logLevel);
    }

    private static LoggerContext getContext() {
        return (LoggerContext) LogManager.getContext(false);
    }

    private static LoggerConfig getRootLoggerConfig() {
        Configuration config = getContext().getConfiguration();
        return config.getLoggerConfig(LogManager.ROOT_LOGGER_NAME);
    }
}
