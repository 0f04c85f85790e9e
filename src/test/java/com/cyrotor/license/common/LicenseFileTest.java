/*
 * Reads license bytes with LicenseFile to check that cutting a license anywhere inside a record
 * throws EOFException, and that a key with no case is refused.
 */
package com.cyrotor.license.common;

import static com.cyrotor.license.checker.JarCheckerTest.license;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The license records: the stream may end only where a key would start, and every key must be known.
 */
public class LicenseFileTest
{
    private License read(byte[] license) throws Exception
    {
        return new LicenseFile().readLicenseFile(new DataInputStream(new ByteArrayInputStream(license)));
    }

    @Test
    public void recordCutShortIsRefused() throws Exception
    {
        byte[] license = license(1, "Acme Corp", 2, "Gold");
        assertEquals("Gold", read(license).getLicenseName());
        // Each record takes 8 bytes of key and length plus its value, so the first record ends at
        // 17; cut there, the stream ends at a key boundary and reads as a one-record license.
        int firstRecord = 8 + "Acme Corp".length();
        for (int length = 1; length < license.length; length++)
        {
            if (length == firstRecord) continue;
            try
            {
                read(Arrays.copyOf(license, length));
                fail("a license cut at " + length + " was read");
            }
            catch (EOFException e)
            {
            }
        }
    }

    @Test(expected = LicenseException.class)
    public void unknownKeyIsRefused() throws Exception
    {
        // Key 10 has no case in updateLicense, so it returns false and the read throws.
        read(license(1, "Acme Corp", 10, "x"));
    }
}
