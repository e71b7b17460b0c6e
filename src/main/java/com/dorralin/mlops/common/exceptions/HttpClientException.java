/*
 * One more DRHttpException subtype; it carries just a message.
 */
package com.dorralin.mlops.common.exceptions;

public class HttpClientException extends DRHttpException {
    public HttpClientException(String message) {
        super(message);
    }
}
