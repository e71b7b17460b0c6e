package com.dorralin.mlops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dorralin.mlops.common.records.Record;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AgentTest {

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void agentProcessesSpooledRecordsThenStops(boolean dryRun, @TempDir Path dir) throws Exception {
        Set<String> received = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                received.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + Record.fromJson(body).getId());
            } catch (Exception e) {
                received.add("bad " + body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = dryRun ? "MLOPS_AGENT_DRYRUN" : "http://localhost:" + server.getAddress().getPort() + "/records";
            MLOps mlops = MLOps.getInstance().setDeploymentId("d1").setModelId("m1").setSyncReporting()
                    .setFilesystemSpooler(dir.toString()).init().agent(url, "tok");
            for (int i = 1; i <= 3; i++) {
                mlops.reportDeploymentStats(i, 2.5);
            }
            mlops.reportPredictionsData(Map.of("f1", List.of(1.0, 2.0)), List.of(0.5, 0.7));
            long spooled = MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords();
            Object agent = agentOf(mlops);
            mlops.shutdown();

            Set<String> spooledIds = new HashSet<>();
            for (File file : dir.toFile().listFiles()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    spooledIds.add("Token tok " + Record.fromJson(line).getId());
                }
            }
            assertEquals(4, spooled);
            assertEquals(spooled, spooledIds.size());
            assertEquals(4, agent.getClass().getMethod("getNumRecordsProcessed").invoke(agent));
            assertFalse((Boolean) agent.getClass().getMethod("isActive").invoke(agent));
            assertEquals(dryRun ? Set.of() : spooledIds, received);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void shutdownEndsWhenTheAgentStopsBeforeProcessingAllRecords(@TempDir Path dir) throws Exception {
        MLOps mlops = MLOps.getInstance().setDeploymentId("d1").setModelId("m1").setSyncReporting()
                .setFilesystemSpooler(dir.toString()).init().agent("MLOPS_AGENT_DRYRUN", "tok");
        Object agent = agentOf(mlops);
        agent.getClass().getMethod("shutdown").invoke(agent);
        while ((Boolean) agent.getClass().getMethod("isActive").invoke(agent)) {
            Thread.sleep(50);
        }
        mlops.reportDeploymentStats(1, 2.5);
        assertTimeoutPreemptively(Duration.ofSeconds(10), mlops::shutdown);
    }

    private static Object agentOf(MLOps mlops) throws Exception {
        Field field = MLOps.class.getDeclaredField("agentEntryPoint");
        field.setAccessible(true);
        return field.get(mlops);
    }
}
