/*
 * Checked exception for failed SharePoint REST calls. For HTTP errors the message begins with
 * "HTTP <status> ", and isAccessDenied relies on that start.
 */
package com.company.product.libs.office365.services.sharepointOnline.exception;

public class SharePointOnlineServiceException extends Exception {
    public SharePointOnlineServiceException(String message) {
        super(message);
    }

    public SharePointOnlineServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
