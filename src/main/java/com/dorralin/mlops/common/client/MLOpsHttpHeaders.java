/*
 * Wraps the caller's header map without copying it, so add() writes into that map and headers()
 * returns the same object.
 */
package com.dorralin.mlops.common.client;

import java.util.Map;

public class MLOpsHttpHeaders implements HttpHeaders {
    private final Map<String, String> headers;

    public MLOpsHttpHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public MLOpsHttpHeaders add(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Map<String, String> headers() {
        return headers;
    }
}
