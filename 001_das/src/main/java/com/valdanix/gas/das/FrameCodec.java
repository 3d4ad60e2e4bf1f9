/*
 * Decodes one frame that has already been split off the stream, and builds outgoing frames. decode
 * picks a parser by frame length: 1 byte is a heartbeat, 21 bytes is a login, and anything else is
 * a 0x3A packet with a CRC. The resulting MsgWrap goes to the subclass's onDecodeMsg. encode
 * writes the header, slave id and code, lets onEncodeMsg add the length and body, then appends the
 * CRC and end byte.
 */
package com.valdanix.gas.das;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.das.msg.IMsg;
import com.valdanix.gas.das.util.ModbusCRC;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 帧编解码器
 */
public abstract class FrameCodec {
	private static final Logger LOGGER = LoggerFactory.getLogger(FrameCodec.class);

	static final int MIN_FRAME_LENGTH = 6; // 最小合法帧长度
	private static final byte HEADER = (byte) 0x3A;
	private static final byte END = (byte) 0x3A;
	// 数据是基于大端字节序的
	private static final ByteOrder ORDER = ByteOrder.BIG_ENDIAN;

	protected List<IMsg> decode(ChannelHandlerContext ctx, ByteBuffer buf) {
		// The ByteBuf that matchedFrame wraps around this buffer takes its byte order from it, so
		// the CRC short is read high byte first.
		buf.order(ORDER);
		MsgWrap wrap = matchedFrame(buf);
		// Null means the frame was too short, was truncated or failed its CRC, and the subclass is
		// then not called.
		if (wrap == null) {return null;}
		return onDecodeMsg(ctx, wrap);
	}

	private MsgWrap matchedFrame(ByteBuffer byteBuffer) {
		MsgWrap wrap = null;
		ByteBuf buf = Unpooled.wrappedBuffer(byteBuffer);
		int readableBytes = buf.readableBytes();
		if (1 == readableBytes) { // HB
			wrap = matchHeartBeat(buf);
		}else if (21 == readableBytes) { // LG
			wrap = matchedFrameOfLogin(buf);
		}else {
			wrap = matchedFrameBy0x3A(buf);
		}
		return wrap;
	}

	private MsgWrap matchHeartBeat(ByteBuf buf) {
		// Heartbeat and login wraps carry the whole frame as data, set dataLen to the frame length
		// and leave addr null.
		MsgWrap wrap = new MsgWrap();
		wrap.setFunCode("HB");
		byte[] data = new byte[buf.readableBytes()];
		buf.readBytes(data, 0, data.length);
		wrap.setDataLen((short) data.length);
		wrap.setData(data);
		return wrap;

	}

	private MsgWrap matchedFrameOfLogin(ByteBuf buf) {
		MsgWrap wrap = new MsgWrap();
		wrap.setFunCode("LG");
		byte[] data = new byte[buf.readableBytes()];
		buf.readBytes(data, 0, data.length);
		wrap.setDataLen((short) data.length);
		wrap.setData(data);
		return wrap;
	}

	private MsgWrap matchedFrameBy0x3A(ByteBuf buf) {
		byte[] bytes = new byte[buf.readableBytes()];
		buf.getBytes(0, bytes);

		// 长度校验
		if (buf.capacity() < MIN_FRAME_LENGTH) {return null;}

		// 跳过起始头
		MsgWrap wrap = new MsgWrap();
		buf.skipBytes(1);

		// slave id	
		wrap.setAddr(buf.readUnsignedByte());

		// fun code
		String funCode = ByteUtil.bytesToHexString(new byte[] {buf.readByte()});
		// The function code is kept as the hex text of its byte; MsgResolver matches it against
		// strings such as "03" and builds a packet class name from it.
		wrap.setFunCode(funCode);

		// data Len
		wrap.setDataLen(buf.readUnsignedByte());
		// The data length comes from a single unsigned byte, so the data is 0 to 255 bytes long.
		// A frame shorter than its data and CRC is dropped.
		if (buf.readableBytes() < wrap.getDataLen() + 2) {return null;}
		byte[] data = new byte[wrap.getDataLen()];
		buf.readBytes(data, 0, data.length);
		wrap.setData(data);

		// CRC校验
		int crc =  buf.readUnsignedShort();
		// CRC计算，不含起始头、CRC和结束符
		byte[] crcBytes = new byte[bytes.length - 4];
		// Example: a frame with 2 data bytes is 9 bytes long, so the 5 bytes from index 1 are
		// checked, namely slave id, code, length and both data bytes.
		buf.getBytes(1, crcBytes);
		int calcCrc = ModbusCRC.CRC16(crcBytes);
		if (crc != calcCrc) {
			LOGGER.error("crc not matched, drop frame:{}", ByteUtil.bytesToHexString(bytes));
			return  null;
		}
		return wrap;
	}

	protected abstract List<IMsg> onDecodeMsg(ChannelHandlerContext ctx, MsgWrap wrap);
	/** 编码，PS：具体应用类可以直接重写本方法来覆盖父类默认的编码实现 */
	protected ByteBuffer encode(IMsg msg) {
		// 6 is only the starting capacity, and the buffer grows as fields are written; the slaveId
		// parameter must hold an Integer or the cast below throws.
		ByteBuf byteBuf = Unpooled.buffer(MIN_FRAME_LENGTH);
		// block header
		byteBuf.writeByte(HEADER);
		// slave id
		byteBuf.writeByte((int) msg.get("slaveId"));
		// code
		String msgCode = msg.getMsgCode();
		byte[] funCode = ByteUtil.hexStringToBytes(msgCode);
		byteBuf.writeBytes(funCode);
		// datalen + body
		onEncodeMsg(byteBuf, msg);
		// crc excludes HEARDER
		byte[]  calcCrcBytes = new byte[byteBuf.writerIndex() - 1];
		// The CRC covers every byte after the header, including whatever onEncodeMsg wrote, and is
		// appended high byte first.
		byteBuf.getBytes(1, calcCrcBytes);
		int calcCrc = ModbusCRC.CRC16(calcCrcBytes);
		byteBuf.writeShort(calcCrc);
		// block ender
		byteBuf.writeByte(END);
		// to buffer
		byte[] frameBytes = new byte[byteBuf.readableBytes()];
		byteBuf.readBytes(frameBytes);
		// put leaves the position at the end and no flip follows, so the buffer is returned with
		// its position equal to its limit.
		ByteBuffer byteBuffer = ByteBuffer.allocate(frameBytes.length);
		byteBuffer.put(frameBytes);
		return byteBuffer;
	}

	protected abstract void onEncodeMsg(ByteBuf byteBuf, IMsg msg);

	protected class MsgWrap{
		private Short addr;
		private String funCode;
		private Short dataLen;
		private byte [] data;

		public Short getAddr() {
			return addr;
		}
		public void setAddr(Short addr) {
			this.addr = addr;
		}
		public String getFunCode() {
			return funCode;
		}
		public void setFunCode(String funCode) {
			this.funCode = funCode;
		}
		public Short getDataLen() {
			return dataLen;
		}
		public void setDataLen(Short dataLen) {
			this.dataLen = dataLen;
		}
		public byte[] getData() {
			return data;
		}
		public void setData(byte[] data) {
			this.data = data;
		}
	}
}
