/*
 * Turns decoded frames into platform messages and platform messages back into frames. onDecodeMsg
 * loads a packet class named after the function code and unpacks the frame data into its parameter
 * map. It then wraps that map in DeviceMsg objects sent from the device to the cloud, and a login
 * also yields a DeviceConnectionMsg. onEncodeMsg loads the same kind of class to pack a message's
 * parameters into the frame body.
 */
package com.valdanix.gas.das;

import com.google.common.collect.Lists;
import com.valdanix.das.DasConfig;
import com.valdanix.das.NettyUtil;
import com.valdanix.das.common.BusinessDataEnum;
import com.valdanix.das.msg.DeviceConnectionMsg;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.DeviceGuid;
import com.valdanix.das.simple.ISimpleMsgResolver;
import com.valdanix.gas.das.packet.AbstractPacket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsgResolver extends FrameCodec implements ISimpleMsgResolver {
	private static final Logger LOGGER = LoggerFactory.getLogger(MsgResolver.class);

	@Autowired
	private DasConfig dasConfig;

	@Override
	public List<IMsg> bufToMsg(ChannelHandlerContext ctx, ByteBuffer buf) {
		List<IMsg> list = null; 
		try {
			// Any exception from decoding is logged and the method returns null, the same result
			// as a rejected frame.
			list = super.decode(ctx,buf);
		} catch (Exception e) {
			LOGGER.error(e.toString());
		}
		return list;
	}

	@Override
	protected List<IMsg> onDecodeMsg(ChannelHandlerContext ctx, MsgWrap wrap) {
		List<IMsg> msgList = Lists.newArrayList();

		Short addr = wrap.getAddr();
		String msgCode = wrap.getFunCode();
		byte[] data = wrap.getData();
		// The packet class name comes from the code: "03" loads Packet0x03 and "HB" loads
		// Packet0xHB, both in AbstractPacket's package.
		AbstractPacket bPacket = unPackByMsgCode(msgCode, data);
		if (bPacket == null) {
			return msgList;
		}
		Map<String, Object> paramMap = bPacket.getParamMap();
		// For heartbeat and login frames addr is null, so slaveId maps to null.
		paramMap.put("slaveId", addr);
		String deviceCode = null;
		if ("LG".equalsIgnoreCase(msgCode)) {
			// A login names its device in the unpacked parameters; other frames use the client id
			// that NettyUtil reports for the channel.
			deviceCode = (String) paramMap.get("deviceCode");
		} else {
			deviceCode = NettyUtil.getClientId(ctx.channel());
		}

		// Codes other than LG, HB and 03 give an empty list even though their packet was unpacked.
		switch (msgCode) {
			case "LG":
				addDeviceConnectionMsg(ctx, msgList, deviceCode);
				addDeviceMsg(msgList, deviceCode, msgCode, paramMap, null);
				break;
			case "HB":
				// 心跳也作为设备消息上报
				addDeviceMsg(msgList, deviceCode, msgCode, paramMap, null);
				break;
			case "03":
				addDeviceMsg(msgList, deviceCode, msgCode, paramMap, null);
				break;
		}
		return msgList;
	}

	private AbstractPacket unPackByMsgCode(String msgCode, byte[] bytes) {
		AbstractPacket bPacket = getPacketInstance(msgCode);
		if (bPacket == null) {
			LOGGER.error("packet instance is null");
			return null;
		}
		bPacket.unpack(bytes);
		return bPacket;
	}

	private AbstractPacket getPacketInstance(String msgCode) {
		AbstractPacket bPacket = null;
		String packageName = AbstractPacket.class.getPackage().getName();
		String className = packageName + ".Packet0x" + msgCode;
		try {
			// A missing class or a failed construction is logged and null is returned, which
			// callers treat as no packet.
			bPacket = (AbstractPacket)Class.forName(className).newInstance();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return bPacket;
	}

	private void addDeviceConnectionMsg(ChannelHandlerContext ctx, List<IMsg> msgList, String deviceId) {
		DeviceConnectionMsg dcMsg = new DeviceConnectionMsg();
		dcMsg.setSourceDevice("MBGAS", deviceId);
		dcMsg.setTargetDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());
		dcMsg.setConnected(true);
		dcMsg.setDasNodeId(dasConfig.getDasNodeId());
		dcMsg.setTerminalIp(NettyUtil.getChannelRemoteIP(ctx.channel()));
		msgList.add(dcMsg);
	}

	private void addDeviceMsg(List<IMsg> msgList, String deviceId, String msgCode, Map<String, Object> paramMap,
			BusinessDataEnum e) {
		DeviceMsg deviceMsg = DeviceMsg.newMsgToCloud();
		deviceMsg.setSourceDevice("MBGAS", deviceId);
		deviceMsg.setTargetDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());
		deviceMsg.setMsgCode(msgCode);
		deviceMsg.getParams().putAll(paramMap);
		// Every call in this class passes null for e, so no tag is set here.
		if (e != null) {deviceMsg.setTag(e.name());}
		msgList.add(deviceMsg);
	}

	@Override
	public ByteBuffer msgToBuf(IMsg msg) {
		ByteBuffer byteBuffer = null;
		try {
			byteBuffer = super.encode(msg);
		} catch (Exception e) {
			LOGGER.error(e.toString());
			// Errors are logged and rethrown, unlike bufToMsg, which returns null instead.
			throw e;
		}
		return byteBuffer;
	}

	@Override
	protected void onEncodeMsg(ByteBuf byteBuf, IMsg msg) {
		AbstractPacket bPacket = null;
		String packageName = AbstractPacket.class.getPackage().getName();
		String className = packageName + ".Packet0x" + msg.getMsgCode();
		try {
			bPacket = (AbstractPacket)Class.forName(className).newInstance();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		// Without a packet class nothing is written here, so the frame has no length byte or body,
		// only header, slave id, code, CRC and end byte.
		if (bPacket == null) {return ;}
		bPacket.setParamMap(msg.getParams());
		byte[] bytes = bPacket.pack();
		byteBuf.writeBytes(bytes);
	}
}
