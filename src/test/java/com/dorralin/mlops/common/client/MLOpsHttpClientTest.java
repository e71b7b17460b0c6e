/*
 * Tests MLOpsHttpClient against a JDK HttpServer in this process. Its one handler writes each
 * request into last, counts it in calls and picks the status from the path. JUnit makes a new
 * instance for each test method by default, so each test also gets a new server, last and calls,
 * and the 503 for the first call starts over. The tests check what each verb sends, how many
 * requests 503, 401 and 404 produce, that an interrupt stops 429 retries, and that the bypass
 * context leaves the HTTPS default as it was.
 */
package com.dorralin.mlops.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.common.exceptions.AuthorizedException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.exceptions.InvalidContentException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MLOpsHttpClientTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread writes it and the test thread reads it. An absent header
     * appears as the text null through string concatenation.
     */
    private volatile String last; // "METHOD path|Authorization|X-Extra|body" of the last request
    private final AtomicInteger calls = new AtomicInteger();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            last = exchange.getRequestMethod() + " " + path + "|" + exchange.getRequestHeaders().getFirst("Authorization")
                    + "|" + exchange.getRequestHeaders().getFirst("X-Extra")
                    + "|" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int n = calls.incrementAndGet();
            // Only a test's first request, and only to /flaky, gets 503. A path such as /401 gets
            // status 401 by parsing the digits after the slash, and every other path gets 200.
            int status = path.equals("/flaky") && n == 1 ? 503 : path.startsWith("/4") ? Integer.parseInt(path.substring(1)) : 200;
            // The handler reads base when a request arrives, and by then it is set, although it is
            // assigned after start.
            exchange.getResponseHeaders().add("Location", base + "/created");
            byte[] body = "reply".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void eachVerbReachesServerWithBodyAndHeaders(@TempDir Path dir) throws Exception {
        MLOpsHttpClient client = new MLOpsHttpClient.Builder().build();
        // A plain token is expected to go out as "Token t1". GET sends no body, so the last field
        // is empty.
        MLOpsHttpResponse response = client.get(base + "/g", "t1");
        assertEquals("GET /g|Token t1|null|", last);
        assertEquals("reply", response.getResponseStr());
        assertEquals(base + "/created", MLOpsHttpClient.extractLocationHeader(response));
        client.post(base + "/p", "{\"a\":1}", "t2");
        assertEquals("POST /p|Token t2|null|{\"a\":1}", last);
        // With explicit headers, the Authorization value goes out as given instead of being built
        // from a token.
        client.post(base + "/h", "{}", new MLOpsHttpHeaders(new HashMap<>()).add("X-Extra", "x").add("Authorization", "Bearer b"));
        assertEquals("POST /h|Bearer b|x|{}", last);
        // put and patch take the token before the body, unlike post.
        client.put(base + "/u", "t3", "{\"b\":2}");
        assertEquals("PUT /u|Token t3|null|{\"b\":2}", last);
        client.patch(base + "/pa", "t4", "{\"c\":3}");
        assertEquals("PATCH /pa|Token t4|null|{\"c\":3}", last);
        client.delete(base + "/d", "t5");
        assertEquals("DELETE /d|Token t5|null|", last);
        File file = Files.writeString(dir.resolve("model.bin"), "file-content").toFile();
        client.postFile(base + "/f", "t6", file);
        assertTrue(last.startsWith("POST /f|Token t6|null|") && last.contains("filename=\"model.bin\"")
                && last.contains("file-content"), last);
    }

    @Test
    void unavailableIsRetriedToSuccess() throws Exception {
        // retry(2) retries the first 503 once, and the second request gets 200, so calls ends at
        // 2.
        MLOpsHttpResponse response = new MLOpsHttpClient.Builder().retry(2).build().post(base + "/flaky", "{}", "t");
        assertEquals(200, response.getStatusCode());
        assertEquals(2, calls.get());
    }

    @Test
    void unauthorizedAndNotFoundEndInTheirExceptions() {
        MLOpsHttpClient client = new MLOpsHttpClient.Builder().retry(2).build();
        assertThrows(AuthorizedException.class, () -> client.get(base + "/401", "t"));
        assertThrows(InvalidContentException.class, () -> client.get(base + "/404", "t"));
        // Two requests in all, so neither 401 nor 404 is retried despite retry(2).
        assertEquals(2, calls.get());
    }

    @Test
    void interruptWhileRateLimitedEndsTheRetries() {
        MLOpsHttpClient client = new MLOpsHttpClient.Builder().build();
        // The executable runs on another thread, so caller is that thread. The 10 s bound ends the
        // test if the interrupt does not stop the retries.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            Thread caller = Thread.currentThread();
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                caller.interrupt();
            }).start();
            assertThrows(DRHttpException.class, () -> client.get(base + "/429", "t"));
            // The client is expected to leave the interrupt flag set. Thread.interrupted also
            // clears it.
            assertTrue(Thread.interrupted());
        });
    }

    @Test
    void bypassContextLeavesTheProcessDefaultAlone() throws Exception {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        MLOpsHttpClient.bypassCertificatesSSLCtx();
        assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
