package com.valdanix.gas.das.util;

/**
 * CRC-16/MODBUS: initial value 0xFFFF, reflected polynomial 0xA001.
 */
public class ModbusCRC {

    /**
     * Returns the plain 16-bit value, for example 0x4B37 for "123456789".
     */
    public static int CRC16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // Masking keeps a negative byte in range, so 0xFF enters as 255, not -1.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // An empty array gives 0xFFFF.
        return crc;
    }
}
