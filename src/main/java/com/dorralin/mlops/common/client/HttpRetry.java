/*
 * Sends an HTTP request through a supplied MLOpsClientCallable and resends it with doubling waits
 * until a 2xx response arrives, the retry budget is spent, or an error that must not be retried
 * occurs. retry treats 429 as a resend and passes other responses to shouldRetry, which returns
 * false for 2xx and otherwise throws an exception chosen by status code. The catch clauses in
 * retry then decide whether that exception ends the loop. send makes a single attempt.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.AuthorizedException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.DRMLOpsConnectionException;
import com.dorralin.mlops.common.exceptions.InvalidContentException;

import java.net.SocketException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRetry {

    private static final Logger logger = LoggerFactory.getLogger(HttpRetry.class);

    public static final int MLOPS_RATE_LIMITING_STATUS_CODE = 429;

    public static final int RETRY_WAIT_MILLS = 1000;
    public static final int MAX_WAIT_MILLS = 128000;

    public static MLOpsHttpResponse retry(HttpUriRequest request, MLOpsClientCallable<MLOpsHttpResponse> callable, int retry) throws DRHttpException {
        // The wait starts at one second and doubles after each resend up to 128 seconds: 1, 2, 4,
        // ... 64, 128, 128.
        int timeout = RETRY_WAIT_MILLS;
        int trial = 0;
        String uri = request.getURI().toString();
        while (true) {
            try {
                MLOpsHttpResponse response = callable.call(request);
                // A 429 does not increment trial, so rate-limited requests are resent with no
                // limit.
                if (response.getStatusCode() == MLOPS_RATE_LIMITING_STATUS_CODE) {
                    logger.warn("Rate limiting at MLOps end: " + response.getResponseStr());
                } else if(shouldRetry(response)) {
                    ++trial;
                    if (trial > retry) {
                        throw new DRMLOpsConnectionException("Couldn't reach the MLOps service: '" + uri + "'");
                    }
                } else {
                    return response;
                }
            } catch (HttpHostConnectException e) {
                logger.error("Failed to connect to host: " + e.getMessage());
                // Connection failures end the loop only when trial exceeds retry, so retry = 3
                // allows four attempts.
                ++trial;
                if (trial > retry) {
                    throw new DRMLOpsConnectionException("Couldn't reach the MLOps service: '" + uri + "'");
                }
            } catch (InvalidContentException | AuthorizedException e) {
                // Rethrown before the generic catch so content and authorization errors are never retried.
                throw e;
            } catch (Exception e) {
                logger.error("Http request failed, Exception: " + e.getMessage() + " Type: " + e.getClass());
                ++trial;
                // Other failures end at trial >= retry, one attempt sooner: with retry = 3 the
                // third failure throws. A SocketException never ends the loop.
                if (!(e instanceof SocketException) && trial >= retry) {
                    throw new DRHttpException(String.format("Failed to send HTTP request (%s) - %s", uri, e.getMessage()));
                }
            }
            // Integer division logs the wait in whole seconds.
            logger.info("Resending request " + uri + " in " + timeout / 1000 + " seconds.");
            wait(timeout);
            timeout = updateWaitTime(timeout);
        }
    }

    public static boolean shouldRetry(MLOpsHttpResponse response) throws DRHttpException {
        int statusCode = response.getStatusCode();
        if (isStatusOK(statusCode)) {
            return false;
        }
        String errMsg = "Request failed with " + statusCode + " content - " + response.getResponseStr();
        logger.error(errMsg);
        // Each non-2xx status ends in an exception here, so retry's catch clauses decide whether
        // it is resent; 401, 403, 404, 422 and 500 are rethrown at once.
        switch (response.getStatusCode()) {
            case 401:
            case 403:
                throw new AuthorizedException(errMsg);
            case 404:
            case 422:
            case 500:
                throw new InvalidContentException(String.format("Invalid record from HTTP request  with response (%s)", response.getResponseStr()));
            case 502:
                throw new DRMLOpsConnectionException("Couldn't reach the API endpoint");
            default:
                throw new DRHttpException(errMsg);
        }
    }

    public static MLOpsHttpResponse send(HttpUriRequest request, MLOpsClientCallable<MLOpsHttpResponse> callable) throws DRHttpException {
        try {
            // Any exception, including a DRHttpException from the callable, is wrapped in a new
            // DRHttpException that carries the URI.
            return callable.call(request);
        } catch (Exception e) {
            throw new DRHttpException(String.format("Failed to send HTTP request (%s) - %s", request.getURI(), e.getMessage()));
        }

    }

    public static boolean isStatusOK(int statusCode) {
        // Accepts 200 through 206 inclusive; every other code counts as a failure.
        return statusCode >= 200 && statusCode < 207;
    }

    private static void wait(int timeoutMs) throws DRHttpException {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption, and ends the
            // retry loop.
            Thread.currentThread().interrupt();
            throw new DRHttpException("Interrupted while waiting to resend the HTTP request");
        }
    }

    private static int updateWaitTime(int timeoutMs) {
        // 64000 doubles to 128000, and from 128000 on the wait stays at 128000.
        return (timeoutMs < MAX_WAIT_MILLS) ? (timeoutMs << 1) : MAX_WAIT_MILLS;
    }

}
