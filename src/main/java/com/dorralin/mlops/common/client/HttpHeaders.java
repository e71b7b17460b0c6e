package com.dorralin.mlops.common.client;

/**
 * Headers of a request or response.
 */
public interface HttpHeaders {
}
