/*
 * Runs the data service against an embedded ZooKeeper and plays the DAS: publish puts device
 * messages on the MBGAS topic as the DAS would, and a listener queues each command the service
 * puts on the command topic. A heartbeat must draw one 03 poll per channel, at least the
 * configured 300 ms apart. Each 03 reply must be stored as one sequential node under /sds/ and an
 * id, which stored reads back. A login must cause nothing, and after the context closes a
 * heartbeat draws no command.
 */
package com.valdanix.gas.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.common.service.AbstractMessageListener;
import com.valdanix.common.service.ZkClient;
import com.valdanix.common.service.ZkSubscribePublishService;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.dms.DmsTopics;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.embedded.ExitHandler;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The data service as it starts itself, with an in-process ZooKeeper standing in for the DAS.
 */
class GasDataApplicationTest {
    private static final String TOPIC = DmsTopics.getTopicByDeviceType("MBGAS");

    /**
     * Filled on the bus worker thread and drained by the test thread, so it is a blocking queue.
     */
    private final BlockingQueue<IMsg> commands = new LinkedBlockingQueue<>();
    private ZkSubscribePublishService sps;
    /**
     * A separate session, used only to read back what the service stored.
     */
    private ZooKeeper zooKeeper;

    /**
     * Wraps the message in CacheMsgWrap as the DAS publishes it and returns its timestamp, which
     * stored expects as the acquisitionDatetime of every factor.
     */
    private long publish(String device, String msgCode, Map<String, Object> params) {
        DeviceMsg msg = DeviceMsg.newMsgToCloud();
        msg.setSourceDevice("MBGAS", device);
        msg.setMsgCode(msgCode);
        msg.setParams(params);
        sps.publishMessage(TOPIC, JSON.toJSONString(new CacheMsgWrap(msg)));
        return msg.getTimestamp();
    }

    /** The factors stored under one id, code to value, waiting for them. */
    private Map<String, Object> stored(String id, long timestamp) throws Exception {
        String path = "/sds/" + id;
        // The service stores replies asynchronously, so this polls up to 100 times at 100 ms,
        // about 10 seconds; if the node never appears, getChildren below throws.
        for (int i = 0; i < 100 && zooKeeper.exists(path, false) == null; i++) {
            Thread.sleep(100);
        }
        List<String> nodes = zooKeeper.getChildren(path, false);
        // One reply must give exactly one sequential node.
        assertEquals(1, nodes.size());
        byte[] data = zooKeeper.getData(path + "/" + nodes.get(0), false, null);
        JSONObject factorsData = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        assertEquals(id, factorsData.getString("deviceCode"));
        Map<String, Object> values = new HashMap<>();
        // Builds the code-to-value map, checking device type, device id and timestamp on every
        // entry.
        for (Object item : factorsData.getJSONArray("deviceFactorDataList")) {
            JSONObject factor = (JSONObject) item;
            assertEquals("MBGAS", factor.getString("deviceType"));
            assertEquals(id, factor.getString("deviceId"));
            assertEquals(timestamp, factor.getLongValue("acquisitionDatetime"));
            values.put(factor.getString("deviceFactorCode"), factor.get("deviceFactorValue"));
        }
        return values;
    }

    /**
     * The parameters of a decoded 03 reply from slave 1 with a concentration of 12.34.
     */
    private static Map<String, Object> reply(String gasName, Object unit) {
        Map<String, Object> params = new HashMap<>();
        params.put("slaveId", 1);
        params.put("gasName", gasName);
        params.put("concentration", 12.34);
        params.put("unit", unit);
        return params;
    }

    @Test
    void pollsOnHeartbeatAndStoresReplies(@TempDir Path dir) throws Exception {
        Properties config = new Properties();
        // The port comes from a socket bound to port 0, which is closed again before ZooKeeper
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            config.put("clientPort", String.valueOf(socket.getLocalPort()));
        }
        config.put("admin.enableServer", "false");
        ZooKeeperServerEmbedded server = ZooKeeperServerEmbedded.builder().baseDir(dir)
                .configuration(config).exitHandler(ExitHandler.LOG_ONLY).build();
        server.start();
        String zk = server.getConnectionString();
        // The 300 ms query interval is the spacing checked between the two polls below.
        ConfigurableApplicationContext ctx = SpringApplication.run(GasDataApplication.class,
                "--zookeeper.connectString=" + zk, "--register.query.interval=300");
        // Subscribed before the first heartbeat is published, so no command can be missed.
        sps = new ZkSubscribePublishService(zk);
        sps.subscribeMessage(new AbstractMessageListener() {
            @Override
            protected void handleMessage(String topic, String jsonMsg) {
                commands.add(JSON.parseObject(jsonMsg, CacheMsgWrap.class).getMsg());
            }
        }, Collections.singletonList(DmsTopics.COMMAND_TOPIC));
        zooKeeper = new ZkClient(zk).getZooKeeper();

        publish("D1", "HB", new HashMap<>());
        long previous = 0;
        // Polls must come for channel 1 and then channel 2, in that order.
        for (int channel = 1; channel <= 2; channel++) {
            IMsg command = commands.poll(10, TimeUnit.SECONDS);
            assertNotNull(command);
            assertEquals("03", command.getMsgCode());
            assertEquals("D1", command.getTargetDeviceId());
            assertEquals(1, command.get("slaveId"));
            assertEquals(channel, command.get("slaveChannelId"));
            // previous starts at 0, so only the second poll tests the spacing: it must come at
            // least 300 ms after the first.
            assertTrue(command.getTimestamp() - previous >= 300);
            previous = command.getTimestamp();
        }

        // a login is ignored; the unit of the NH3 reply is null and is no factor
        publish("D1", "LG", new HashMap<>(Collections.singletonMap("deviceCode", "D1")));
        long nh3Time = publish("D1", "03", reply("NH3", null));
        long coTime = publish("D2", "03", reply("CO", "PPM"));
        Map<String, Object> nh3 = stored("MBGASD10101", nh3Time);
        // Three factors: slaveId, gasName and concentration.
        assertEquals(3, nh3.size());
        assertEquals(1, nh3.get("slaveId"));
        assertEquals("NH3", nh3.get("gasName"));
        // Compared as text, because the JSON parser may give a number type other than Double.
        assertEquals("12.34", nh3.get("concentration").toString());
        // D2 never sent a heartbeat, yet its reply is stored as well.
        assertEquals("PPM", stored("MBGASD20100", coTime).get("unit"));
        // Only the two reply nodes exist; the login stored nothing.
        assertEquals(2, zooKeeper.getChildren("/sds", false).size());
        // poll without a timeout returns at once, so this checks only that no command is already
        // queued.
        assertNull(commands.poll());

        // once stopped, a heartbeat is no longer answered
        ctx.close();
        publish("D1", "HB", new HashMap<>());
        // Waits 2 seconds for a command that must not come.
        assertNull(commands.poll(2, TimeUnit.SECONDS));
    }
}
