/*
 * Keeps the status code, body and headers exactly as constructed. getHeader walks every header
 * entry instead of doing a direct map lookup, which is what allows the case-insensitive match;
 * when names differ only in case, the first in the map's iteration order wins.
 */
package com.dorralin.mlops.common.client;

import java.util.Map;

public class MLOpsHttpResponse {
    private final int statusCode;
    private final String responseStr;
    private final MLOpsHttpHeaders headers;

    public MLOpsHttpResponse(int statusCode, String responseStr, MLOpsHttpHeaders headers) {
        this.statusCode = statusCode;
        this.responseStr = responseStr;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseStr() {
        return responseStr;
    }

    /**
     * Header names are matched case-insensitively.
     *
     * @return the header's value, or "" when the response has no such header
     */
    public String getHeader(String name) {
        for (Map.Entry<String, String> header : headers.headers().entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return "";
    }
}
