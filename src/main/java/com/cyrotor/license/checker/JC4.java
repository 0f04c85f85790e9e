/*
 * Sets up which jar entries to decrypt, the license's checks plus one fixed entry, and decrypts
 * them from JarChecker.jarFile. It then gives the resulting map to the shared class loader, so
 * later loads define the decrypted classes.
 */
package com.cyrotor.license.checker;

import com.cyrotor.license.common.License;
import com.cyrotor.license.common.LicenseException;
import com.cyrotor.license.util.Log;

import java.util.HashMap;

public final class JC4 implements Checker
{
    public void check() throws LicenseException
    {
        try
        {
            License license = JarChecker.license;
            PublicJarFileUtil util = new PublicJarFileUtil();
            String[] checks = license.getChecks();
            if (checks != null)
            {
                for (int i=0; i<checks.length; i++)
                    util.addCheck(checks[i]);
            }
            util.addCheck("com/cyrotor/license/util/ArrayUtil.class");
            // The map keys are entry paths such as "com/x/Y.class", which is the form
            // LicenseClassLoader builds from a class name.
            HashMap map = util.decryptJarFile(JarChecker.jarFile, license);
            JarChecker.lcl.setClassMap(map);
        }
        catch (Exception e)
        {
            Log.instance().log(e);
            throw new LicenseException(e.getMessage());
        }

    }
}
