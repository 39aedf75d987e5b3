/*
 * Checked base exception for failed Graph work. The constructors that take a cause keep the
 * underlying error, which callers, as the tests do, read back through getCause.
 */
package com.company.product.libs.office365.services.graph.exception;

public class ExchangeGraphServiceException extends Exception {
    public ExchangeGraphServiceException(String message) {
        super(message);
    }

    public ExchangeGraphServiceException(Throwable cause) {
        super(cause);
    }

    public ExchangeGraphServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
