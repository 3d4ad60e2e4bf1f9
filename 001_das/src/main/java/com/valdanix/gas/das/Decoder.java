package com.valdanix.gas.das;

import com.valdanix.das.common.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits the inbound stream into frames: a one-byte heartbeat, a 21-byte login packet, or a run of
 * bytes that begins with 0x3A and ends with the 0x3A that its data length byte points to.
 */
public class Decoder extends ByteToMessageDecoder {
	private static final Logger LOGGER = LoggerFactory.getLogger(Decoder.class);

	private static final byte[] LOGIN_HEADER = new byte[] {0x74, 0x65, 0x73, 0x74};
	private static final byte[] HEART_BEAT = new byte[] {(byte) 0xFE};
	private static final int MIN_FRAME_LENGTH = 6; // 最小合法帧长度
	private static final int  MAX_FRAME_LENGTH = 1024;

	private static final byte START = (byte) 0x3A;



	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
			throws Exception {

		// 防止收到错误的报文导致内存暴涨，数据超长时将当前通道的所有数据都丢弃
		int readableBytes = in.readableBytes();
		// Anything readable at 1024 bytes or more is read out and logged, so an unframed stream
		// cannot grow the cumulation buffer without limit.
		if (readableBytes >= MAX_FRAME_LENGTH) {
			byte[] buf = new byte[in.writerIndex() - in.readerIndex()];
			in.readBytes(buf);
			LOGGER.error("exceed max length[{}], drop data[{}]", MAX_FRAME_LENGTH, ByteUtil.bytesToHexString(buf));
			return;
		}

		// 判断是否是心跳包，先只查看不读取，防止连包
		in.markReaderIndex();
		byte[] tmpBytes = null;
		if (readableBytes >= 1) {
			tmpBytes = new byte[HEART_BEAT.length];
			// The byte is only peeked, so a non-heartbeat first byte stays in place for the checks
			// below.
			in.getBytes(in.readerIndex(), tmpBytes);
			if (Arrays.equals(HEART_BEAT, tmpBytes)) {
				tmpBytes = new byte[HEART_BEAT.length];
				in.readBytes(tmpBytes);
				out.add(Unpooled.wrappedBuffer(tmpBytes));
				LOGGER.info("DTU Heart Beat");
				return;
			}
		}

		// 判断是否是登录包
		if (readableBytes >= 1) {
			tmpBytes = new byte[Math.min(readableBytes, LOGIN_HEADER.length)];
			in.getBytes(in.readerIndex(), tmpBytes);
			if (Arrays.equals(Arrays.copyOf(LOGIN_HEADER, tmpBytes.length), tmpBytes)) {
				// A login split over reads waits for the rest of its 21 bytes.
				if (readableBytes < 21) {
					return;
				}
				tmpBytes = new byte[21];
				in.readBytes(tmpBytes);
				out.add(Unpooled.wrappedBuffer(tmpBytes));
				LOGGER.info("DTU Login");
				return;
			}
		}

		// 找到起始头和结束符，截取完整帧
		int startIndex = in.indexOf(in.readerIndex(), in.writerIndex(), START);
		// With no start byte, every readable byte is discarded.
		if (startIndex < 0) {
			byte[] dropBytes = new byte[in.writerIndex() - in.readerIndex()];
			in.readBytes(dropBytes);
			LOGGER.error("drop data: " + ByteUtil.bytesToHexString(dropBytes));
			return;
		}
		// The data length byte follows the start byte, slave id and function code, so the code
		// waits until it has arrived.
		if(in.writerIndex() <= startIndex + 3){
			return;
		}
		// The end byte follows the data and the 2-byte CRC, so a 0x3A inside them ends no frame.
		int endIndex = startIndex + 6 + in.getUnsignedByte(startIndex + 3);
		if(endIndex >= in.writerIndex()){
			return;
		}
		// 丢弃起始头之前的无效数据
		in.skipBytes(startIndex - in.readerIndex());
		// The frame includes both 0x3A bytes. For example, a start at 10 and an end at 17 gives 8
		// bytes.
		byte[] messageBytes = new byte[(endIndex + 1) - startIndex];
		in.readBytes(messageBytes);
		ByteBuf frame = Unpooled.wrappedBuffer(messageBytes);
		out.add(frame);
	}
}
