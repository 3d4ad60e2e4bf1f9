/*
 * Supplies the TCP server with a new Decoder on each call, since ByteToMessageDecoder keeps its
 * own cumulation state per channel.
 */
package com.valdanix.gas.das;

import com.valdanix.das.simple.tcp.AbsSimpleTcpServer;

import io.netty.handler.codec.ByteToMessageDecoder;

import org.springframework.stereotype.Component;

@Component
public class Server extends AbsSimpleTcpServer {

	@Override
	protected ByteToMessageDecoder getFrameDecoder() {
		return new Decoder();
	}

}
