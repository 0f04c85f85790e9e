package com.cyrotor.license.common;

/**
 * The decrypted bytes of one class of an encrypted jar, kept in the class map of the LicenseClassLoader.
 * 
 *
 */
public class ClassData
{
    private byte[] data;

    public ClassData(byte[] data)
    {
        // The array is kept as given, and getData returns that same array.
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }
}
