package com.cyrotor.license.checker;

import com.cyrotor.license.common.LicenseException;

/**
 * Checker2 is the interface of the checkers that JarChecker runs after the classes of the jar file are
 * decrypted.
 * 
 */
public interface Checker2
{
    /**
     * The method where the check occurs
     * 
     * @throws LicenseException
     */
    public void check() throws LicenseException;
}
