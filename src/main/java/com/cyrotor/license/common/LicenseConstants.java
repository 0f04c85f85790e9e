package com.cyrotor.license.common;

/**
 * The keys of the records in a license file. Each record is the int key, the int length and the bytes of the value.
 * 
 *
 */
public interface LicenseConstants
{
    /**
     * A record with key 2 and value "Gold" is 00 00 00 02, then 00 00 00 04, then the 4 bytes: 12
     * bytes in all. Key 10 has no name here.
     */
    public static final int CLIENT_NAME = 1;
    public static final int LICENSE_NAME = 2;
    public static final int PROPERTY = 3;
    public static final int EXPIRES = 4;
    public static final int EXPIRATION_DATE = 5;
    public static final int PUBLIC_KEY = 6;
    public static final int FILE_INFO = 7;
    public static final int FILE_NAME = 8;
    public static final int CLASS_KEY = 9;
    public static final int CHECKS = 11;
    public static final int LOCAL_CHECK_1 = 12;
    public static final int LOCAL_CHECK_2 = 13;
    public static final int LOCAL_CHECK_3 = 14;
}
