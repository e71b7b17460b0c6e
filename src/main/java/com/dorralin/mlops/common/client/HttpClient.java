/*
 * Declares the HTTP calls a client subclass supplies: two get overloads, one adding a retryIfFails
 * flag, plus post and postFile, each taking a token and returning an MLOpsHttpResponse or throwing
 * DRHttpException.
 */
package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.exceptions.DRHttpException;

import java.io.File;

public abstract class HttpClient {
    public abstract MLOpsHttpResponse get(String url, String token) throws DRHttpException;

    public abstract MLOpsHttpResponse get(String url, String token, boolean retryIfFails) throws DRHttpException;

    public abstract MLOpsHttpResponse post(String url, String content, String token) throws DRHttpException;

    public abstract MLOpsHttpResponse postFile(String uri, String token, File file) throws DRHttpException;
}
