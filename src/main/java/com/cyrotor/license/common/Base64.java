package com.cyrotor.license.common;

/**
 * Decodes the Base64 values of a license file.
 * 
 *
 */
public class Base64
{
    /**
     * The basic decoder takes only the Base64 alphabet and padding. A line break or other
     * character throws IllegalArgumentException.
     */
    public static byte[] decode(byte[] data)
    {
        return java.util.Base64.getDecoder().decode(data);
    }
}
