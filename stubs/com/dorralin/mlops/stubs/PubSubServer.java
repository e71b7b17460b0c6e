package com.dorralin.mlops.stubs;

import com.google.protobuf.Empty;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.PullResponse;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.SubscriberGrpc;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Google Cloud Pub/Sub in tests (no Pub/Sub server can be had here): a gRPC server
 * on localhost with only the Publisher and Subscriber calls that PubSubSpooler makes: publish,
 * pull, acknowledge and modifyAckDeadline. Topics and subscriptions are made with
 * {@link #createSubscription}; a published message goes to every subscription of its topic, a
 * pulled one is handed out again once its ack deadline passes, an acked one is forgotten.
 */
public class PubSubServer implements AutoCloseable {
    // A message of a subscription, with the ackId of its last delivery and when it may go out again
    private static class Delivery {
        PubsubMessage message;
        String ackId;
        long visibleAt;
    }

    private final Map<String, List<Map<String, Delivery>>> subscriptionsByTopic = new HashMap<>();
    private final Map<String, Map<String, Delivery>> subscriptions = new HashMap<>();
    private final Map<String, Integer> ackDeadlines = new HashMap<>();
    private long nextId;
    private final Server server;

    public PubSubServer(int port) throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(new Publisher()).addService(new Subscriber()).build().start();
    }

    /** Full names: projects/P/topics/T and projects/P/subscriptions/S; the subscription's ack deadline. */
    public synchronized void createSubscription(String topic, String subscription, int ackDeadlineSec) {
        Map<String, Delivery> deliveries = new LinkedHashMap<>();
        subscriptions.put(subscription, deliveries);
        ackDeadlines.put(subscription, ackDeadlineSec);
        subscriptionsByTopic.computeIfAbsent(topic, t -> new ArrayList<>()).add(deliveries);
    }

    private synchronized Map<String, Delivery> subscription(String name) {
        Map<String, Delivery> deliveries = subscriptions.get(name);
        if (deliveries == null) {
            throw Status.NOT_FOUND.withDescription("Subscription not found: " + name).asRuntimeException();
        }
        return deliveries;
    }

    private class Publisher extends PublisherGrpc.PublisherImplBase {
        @Override
        public void publish(PublishRequest request, StreamObserver<PublishResponse> observer) {
            PublishResponse.Builder response = PublishResponse.newBuilder();
            synchronized (PubSubServer.this) {
                List<Map<String, Delivery>> targets = subscriptionsByTopic.get(request.getTopic());
                if (targets == null) {
                    observer.onError(Status.NOT_FOUND.withDescription("Topic not found: " + request.getTopic()).asRuntimeException());
                    return;
                }
                for (PubsubMessage message : request.getMessagesList()) {
                    String id = Long.toString(++nextId);
                    for (Map<String, Delivery> deliveries : targets) {
                        Delivery delivery = new Delivery();
                        delivery.message = message.toBuilder().setMessageId(id).build();
                        deliveries.put(id, delivery);
                    }
                    response.addMessageIds(id);
                }
            }
            observer.onNext(response.build());
            observer.onCompleted();
        }
    }

    private class Subscriber extends SubscriberGrpc.SubscriberImplBase {
        @Override
        public void pull(PullRequest request, StreamObserver<PullResponse> observer) {
            PullResponse.Builder response = PullResponse.newBuilder();
            try {
                synchronized (PubSubServer.this) {
                    long now = System.currentTimeMillis();
                    for (Delivery delivery : subscription(request.getSubscription()).values()) {
                        if (response.getReceivedMessagesCount() == request.getMaxMessages()) break;
                        if (delivery.visibleAt > now) continue;
                        delivery.ackId = delivery.message.getMessageId() + "-" + (++nextId);
                        delivery.visibleAt = now + ackDeadlines.get(request.getSubscription()) * 1000L;
                        response.addReceivedMessages(ReceivedMessage.newBuilder()
                                .setAckId(delivery.ackId).setMessage(delivery.message));
                    }
                }
            } catch (RuntimeException e) {
                observer.onError(e);
                return;
            }
            observer.onNext(response.build());
            observer.onCompleted();
        }

        @Override
        public void acknowledge(AcknowledgeRequest request, StreamObserver<Empty> observer) {
            update(request.getSubscription(), request.getAckIdsList(), -1, observer);
        }

        @Override
        public void modifyAckDeadline(ModifyAckDeadlineRequest request, StreamObserver<Empty> observer) {
            update(request.getSubscription(), request.getAckIdsList(), request.getAckDeadlineSeconds(), observer);
        }

        // Forgets (deadline -1) or sets a new deadline for the messages whose last delivery has an ackId given
        private void update(String subscription, List<String> ackIds, int deadlineSec, StreamObserver<Empty> observer) {
            try {
                synchronized (PubSubServer.this) {
                    subscription(subscription).values().removeIf(delivery -> {
                        if (!ackIds.contains(delivery.ackId)) return false;
                        delivery.visibleAt = System.currentTimeMillis() + deadlineSec * 1000L;
                        return deadlineSec < 0;
                    });
                }
            } catch (RuntimeException e) {
                observer.onError(e);
                return;
            }
            observer.onNext(Empty.getDefaultInstance());
            observer.onCompleted();
        }
    }

    @Override
    public void close() {
        server.shutdownNow();
    }
}
