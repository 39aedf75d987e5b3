/*
 * Checked exception thrown by the credential check; it does not extend
 * ExchangeGraphServiceException.
 */
package com.company.product.libs.office365.services.graph.exception;

public class NotConsentedClientIdException extends Exception {
    public NotConsentedClientIdException(String message) {
        super(message);
    }
}
