/*
 * Packet with code "HB" carries no payload: pack returns an empty array, and unpack ignores its
 * input.
 */
package com.valdanix.gas.das.packet;

import com.valdanix.das.common.ByteUtil;

public class Packet0xHB extends AbstractPacket {
    public Packet0xHB() {
        super("HB");
    }

    @Override
    public byte[] pack() {
        return ByteUtil.EMPTY_BYTE;
    }

    @Override
    public void unpack(byte[] bytes) {

    }
}
