/*
 * Subtype of ExchangeGraphServiceException, so any catch of the parent also catches throttling
 * failures.
 */
package com.company.product.libs.office365.services.graph.exception;

public class ExchangeGraphThrottlingException extends ExchangeGraphServiceException {
    public ExchangeGraphThrottlingException(String message) {
        super(message);
    }
}
