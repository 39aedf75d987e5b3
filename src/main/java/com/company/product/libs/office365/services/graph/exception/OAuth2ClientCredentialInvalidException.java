/*
 * Checked exception the credential check throws for a wrong password or secret; it sits outside
 * ExchangeGraphServiceException.
 */
package com.company.product.libs.office365.services.graph.exception;

public class OAuth2ClientCredentialInvalidException extends Exception {
    public OAuth2ClientCredentialInvalidException(String message) {
        super(message);
    }
}
