/*
 * Initializes and decrypts the license that JC1 stored in JarChecker.license, so JC1 must run
 * first. Any exception is printed, logged and rethrown as a LicenseException.
 */
package com.cyrotor.license.checker;

import com.cyrotor.license.common.License;
import com.cyrotor.license.common.LicenseException;
import com.cyrotor.license.util.Log;

public final class JC2 implements Checker
{
    public void check() throws LicenseException
    {
        try
        {
            License license = JarChecker.license;
            license.init();
            license.decrypt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.instance().log(e);
            throw new LicenseException(e.getMessage());
        }

    }
}
