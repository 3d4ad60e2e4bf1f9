package com.valdanix.common.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in helper: one ZooKeeper session, and the one write the stand-ins make, a persistent
 * sequential node.
 */
public class ZkClient {
    private final ZooKeeper zooKeeper;

    public ZkClient(String connectString) {
        CountDownLatch connected = new CountDownLatch(1);
        try {
            zooKeeper = new ZooKeeper(connectString, 30000, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("no ZooKeeper answers at " + connectString);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot connect to ZooKeeper at " + connectString, e);
        }
    }

    public ZooKeeper getZooKeeper() {
        return zooKeeper;
    }

    /** Creates a persistent sequential node under parent, and the parent path first where it is missing. */
    public String createSequential(String parent, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        try {
            try {
                return zooKeeper.create(parent + "/", bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
            } catch (KeeperException.NoNodeException e) {
                ensurePath(parent);
                return zooKeeper.create(parent + "/", bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
            }
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("cannot write under " + parent, e);
        }
    }

    public void ensurePath(String path) throws KeeperException, InterruptedException {
        int end = 0;
        while (end < path.length()) {
            end = path.indexOf('/', end + 1);
            end = end < 0 ? path.length() : end;
            try {
                zooKeeper.create(path.substring(0, end), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // already there
            }
        }
    }

    public void close() throws InterruptedException {
        zooKeeper.close();
    }
}
