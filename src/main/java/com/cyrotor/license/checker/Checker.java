package com.cyrotor.license.checker;

import com.cyrotor.license.common.LicenseException;

/**
 * Checker is the interface that has Check methods. Verification for the
 * jarfile is done in several different classes which implement this method. 
 * 
 */
public interface Checker
{
    /**
     * The method where the check occurs
     * 
     * @throws LicenseException
     */
    public void check() throws LicenseException;
}
