/*
 * Tests PasswordDigest: the unsalted digest of "test" must equal a fixed value, and the salted one
 * must be 40 lowercase hex digits yet differ from it.
 */
package com.galnelor.air.video.common.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordDigestTest {

    @Test
    public void digestsAreHexAndTheSaltedOneDiffers() {
        String plain = PasswordDigest.getSHA1noSalt("test");
        assertEquals("a94a8fe5ccb19ba61c4c0873d391e987982fbbd3", plain);
        String salted = PasswordDigest.getSHA1("test");
        // 40 hex digits are 20 bytes, the SHA-1 length, written in lowercase.
        assertTrue(salted.matches("[0-9a-f]{40}"));
        assertNotEquals(plain, salted);
    }
}
