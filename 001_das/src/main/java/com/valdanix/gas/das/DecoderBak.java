package com.valdanix.gas.das;

import com.valdanix.das.common.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame splitter that only looks for the 0x3A start byte and the end byte after the data length,
 * with no heartbeat or login handling.
 */
public class DecoderBak extends ByteToMessageDecoder {
	private static final Logger LOGGER = LoggerFactory.getLogger(DecoderBak.class);
	static final int MIN_FRAME_LENGTH = 6; // 最小合法帧长度

	private static final byte START = (byte) 0x3A;

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
			throws Exception {
		// Waits until at least six bytes can be read before searching for a frame.
		if(in.readableBytes() < MIN_FRAME_LENGTH){
			return;
		}
		in.markReaderIndex();
		// 找到起始头和结束符，截取完整帧
		int startIndex = in.indexOf(in.readerIndex(), in.writerIndex(), START);
		if (startIndex < 0) {
			byte[] dropBytes = new byte[in.writerIndex() - in.readerIndex()];
			in.readBytes(dropBytes);
			LOGGER.error("drop data: " + ByteUtil.bytesToHexString(dropBytes));
			return;
		}
		if(in.writerIndex() <= startIndex + 3){
			return;
		}
		// The end byte follows the data length byte, the data and the 2-byte CRC, so a 0x3A inside
		// them ends no frame.
		int endIndex = startIndex + 6 + in.getUnsignedByte(startIndex + 3);
		if(endIndex >= in.writerIndex()){
			return;
		}
		// 丢弃起始头之前的无效数据
		in.skipBytes(startIndex - in.readerIndex());
		// The copied frame includes both delimiter bytes.
		byte[] messageBytes = new byte[(endIndex + 1) - startIndex];
		in.readBytes(messageBytes);
		ByteBuf frame = Unpooled.wrappedBuffer(messageBytes);
		out.add(frame);
	}
}
