package com.samsung.ucs.ucsservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BerTLVParserTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void parsesOneObjectAndTheOneThatFollows() {
        byte[] data = bytes(0x8A, 0x01, 0x83, 0xC3, 0x02, 0x41, 0x42, 0x90, 0x00);
        BerTLVObject first = BerTLVParser.parse(data, 0, data.length - 2);
        assertEquals(0x8A, first.getTag());
        assertArrayEquals(bytes(0x83), first.getValue());
        BerTLVObject second = BerTLVParser.parse(data, 3, data.length - 2);
        assertEquals(0xC3, second.getTag());
        assertEquals(2, second.getValueLen());
        assertArrayEquals(bytes(0x41, 0x42), second.getValue());
    }

    @Test
    public void refusesWhatItDoesNotParse() {
        assertNull("constructed tag", BerTLVParser.parse(bytes(0xE2, 0x01, 0x00), 0, 3));
        assertNull("multi-byte tag", BerTLVParser.parse(bytes(0x9F, 0x01, 0x01, 0x00), 0, 4));
        assertNull("long-form length", BerTLVParser.parse(bytes(0xC3, 0x81, 0x01, 0x00), 0, 4));
        assertNull("value cut short", BerTLVParser.parse(bytes(0xC3, 0x03, 0x41, 0x42, 0x90, 0x00), 0, 4));
        assertNull("out of range", BerTLVParser.parse(bytes(0xC3, 0x00), 2, 2));
    }
}
