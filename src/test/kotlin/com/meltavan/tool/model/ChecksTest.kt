package com.meltavan.tool.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChecksTest {

    @Test
    fun idNumbersNeedTheirCheckDigitAndARealDate() {
        assertTrue("330106199001154329".isIDCode())
        assertTrue("11010119880707234x".replace("x", "1").isIDCode())
        assertTrue("11010519491231002X".isIDCode())
        assertTrue("11010519491231002x".isIDCode())
        assertFalse("330106199001154321".isIDCode()) // wrong check digit
        assertFalse("330106199013154329".isIDCode()) // month 13
        assertFalse("33010619900115432".isIDCode()) // 17 digits
        assertFalse("33010619900115432A".isIDCode())
    }

    @Test
    fun mobileNumbersAreElevenDigitsFrom13To19() {
        assertTrue(isMobileNumber("13912345678"))
        assertTrue("19912345678".isMobileNumber())
        assertFalse(isMobileNumber("12912345678"))
        assertFalse(isMobileNumber("1391234567"))
        assertFalse(isMobileNumber("139123456789"))
        assertFalse(isMobileNumber("1391234567a"))
    }
}
