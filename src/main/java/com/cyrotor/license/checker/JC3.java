package com.cyrotor.license.checker;

import com.cyrotor.license.common.License;
import com.cyrotor.license.common.LicenseException;

import java.util.Date;

/**
 * JC3 refuses a license that expires and whose expiration date has passed.
 * 
 *
 */
public final class JC3 implements Checker2
{
    /**
     * A license that does not expire passes without its date being read. A date equal to the
     * current time is not before it, so it still passes.
     */
    public void check() throws LicenseException
    {
        License license = JarChecker.license;
        if (license.expires() && license.getExpirationDate().before(new Date()))
        {
            throw new LicenseException("The license expired on " + license.getExpirationDate());
        }
    }
}
