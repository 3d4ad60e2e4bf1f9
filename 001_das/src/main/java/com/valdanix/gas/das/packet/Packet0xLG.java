/*
 * Packet with code "LG" sends an empty body and decodes an eleven-byte ASCII device code from the
 * reply, stored as "deviceCode".
 */
package com.valdanix.gas.das.packet;

import com.valdanix.das.common.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class Packet0xLG extends AbstractPacket {
    public Packet0xLG() {
        super("LG");
    }

    @Override
    public byte[] pack() {
        return ByteUtil.EMPTY_BYTE;
    }

    @Override
    public void unpack(byte[] bytes) {
        ByteBuf buf = Unpooled.wrappedBuffer(bytes);
        // Four leading bytes are skipped, so input shorter than 15 bytes makes readBytes throw.
        buf.skipBytes(4);
        byte[] tmpBytes = new byte[11];
        buf.readBytes(tmpBytes);
        String deviceCode = ByteUtil.getAsciiString(tmpBytes);
        super.put("deviceCode", deviceCode);
    }
}
