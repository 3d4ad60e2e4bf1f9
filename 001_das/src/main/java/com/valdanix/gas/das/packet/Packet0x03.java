/*
 * Builds the request and decodes the reply for the packet with code "03", which reads one slave
 * channel's gas measurement block. pack turns the "slaveChannelId" value into a start register
 * address plus a register count. unpack parses the reply into named values stored through the
 * parent's put. Raw readings are scaled by the magnification code, and unit codes become text,
 * both through the static lookup tables.
 */
package com.valdanix.gas.das.packet;

import com.google.common.collect.Maps;
import com.valdanix.das.common.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class Packet0x03 extends AbstractPacket {
    public Packet0x03() {
        super("03");
    }

    @Override
    public byte[] pack() {
        // Two big-endian shorts make the request: the address and the count.
        int length = 4;
        ByteBuf buf = Unpooled.buffer(length);
        int channelId = (int) super.get("slaveChannelId");
        // start register address of the channel, then the number of registers to read
        buf.writeShort(CHANNEL_ADDR_MAP.get(channelId));
        // Fourteen two-byte registers are the 28 bytes unpack reads: 4+2+6+2+2+4+4+4.
        buf.writeShort(14);
        byte[] bytes = new byte[length];
        buf.getBytes(0, bytes);
        return bytes;
    }

    @Override
    public void unpack(byte[] bytes) {
        ByteBuf buf = Unpooled.wrappedBuffer(bytes);
        // Fields are read in wire order with unsigned reads, so a 32-bit raw value above
        // Integer.MAX_VALUE stays positive as a long.
        long concentration = buf.readUnsignedInt();
        int alarmStatus = buf.readUnsignedShort();
        byte[] tmpBytes = new byte[6];
        buf.readBytes(tmpBytes);
        // Zero padding is removed from the six-byte name field, so a short name decodes without
        // trailing NULs.
        tmpBytes = ArrayUtils.removeAllOccurences(tmpBytes, (byte) 0x00);
        String gasName = ByteUtil.getAsciiString(tmpBytes);
        // The code must be 0 to 3; any other code gives null, and unboxing it throws.
        int magnification = MAGNIFICATION_MAP.get(buf.readUnsignedShort());
        int unit = buf.readUnsignedShort();
        long lowValue = buf.readUnsignedInt();
        long highValue = buf.readUnsignedInt();
        long voiceValue = buf.readUnsignedInt();

        super.put("concentration", getValue(concentration, magnification));
        super.put("alarmStatus", alarmStatus);
        super.put("gasName", gasName);
        super.put("magnification", magnification);
        super.put("unit", UNIT_MAP.get(unit));
        super.put("lowValue", getValue(lowValue, magnification));
        super.put("highValue", getValue(highValue, magnification));
        super.put("voiceValue", getValue(voiceValue, magnification));
    }

    /**
     * The raw value is divided by the magnification, so raw 1234 with code 0x02 gives 1234 / 100 =
     * 12.34.
     */
    private double getValue(long value, int magnification) {
        return (double) value / magnification;
    }

    private static final Map<Integer, Integer> MAGNIFICATION_MAP = Maps.newHashMap();
    private static final Map<Integer, String> UNIT_MAP = Maps.newHashMap();
    private static final Map<Integer, Integer> CHANNEL_ADDR_MAP = Maps.newHashMap();

    static {
        MAGNIFICATION_MAP.put(0x00, 1);
        MAGNIFICATION_MAP.put(0x01, 10);
        MAGNIFICATION_MAP.put(0x02, 100);
        MAGNIFICATION_MAP.put(0x03, 1000);

        UNIT_MAP.put(0x00, "PPM");
        UNIT_MAP.put(0x01, "%VOL");
        UNIT_MAP.put(0x02, "%LEL");
        UNIT_MAP.put(0x03, "PPHM");
        UNIT_MAP.put(0x04, "Mg/m3");
        UNIT_MAP.put(0x05, "ppb");
        UNIT_MAP.put(0x06, "MgL");

        // Channel ids 1 to 7 map to addresses 0x20 apart; any other id fails in pack.
        CHANNEL_ADDR_MAP.put(0x01, 0x0F05);
        CHANNEL_ADDR_MAP.put(0x02, 0x0F25);
        CHANNEL_ADDR_MAP.put(0x03, 0x0F45);
        CHANNEL_ADDR_MAP.put(0x04, 0x0F65);
        CHANNEL_ADDR_MAP.put(0x05, 0x0F85);
        CHANNEL_ADDR_MAP.put(0x06, 0x0FA5);
        CHANNEL_ADDR_MAP.put(0x07, 0x0FC5);
    }
}
