/*
 * Adapts the Graph SDK's ILogger interface to SLF4J. The level can change at any time through
 * setLoggingLevel, and logDebug checks it on every call. Either logger may be null, and a null
 * logger simply silences its kind of output.
 */
package com.company.product.libs.office365.services.graph.service;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

import org.slf4j.Logger;

/**
 * The Graph SDK's logger: debug output goes to the dump logger, only in debug mode; errors go to
 * the exception logger.
 */
public class DefaultLogger implements ILogger {
    private final Logger dumpLogger;
    private final Logger exceptionLogger;
    private LoggerLevel  level;

    public DefaultLogger(Logger logger, Logger dumpLogger, Logger exceptionLogger, boolean debugMode) {
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        // The starting level comes from debugMode, and the SDK may later change it through
        // setLoggingLevel.
        this.level = debugMode ? LoggerLevel.DEBUG : LoggerLevel.ERROR;
    }

    @Override
    public void setLoggingLevel(LoggerLevel level) {
        this.level = level;
    }

    @Override
    public LoggerLevel getLoggingLevel() {
        return level;
    }

    @Override
    public void logDebug(String message) {
        // Debug lines need both the DEBUG level and a dump logger; at ERROR they are dropped even
        // when a dump logger exists.
        if (level == LoggerLevel.DEBUG && dumpLogger != null) {
            dumpLogger.debug(message);
        }
    }

    @Override
    public void logError(String message, Throwable throwable) {
        // Errors ignore the level and are written whenever an exception logger exists.
        if (exceptionLogger != null) {
            exceptionLogger.error(message, throwable);
        }
    }
}
