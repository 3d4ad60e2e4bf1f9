package com.valdanix.das.common;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform's byte helpers: only the members the programs call.
 */
public final class ByteUtil {
    public static final byte[] EMPTY_BYTE = new byte[0];

    private ByteUtil() {
    }

    /** Upper-case hex with no separators: {0x03} gives "03". */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The inverse of bytesToHexString. */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String getAsciiString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** Four bytes, low byte first. */
    public static byte[] getBytes(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
