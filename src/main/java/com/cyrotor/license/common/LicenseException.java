package com.cyrotor.license.common;

/**
 * LicenseException is thrown when a license can not be read or is refused by a checker.
 * 
 *
 */
public class LicenseException extends Exception
{
    /**
     * Checked, so every caller of a checker or of the reader must handle refusal.
     */
    public LicenseException(String message)
    {
        super(message);
    }
}
