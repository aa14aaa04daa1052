package com.samsung.ucs.ucsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UcmExceptionTest {

    @Test
    public void carriesItsCodeInToStringAndGetMessage() {
        UcmException e = new UcmException("no session", 26);
        assertEquals(26, e.getErrorCode());
        assertEquals("no session 0x1a", e.getMessage());
        assertTrue(e.toString().contains("no session 0x1a"));
        assertTrue(new UcmException(33555713).toString().endsWith(" 0x2000501"));
    }
}
