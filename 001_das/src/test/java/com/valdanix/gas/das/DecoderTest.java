/*
 * Feeds bytes into the stream decoder through a Netty EmbeddedChannel with writeInbound and takes
 * each decoded frame back with readInbound. The tests fix how the stream is split: a frame runs
 * from a 0x3A start byte to its 0x3A end byte and may arrive over several reads, a lone 0xFE
 * heartbeat comes out as a one-byte message, bytes before a start byte are dropped, and a 21-byte
 * login comes out whole without any framing.
 */
package com.valdanix.gas.das;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdanix.das.common.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DecoderTest {
	/**
	 * Nine bytes: start 3A, slave 01, function 03, byte count 02, the two data bytes 0102, the two
	 * CRC bytes CAFE, and end 3A.
	 */
	private static final byte[] FRAME = ByteUtil.hexStringToBytes("3A0103020102CAFE3A");

	/**
	 * Copies the next decoded frame out and releases its buffer, which the test owns once
	 * readInbound hands it over; with nothing decoded, frame is null and this throws.
	 */
	private static byte[] read(EmbeddedChannel channel) {
		ByteBuf frame = channel.readInbound();
		byte[] bytes = new byte[frame.readableBytes()];
		frame.readBytes(bytes);
		frame.release();
		return bytes;
	}

	@Test
	void splitsTheStreamIntoFrames() {
		EmbeddedChannel channel = new EmbeddedChannel(new Decoder());
		// a frame over two reads
		channel.writeInbound(Unpooled.wrappedBuffer(FRAME, 0, 4));
		// The first four bytes are held back until the rest of the frame arrives.
		assertNull(channel.readInbound());
		channel.writeInbound(Unpooled.wrappedBuffer(FRAME, 4, FRAME.length - 4));
		assertArrayEquals(FRAME, read(channel));
		// a heartbeat and two frames in one read, with junk before the first frame
		channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {(byte) 0xFE, 0x11, 0x22}, FRAME, FRAME));
		// The heartbeat comes out on its own, and 0x11 0x22, which come before the first start
		// byte, are dropped.
		assertArrayEquals(new byte[] {(byte) 0xFE}, read(channel));
		assertArrayEquals(FRAME, read(channel));
		assertArrayEquals(FRAME, read(channel));
		assertNull(channel.readInbound());
	}

	@Test
	void dropsUnframedData() {
		EmbeddedChannel channel = new EmbeddedChannel(new Decoder());
		channel.writeInbound(Unpooled.wrappedBuffer(new byte[20]));
		assertNull(channel.readInbound());
		// 1024 bytes that hold a start byte but no end byte are dropped as well
		byte[] unframed = new byte[1024];
		unframed[0] = 0x3A;
		channel.writeInbound(Unpooled.wrappedBuffer(unframed));
		assertNull(channel.readInbound());
		channel.writeInbound(Unpooled.wrappedBuffer(FRAME));
		assertArrayEquals(FRAME, read(channel));
		// Nothing from the dropped 1024 bytes comes out later.
		assertEquals(0, channel.inboundMessages().size());
	}

	@Test
	void keepsALoginOverTwoReadsAndA0x3AInsideAFrame() {
		EmbeddedChannel channel = new EmbeddedChannel(new Decoder());
		byte[] login = "test86123456789\0\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII);
		channel.writeInbound(Unpooled.wrappedBuffer(login, 0, 2));
		channel.writeInbound(Unpooled.wrappedBuffer(login, 2, login.length - 2));
		assertArrayEquals(login, read(channel));
		// 0x3A in the data and in the CRC
		byte[] inner = ByteUtil.hexStringToBytes("3A0103023A02CA3A3A");
		// Both decoders must keep the inner frame whole, so a 0x3A inside a frame does not end it.
		for (ByteToMessageDecoder decoder : new ByteToMessageDecoder[] {new Decoder(), new DecoderBak()}) {
			channel = new EmbeddedChannel(decoder);
			channel.writeInbound(Unpooled.wrappedBuffer(inner, FRAME));
			assertArrayEquals(inner, read(channel));
			assertArrayEquals(FRAME, read(channel));
		}
	}
}
