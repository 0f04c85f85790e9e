package com.cyrotor.license.common;

/**
 * One record of a license file: its key and its value as text.
 * 
 *
 */
public class LicenseValue
{
    public int key;
    /**
     * Decoded from the record bytes with the platform default charset.
     */
    public String value;
}
