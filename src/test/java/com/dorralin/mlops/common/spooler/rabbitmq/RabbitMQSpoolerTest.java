package com.dorralin.mlops.common.spooler.rabbitmq;

import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.assertReported;
import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.dequeue;
import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.freePort;
import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.Principal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** RabbitMQSpooler against the machine's broker on localhost:5672. */
public class RabbitMQSpoolerTest {
    private static final String URL = "amqp://guest:guest@localhost:5672";
    private final String queue = "q-" + UUID.randomUUID();

    @AfterEach
    void deleteQueue() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(URL);
        try (Connection connection = factory.newConnection()) {
            connection.createChannel().queueDelete(queue);
        }
    }

    private RabbitMQSpooler consumer(boolean ack) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        config.setValue("MLOPS_RABBITMQ_QUEUE_URL", URL);
        config.setValue("MLOPS_RABBITMQ_QUEUE_NAME", queue);
        config.setValue("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", ack);
        RabbitMQSpooler spooler = new RabbitMQSpooler(config);
        spooler.open();
        return spooler;
    }

    @Test
    public void reportedRecordsAreDequeuedAckedAndRemoved() throws Exception {
        String deploymentId = UUID.randomUUID().toString();
        report(MLOps.getInstance().setRabbitmqSpooler(URL, queue), deploymentId);

        RabbitMQSpooler acking = consumer(true);
        List<Record> records = dequeue(acking, 2);
        assertReported(records, deploymentId);
        acking.ackRecords(List.of(records.get(0).getId()));
        acking.close();

        // The unacked record goes back to the queue when its channel closes
        RabbitMQSpooler plain = consumer(false);
        List<Record> again = dequeue(plain, 1);
        assertEquals(records.get(1).getId(), again.get(0).getId());
        assertEquals(records.get(1).getPayload(), again.get(0).getPayload());
        assertTrue(plain.dequeue().isEmpty());
        plain.close();
    }

    @Test
    public void unreachableServerFailsInit() throws Exception {
        MLOps mlops = MLOps.getInstance().setRabbitmqSpooler("amqp://guest:guest@localhost:" + freePort(), queue);
        DRCommonException e = assertThrows(DRCommonException.class, mlops::init);
        assertTrue(e.getMessage().startsWith("Error initializing RabbitMQ Spooler"), e.getMessage());
    }

    @Test
    public void certificatesGiveContextForMutualTlsHandshake() throws Exception {
        Path tls = Path.of(getClass().getResource("/tls/ca.pem").toURI()).getParent();
        SSLContext server = context(tls, "server");
        SSLContext client = context(tls, "client");
        try (SSLServerSocket socket = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            socket.setNeedClientAuth(true);
            CompletableFuture<Principal> clientSeen = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket accepted = (SSLSocket) socket.accept()) {
                    accepted.startHandshake();
                    return accepted.getSession().getPeerPrincipal();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("localhost", socket.getLocalPort())) {
                s.startHandshake();
                assertEquals("CN=localhost", s.getSession().getPeerPrincipal().getName());
            }
            assertEquals("CN=mlops-test-client", clientSeen.get(10, TimeUnit.SECONDS).getName());
        }
    }

    private static SSLContext context(Path tls, String name) throws Exception {
        return SSLContextBuilder.buildContextFromCertificates(name, tls.resolve("ca.pem").toString(),
                tls.resolve(name + ".pem").toString(), tls.resolve(name + ".key").toString(), "TLSv1.2");
    }
}
