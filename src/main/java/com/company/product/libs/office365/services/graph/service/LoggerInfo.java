/*
 * Immutable bundle of three SLF4J loggers and a debug flag, so the services share one logging
 * setup. DefaultLogger's constructor takes the same four values in the same order.
 */
package com.company.product.libs.office365.services.graph.service;

import org.slf4j.Logger;

/**
 * The loggers that the library writes to: general messages, request dumps (in debug mode) and
 * exceptions.
 */
public class LoggerInfo {
    private final Logger  logger;
    private final Logger  dumpLogger;
    private final Logger  exceptionLogger;
    /**
     * Same meaning as DefaultLogger's debugMode argument: when true, logging starts at DEBUG
     * rather than ERROR.
     */
    private final boolean debugMode;

    public LoggerInfo(Logger logger, Logger dumpLogger, Logger exceptionLogger, boolean debugMode) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        this.debugMode = debugMode;
    }

    public Logger getLogger() {
        return logger;
    }

    public Logger getDumpLogger() {
        return dumpLogger;
    }

    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
