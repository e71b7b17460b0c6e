/*
 * Helpers the spooler tests share. report pushes exactly two records through an MLOps instance,
 * and assertReported checks the two that come back. dequeue polls a spooler until a deadline, and
 * freePort finds a local port with no listener.
 */
package com.dorralin.mlops.common.spooler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.MLOpsStats;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.records.Record;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** The round trip that the SQS, Kafka and RabbitMQ spooler tests share. */
public class SpoolerRoundTrip {

    /** Reports one deployment stats and one predictions record through MLOps, then shuts it down. */
    public static void report(MLOps mlops, String deploymentId) throws Exception {
        // The spooled counter covers the whole process, so the check is on the change, not on an
        // absolute value.
        long spooled = MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords();
        mlops.setDeploymentId(deploymentId).setModelId("model-1").init();
        mlops.reportDeploymentStats(5, 12.5);
        mlops.reportPredictionsData(Map.of("age", List.of(31, 42)), List.of(1.5, 2.5));
        assertEquals(spooled + 2, MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords());
        mlops.shutdown();
    }

    /** The two records of report(), in any order, with distinct ids. */
    public static void assertReported(Collection<Record> records, String deploymentId) {
        // toMap throws on a repeated data type, so two records of one type also fail here.
        Map<DataType, Record> byType = records.stream().collect(Collectors.toMap(Record::getDataType, r -> r));
        assertEquals(Set.of(DataType.DEPLOYMENT_STATS, DataType.PREDICTIONS_DATA), byType.keySet());
        // The two records must have different ids.
        assertEquals(2, records.stream().map(Record::getId).distinct().count());
        records.forEach(r -> assertEquals(deploymentId, r.getDeploymentId()));
        assertTrue(byType.get(DataType.DEPLOYMENT_STATS).getPayload().contains("\"numPredictions\":5"));
        assertTrue(byType.get(DataType.PREDICTIONS_DATA).getPayload().contains("\"predictions\":[1.5,2.5]"));
    }

    /** Dequeues until n records came or 30 s passed. */
    public static List<Record> dequeue(RecordSpooler spooler, int n) throws Exception {
        List<Record> records = new ArrayList<>();
        // One batch can bring more than n records, and on timeout fewer than n come back, so
        // callers check the result themselves.
        for (long end = System.currentTimeMillis() + 30000; records.size() < n && System.currentTimeMillis() < end; ) {
            records.addAll(spooler.dequeue());
        }
        return records;
    }

    public static int freePort() throws Exception {
        // Port 0 binds a free port. Closing the socket leaves that port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
