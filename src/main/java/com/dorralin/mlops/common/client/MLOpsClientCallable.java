/*
 * Performs one HTTP request and returns its result; HttpRetry calls it once per attempt.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRHttpException;

import java.net.SocketException;

import org.apache.http.client.methods.HttpUriRequest;

public interface MLOpsClientCallable<V> {
    V call(HttpUriRequest request) throws DRHttpException, SocketException;
}
