/*
 * Checks CRC16 against 0x4B37, the standard CRC-16/MODBUS check value of the ASCII digits
 * 123456789.
 */
package com.valdanix.gas.das.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ModbusCRCTest {

    @Test
    void knownVector() {
        assertEquals(0x4B37, ModbusCRC.CRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
