/*
 * Runs the DAS through its own main method against an embedded ZooKeeper and plays the device over
 * a plain socket. A listener on the MBGAS topic queues each message the DAS publishes, and the
 * test takes them in the order the DAS must publish them: the connection message and the login
 * after the login bytes, a heartbeat after 0xFE, and the decoded 03 reply after a frame with a
 * good CRC. Last, a 03 command sent through DMS must reach the socket as one 10-byte request
 * frame.
 */
package com.valdanix.gas.das;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.valdanix.common.service.AbstractMessageListener;
import com.valdanix.common.service.ZkSubscribePublishService;
import com.valdanix.das.common.ByteUtil;
import com.valdanix.das.msg.DeviceConnectionMsg;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.dms.DMS;
import com.valdanix.dms.DmsTopics;
import com.valdanix.gas.das.util.ModbusCRC;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.server.embedded.ExitHandler;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DAS as it starts itself, with an in-process ZooKeeper and a socket as the device.
 */
class GasDasApplicationTest {
	private static final String DEVICE = "86123456789";
	// length and data of an H2S reply: 3.5 PPM at magnification code 2
	private static final String REPLY_DATA = "1C0000015E000048325300000000020000000000000000000000000000";

	/**
	 * Filled on the bus worker thread and drained by the test thread, so it is a blocking queue.
	 */
	private final BlockingQueue<IMsg> published = new LinkedBlockingQueue<>();

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Waits up to 10 seconds because the DAS publishes asynchronously; a timeout fails the test
	 * here rather than with a null further on.
	 */
	private IMsg nextPublished() throws InterruptedException {
		IMsg msg = published.poll(10, TimeUnit.SECONDS);
		assertNotNull(msg, "nothing published on the MBGAS topic");
		return msg;
	}

	@Test
	void servesADevice(@TempDir Path dir) throws Exception {
		Properties config = new Properties();
		config.put("clientPort", String.valueOf(freePort()));
		// Keeps ZooKeeper's admin HTTP server from binding a port of its own.
		config.put("admin.enableServer", "false");
		ZooKeeperServerEmbedded zooKeeper = ZooKeeperServerEmbedded.builder().baseDir(dir)
				.configuration(config).exitHandler(ExitHandler.LOG_ONLY).build();
		zooKeeper.start();
		String zk = zooKeeper.getConnectionString();
		int port = freePort();
		GasDasApplication.main(new String[] {"--zookeeper.connectString=" + zk, "--das.port=" + port,
				"--das.nodeId=node-7"});
		// Subscribed before the device connects, so the first published message cannot be missed.
		new ZkSubscribePublishService(zk).subscribeMessage(new AbstractMessageListener() {
			@Override
			protected void handleMessage(String topic, String jsonMsg) {
				published.add(JSON.parseObject(jsonMsg, CacheMsgWrap.class).getMsg());
			}
		}, Collections.singletonList(DmsTopics.getTopicByDeviceType("MBGAS")));

		try (Socket device = new Socket("127.0.0.1", port)) {
			device.setSoTimeout(10000);
			OutputStream out = device.getOutputStream();
			// 21 bytes: "test", the 11-character device code and six NUL bytes.
			out.write(("test" + DEVICE + "\0\0\0\0\0\0").getBytes(StandardCharsets.US_ASCII));
			DeviceConnectionMsg connection = (DeviceConnectionMsg) nextPublished();
			assertEquals(DEVICE, connection.getSourceDeviceId());
			assertEquals("node-7", connection.getDasNodeId());
			assertEquals("127.0.0.1", connection.getTerminalIp());
			IMsg login = nextPublished();
			assertEquals("LG", login.getMsgCode());
			assertEquals(DEVICE, login.get("deviceCode"));

			// The one-byte heartbeat carries no device code, yet the published HB must name the
			// device that logged in on this connection.
			out.write(0xFE);
			IMsg heartBeat = nextPublished();
			assertEquals("HB", heartBeat.getMsgCode());
			assertEquals(DEVICE, heartBeat.getSourceDeviceId());

			// junk, then a frame with a bad CRC, then the good one: only the good one is published
			out.write(ByteUtil.hexStringToBytes("1122" + "3A0103" + REPLY_DATA + "00003A"));
			// The CRC covers slave, function, count and data, not the 3A bytes at either end; %04X
			// writes its high byte first.
			int crc = ModbusCRC.CRC16(ByteUtil.hexStringToBytes("0103" + REPLY_DATA));
			out.write(ByteUtil.hexStringToBytes("3A0103" + REPLY_DATA + String.format("%04X", crc) + "3A"));
			IMsg reply = nextPublished();
			assertEquals("03", reply.getMsgCode());
			assertEquals(DEVICE, reply.getSourceDeviceId());
			// The slave id comes from the 01 right after the start byte.
			assertEquals(1, reply.get("slaveId"));
			assertEquals("H2S", reply.get("gasName"));
			assertEquals(3.5, ((Number) reply.get("concentration")).doubleValue());
			assertEquals("PPM", reply.get("unit"));

			DeviceMsg command = DeviceMsg.newMsgFromCloud("03", "MBGAS", DEVICE);
			Map<String, Object> params = new HashMap<>();
			params.put("slaveId", 1);
			params.put("slaveChannelId", 2);
			command.setParams(params);
			DMS.getService(zk).sendMsg(command);
			// Expected request: 3A, slave 01, function 03, register 0F25 for channel 2, count 000E
			// (14 registers, the 28 data bytes of a reply), CRC D1D6, 3A.
			byte[] written = new byte[10];
			// Blocks until all 10 bytes arrive, or throws after the 10-second socket timeout.
			new DataInputStream(device.getInputStream()).readFully(written);
			assertArrayEquals(ByteUtil.hexStringToBytes("3A01030F25000ED1D63A"), written);
		}
	}
}
