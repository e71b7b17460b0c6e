package com.dorralin.mlops.common.client;

import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.DRMLOpsConnectionException;
import com.dorralin.mlops.common.exceptions.HttpClientException;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.AbstractHttpMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MLOpsHttpClient sends requests to the MLOps service. This class
 * will not pack nor unpack the content/response body.
 */
public class MLOpsHttpClient extends HttpClient {

    private static final Logger logger = LoggerFactory.getLogger(MLOpsHttpClient.class);
    private static final String AUTHORIZATION = "Authorization";
    private static final String TOKEN = "Token";
    private List<CloseableHttpClient> clientList;
    private int maxRetryNum;
    private int lastIndex = 0; // ref to last used MLOps connection, use round robin to pick up the next connection.
    private int numMLOpsConnections;
    private static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/json;charset=UTF-8";
    private static final String ACCEPT_HEADER_KEY = "Accept";
    private static final String ACCEPT_HEADER_VALUE = "application/json, text/plain, */*";
    private static final String ACCEPT_ENCODING_HEADER_KEY = "Accept-Encoding";
    private static final String ACCEPT_ENCODING_HEADER_VALUE = "gzip, deflate, br";
    private static final String ACCEPT_LANGUAGE_HEADER_KEY = "Accept-Language";
    private static final String ACCEPT_LANGUAGE_HEADER_VALUE = "en-US,en;q=0.9";
    private static final String USER_AGENT = "User-Agent";

    /**
     * Only clients built with this context skip the checks; the process-wide default is left as
     * it is.
     *
     * @return SSL context that bypasses certificate validation
     * @throws Exception
     */
    public static SSLContext bypassCertificatesSSLCtx() throws Exception {
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }
        };
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        return sc;
    }

    private MLOpsHttpClient(Builder builder) {
        clientList = new ArrayList<>();
        if (builder.client == null) {
            HttpClientBuilder clientBuilder = HttpClientBuilder.create();
            if (builder.sslContext != null) {
                clientBuilder.setSSLContext(builder.sslContext);
            }
            if (builder.timeoutInMills != null) {
                clientBuilder.setDefaultRequestConfig(buildRequestConfig(builder.timeoutInMills));
            }

            numMLOpsConnections = builder.numMLOpsConnections;
            logger.info("Creating " + numMLOpsConnections + " connections to MLOps service");
            for (int i = 0; i < numMLOpsConnections; ++i) {
                // Every pooled client comes from the same builder, so all share one SSL context
                // and request config.
                clientList.add(clientBuilder.build());
            }
        } else {
            numMLOpsConnections = 1;
            clientList.add(builder.client);
        }
        // An unset retry count means 0 retries.
        maxRetryNum = builder.retry != null ? builder.retry : 0;

        logger.info("Tracking Agent Version: " + Constants.getVersion());
    }

    /**
     * Performs GET call to the {@code url} passed
     * @param url the full url to perform a get call to
     * @param token the API key.
     * @return MLOpsHttpResponse
     * @throws DRHttpException
     */
    @Override
    public MLOpsHttpResponse get(String url, String token) throws DRHttpException {
        return get(url, token, true);
    }

    /**
     * Performs GET call to the {@code url} passed
     * @param url the full url to perform a get call to
     * @param token the API key.
     * @param retryIfFails configures whether the GET call should retry the request if it fails or not.
     * @return MLOpsHttpResponse
     * @throws DRHttpException
     */
    @Override
    public MLOpsHttpResponse get(String url, String token, boolean retryIfFails) throws DRHttpException {
        // A GET carries only the Authorization header, none of the defaults that setHeader adds.
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION, TOKEN + " " + token);
        final HttpGet get = createGetRequest(url, headers);

        // With retryIfFails false, the request is sent through HttpRetry.send instead of
        // HttpRetry.retry, and maxRetryNum is not passed.
        if (retryIfFails) {
            return HttpRetry.retry(get, this::getResponse, maxRetryNum);
        } else {
            return HttpRetry.send(get, this::getResponse);
        }
    }

    /**
     * Performs POST call to the {@code url} passed <br>
     * Note, by default the headers will include the following list: <br>
     * {@link MLOpsHttpClient#CONTENT_TYPE_HEADER_KEY} - {@link MLOpsHttpClient#CONTENT_TYPE_HEADER_VALUE} <br>
     * {@link MLOpsHttpClient#ACCEPT_HEADER_KEY} - {@link MLOpsHttpClient#ACCEPT_HEADER_VALUE} <br>
     * {@link MLOpsHttpClient#ACCEPT_ENCODING_HEADER_KEY} - {@link MLOpsHttpClient#ACCEPT_ENCODING_HEADER_VALUE} <br>
     * {@link MLOpsHttpClient#ACCEPT_LANGUAGE_HEADER_KEY} - {@link MLOpsHttpClient#ACCEPT_LANGUAGE_HEADER_VALUE} <br>
     * @param url the full url to perform a POST call to
     * @param content the json content to send in the body of the request.
     * @param token the API key.
     * @return MLOpsHttpResponse
     * @throws DRHttpException
     */
    @Override
    public MLOpsHttpResponse post(String url, String content, String token) throws DRHttpException {
        HttpPost post = createPostRequestWithDefaultHeaders(url, content, token);
        return HttpRetry.retry(post, this::getResponse, maxRetryNum);
    }

    /**
     * Performs PUT call to the {@code url} passed
     * @param url the full url to perform a PUT call to
     * @param content the json content to send in the body of the request.
     * @param token the API key.
     * @return MLOpsHttpResponse
     * @throws DRHttpException
     */
    public MLOpsHttpResponse put(String url, String token, String content) throws DRHttpException {
        HttpPut putReq = createPutRequest(url, token, content);
        return HttpRetry.retry(putReq, this::getResponse, maxRetryNum);
    }

    /**
     * Performs DELETE call to the {@code url} passed
     * @param url the full url to perform a DELETE call to
     * @param token the API key.
     * @return MLOpsHttpResponse
     * @throws DRHttpException
     */
    public MLOpsHttpResponse delete(String url, String token) throws DRHttpException {
        HttpDelete deleteRequest = createDeleteRequest(url, token);
        return HttpRetry.retry(deleteRequest, this::getResponse, maxRetryNum);
    }

    private HttpPost buildHttpPostFile(String uri,
                                       String token,
                                       File file) throws IOException {
        HttpPost post = new HttpPost(uri);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The whole file is loaded into memory before the request is built.
        byte[] content = FileUtils.readFileToByteArray(file);
        // The part is sent under the form field name "file", with the file's own name as its
        // filename.
        builder.addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, file.getName());

        HttpEntity entity = builder.build();
        post.setEntity(entity);
        post.setHeader(AUTHORIZATION, "Token " + token);
        // The entity's Content-Type carries the multipart boundary, so it has to come from the
        // built entity rather than a fixed value.
        post.addHeader(entity.getContentType());

        return post;
    }

    /**
     * Parses "Location" header from HTTP response
     * @param response - HTTP response with "Location" header
     * @return URL string with the location
     * @throws DRHttpException
     */
    public static String extractLocationHeader(MLOpsHttpResponse response) throws DRHttpException {
        String value = response.getHeader("Location");
        // An empty header value is treated the same as a missing Location header.
        if (value.isEmpty()) {
            throw new DRHttpException("Location header not found");
        }

        return value;
    }

    /**
     * postFile uses Token auth model and uses "application/octet-stream" Content-Type to send content using multipart
     *
     * @param uri - URI to send request to
     * @param file - file to upload
     * @return HTTP response
     * @throws DRHttpException
     */
    @Override
    public MLOpsHttpResponse postFile(String uri,
                                      String token,
                                      File file) throws DRHttpException {
        try {
            return HttpRetry.retry(buildHttpPostFile(uri, token, file), this::getResponse, maxRetryNum);
        } catch (IOException e) {
            throw new DRHttpException(e.getMessage());
        }
    }

    /**
     * headers must be an MLOpsHttpHeaders instance, otherwise the cast throws ClassCastException.
     */
    public MLOpsHttpResponse post(String url, String content, HttpHeaders headers) throws DRHttpException {
        return post(url, content, ((MLOpsHttpHeaders) headers).headers());
    }

    private MLOpsHttpResponse post(String url, String content, Map<String, String> headers) throws DRHttpException {
        HttpPost post = createPostRequest(url, headers, content);
        return HttpRetry.retry(post, this::getResponse, maxRetryNum);
    }

    private static String getResponseStr(CloseableHttpResponse response) {
        HttpEntity entity = response.getEntity();
        String responseStr = "";
        if (entity != null) {
            try {
                // No charset is given, so the body is decoded with the platform default charset.
                responseStr = CharStreams.toString(new InputStreamReader(entity.getContent()));
            } catch (IOException e) {
                // A failed read is only logged, so callers get an empty body together with the
                // real status code.
                logger.warn(String.format("Failed to extract content from response - %s", e.getMessage()));
            }
        }
        return responseStr;
    }

    /**
     * The client currently uses a round robin approach to send/receive requests to ensure that
     * work is distributed
     * @param request http request
     * @return the response to the request
     */
    private MLOpsHttpResponse getResponse(HttpUriRequest request) throws SocketException, DRHttpException {
        // Advances before picking, so with 3 connections successive requests use indexes 1, 2, 0,
        // 1 and the first request never uses index 0. A connection count of 0 makes this modulo
        // throw ArithmeticException, so the count must be at least 1.
        lastIndex = (lastIndex + 1) % numMLOpsConnections;
        CloseableHttpClient client = clientList.get(lastIndex);

        try (CloseableHttpResponse response = client.execute(request)) {
            final int statusCode = response.getStatusLine().getStatusCode();
            // The body must be read here, inside the try-with-resources, because the response and
            // its stream are closed when the block exits.
            final String responseStr = getResponseStr(response);

            Header[] allHeaders = response.getAllHeaders();
            MLOpsHttpHeaders agentHeaders = new MLOpsHttpHeaders(new HashMap<>());
            if (allHeaders != null) {
                for(Header header : allHeaders){
                    agentHeaders.add(header.getName(), header.getValue());
                }
            }

            return new MLOpsHttpResponse(statusCode, responseStr, agentHeaders);
        } catch (SocketException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new DRMLOpsConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new DRHttpException(e.getMessage());
        }
    }

    /**
     * One value bounds all three phases, so 5000 gives 5 s to lease a connection, 5 s to connect
     * and 5 s between received packets.
     */
    private RequestConfig buildRequestConfig(int timeoutInMills) {
        return RequestConfig.custom()
                .setConnectionRequestTimeout(timeoutInMills)
                .setConnectTimeout(timeoutInMills)
                .setSocketTimeout(timeoutInMills)
                .build();
    }

    /**
     * An invalid URL makes the request constructor throw IllegalArgumentException, which is
     * rethrown as HttpClientException.
     */
    private HttpPost createPostRequestWithDefaultHeaders(String url, String content, String token) throws HttpClientException {
        try {
            HttpPost post = new HttpPost(url);
            setHeader(post, token);
            post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
            return post;
        } catch (IllegalArgumentException e) {
            // wrap the class specific exception into HTTPClientException exception
            throw new HttpClientException(e.getMessage());
        }
    }

    private HttpGet createGetRequest(String url, Map<String, String> headers) throws HttpClientException {
        try {
            HttpGet get = new HttpGet(url);
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    get.addHeader(entry.getKey(), entry.getValue());
                }
            }
            return get;
        } catch (IllegalArgumentException e) {
            // wrap the class specific exception into HTTPClientException exception
            throw new HttpClientException(e.getMessage());
        }
    }

    /**
     * Only the caller's headers are sent, with no defaults or token added. headers must not be
     * null, and an invalid URL surfaces as IllegalArgumentException because nothing here wraps it.
     */
    private HttpPost createPostRequest(String url, Map<String, String> headers, String content) {
        HttpPost post = new HttpPost(url);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            post.addHeader(entry.getKey(), entry.getValue());
        }
        post.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
        return post;
    }

    private HttpDelete createDeleteRequest(String url, String token) throws HttpClientException {
        try {
            HttpDelete deleteRequest = new HttpDelete(url);
            setHeader(deleteRequest, token);
            return deleteRequest;
        } catch (IllegalArgumentException e) {
            // wrap the class specific exception into HTTPClientException exception
            throw new HttpClientException(e.getMessage());
        }
    }

    private HttpPut createPutRequest(String url, String token, String content) throws HttpClientException {
        try {
            HttpPut putReq = new HttpPut(url);
            setHeader(putReq, token);
            putReq.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
            return putReq;
        } catch (IllegalArgumentException e) {
            // wrap the class specific exception into HTTPClientException exception
            throw new HttpClientException(e.getMessage());
        }
    }

    public MLOpsHttpResponse patch(String url, String token, String content) throws DRHttpException {
        HttpPatch patchRequest = createPatchRequest(url, token, content);
        return HttpRetry.retry(patchRequest, this::getResponse, maxRetryNum);
    }

    /**
     * setHeader replaces any existing header of the same name, so calling this twice leaves one
     * value per header.
     */
    private void setHeader(AbstractHttpMessage message, String token) {
        message.setHeader(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_HEADER_VALUE);
        message.setHeader(AUTHORIZATION, TOKEN + " " + token);
        message.setHeader(ACCEPT_HEADER_KEY, ACCEPT_HEADER_VALUE);
        message.setHeader(ACCEPT_ENCODING_HEADER_KEY, ACCEPT_ENCODING_HEADER_VALUE);
        message.setHeader(ACCEPT_LANGUAGE_HEADER_KEY, ACCEPT_LANGUAGE_HEADER_VALUE);
        message.setHeader(USER_AGENT, "MLOps Agent version " + Constants.getVersion());
    }

    private HttpPatch createPatchRequest(String url, String token, String content) throws HttpClientException {
        try {
            HttpPatch patchRequest = new HttpPatch(url);
            setHeader(patchRequest, token);
            patchRequest.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
            return patchRequest;
        } catch (IllegalArgumentException e) {
            throw new HttpClientException(e.getMessage());
        }
    }

    /**
     * MLOpsHttpClient's builder
     */
    public static class Builder {

        private CloseableHttpClient client;
        /**
         * Left null unless set, in which case the client uses 0 retries.
         */
        private Integer retry;
        private SSLContext sslContext;
        /**
         * Left null unless set, in which case no request config is applied to the built clients.
         */
        private Integer timeoutInMills;
        /**
         * Defaults to one pooled client when not set.
         */
        private Integer numMLOpsConnections = 1;

        public Builder client(CloseableHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder retry(int retry) {
            this.retry = retry;
            return this;
        }

        public Builder sslContext(SSLContext sslContext) {
            this.sslContext = sslContext;
            return this;
        }

        public Builder timeoutInMills(int timeoutInMills) {
            this.timeoutInMills = timeoutInMills;
            return this;
        }

        public Builder numMLOpsConnections(int numConnections) {
            this.numMLOpsConnections = numConnections;
            return this;
        }

        /**
         * Builds MLOpsHttpClient
         *
         * @return MLOpsHttpClient
         */
        public MLOpsHttpClient build() {
            return new MLOpsHttpClient(this);
        }
    }

}
