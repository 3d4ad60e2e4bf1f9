package com.valdanix.common.service;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PreDestroy;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's subscribe/publish bus, over ZooKeeper. A message is a persistent
 * sequential node under /sps/&lt;topic&gt;; a persistent recursive watch queues each new node,
 * and one non-daemon worker hands their data, in order, to the topic's listeners.
 */
@Service
public class ZkSubscribePublishService implements ISubscribePublishService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZkSubscribePublishService.class);
    private static final String ROOT = "/sps/";

    private final ZkClient zkClient;
    private final Map<String, List<AbstractMessageListener>> listeners = new ConcurrentHashMap<>();
    private final BlockingQueue<Map.Entry<String, String>> createdNodes = new LinkedBlockingQueue<>();
    private Thread worker;
    private volatile boolean closed;

    public ZkSubscribePublishService(@Value("${zookeeper.connectString}") String connectString) {
        this.zkClient = new ZkClient(connectString);
    }

    @Override
    public synchronized void subscribeMessage(AbstractMessageListener listener, List<String> topics) {
        for (String topic : topics) {
            List<AbstractMessageListener> topicListeners = listeners.get(topic);
            if (topicListeners == null) {
                topicListeners = new CopyOnWriteArrayList<>();
                listeners.put(topic, topicListeners);
                watch(topic);
            }
            topicListeners.add(listener);
        }
        if (worker == null) {
            worker = new Thread(this::deliver, "sps-worker");
            worker.start();
        }
    }

    private void watch(String topic) {
        try {
            zkClient.ensurePath(ROOT + topic);
            zkClient.getZooKeeper().addWatch(ROOT + topic, event -> {
                if (event.getType() == Watcher.Event.EventType.NodeCreated) {
                    createdNodes.add(Map.entry(topic, event.getPath()));
                }
            }, AddWatchMode.PERSISTENT_RECURSIVE);
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("cannot watch topic " + topic, e);
        }
    }

    @Override
    public void unsubscribeMessage(AbstractMessageListener listener, List<String> topics) {
        for (String topic : topics) {
            listeners.getOrDefault(topic, Collections.emptyList()).remove(listener);
        }
    }

    @Override
    public void publishMessage(String topic, String jsonMsg) {
        zkClient.createSequential(ROOT + topic, jsonMsg);
    }

    private void deliver() {
        while (!closed) {
            Map.Entry<String, String> node;
            try {
                node = createdNodes.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                String data = new String(zkClient.getZooKeeper().getData(node.getValue(), false, null),
                        StandardCharsets.UTF_8);
                for (AbstractMessageListener listener : listeners.get(node.getKey())) {
                    listener.handleMessage(node.getKey(), data);
                }
            } catch (Exception e) {
                LOGGER.error("cannot deliver {}", node.getValue(), e);
            }
        }
    }

    @PreDestroy
    public synchronized void close() throws InterruptedException {
        closed = true;
        if (worker != null) {
            worker.interrupt();
        }
        zkClient.close();
    }
}
