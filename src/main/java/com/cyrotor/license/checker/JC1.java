/*
 * Loads the license into JarChecker.license, trying three sources in turn: the entry
 * "com/cyrotor/license/util/ArrayUtil.class" in the jar named by JarChecker.jarFileName, the same
 * entry in the jar stream JarChecker.isJar, and then /license.dat on the classpath. Whichever
 * stream is found is parsed by PublicLicenseFile, and JC2 and JC4 later read the result from that
 * shared static field.
 */
package com.cyrotor.license.checker;

import com.cyrotor.license.common.LicenseException;
import com.cyrotor.license.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

/**
 * JC1 is the checker that handles loading of the license information. It looks for it in several
 * places. First it looks in the jar file named by JarChecker. Next it looks in the jar inside a war file.
 * Finally it looks for license.dat on the classpath.
 * 
 *
 */
public final class JC1 implements Checker
{
    /**
     * The main check method where the License information is loaded
     */
    public void check() throws LicenseException
    {
        try
        {
            String jarFileName = JarChecker.jarFileName;
            String entryName = "com/cyrotor/license/util/ArrayUtil.class";
            JarFile jar = null;
            JarInputStream jfis = null;
            InputStream is = null;
            if (jarFileName != null)
            {
                Log.instance().logInfo(
                        "Looking for jar at " + jarFileName);
                // JarChecker.jarFile is stored here for JC4, which decrypts this same file; it is
                // only set when a jar file name was given.
                JarChecker.jarFile = new File(jarFileName);
                jar = new JarFile(JarChecker.jarFile);
                JarEntry entry = jar.getJarEntry(entryName);
                if (entry != null)
                {
                    is = jar.getInputStream(entry);
                }
                else
                {
                    Log.instance().logInfo("License is not inside the jar file");
                }
            }
            else if (JarChecker.isJar != null)
            {
                Log.instance().logInfo("Looking for license inside the jar inside the war");
                InputStream isJar = JarChecker.isJar;
                jfis = new JarInputStream(isJar);

                JarEntry entry = null;
                // The stream is scanned entry by entry, and closeEntry skips the data of each
                // entry that does not match.
                while ((entry = jfis.getNextJarEntry()) != null)
                {
                    if (entry.getName().equals(entryName))
                    {
                        Log.instance().logInfo("Found license inside the jar inside the war file");
                        is = jfis;
                        // Breaking out leaves jfis at the start of the matching entry's data, so
                        // reading from jfis reads only that entry.
                        break;
                    }
                    jfis.closeEntry();
                }
                if (is == null) Log.instance().logInfo("License was not inside the jar (in the war file");

            }
            // Also reached when the named jar lacks the entry, so the classpath is always the last
            // place tried.
            if (is == null)
            {
                Log.instance().logInfo("Looking for license.dat on the classpath");
                is = this.getClass().getResourceAsStream("/license.dat");
                if (is == null) throw new LicenseException(
                        "License file (license.dat) could not be found. "
                                + "Please make sure the directory where license.dat is located is on the Java CLASSPATH");
            }
            if (is == null) throw new LicenseException("License could not be found anywhere");
            DataInputStream dis = new DataInputStream(is);
            PublicLicenseFile licenseFile = new PublicLicenseFile();
            JarChecker.license = licenseFile.readLicenseFile(dis);
            // jfis is closed only after parsing, because the license data was read through it.
            if (jfis != null) jfis.close();
        }
        catch (Exception e)
        {
            // Every failure, including the LicenseException thrown above, is logged and rethrown
            // as a new LicenseException with the same message.
            Log.instance().log(e);
            throw new LicenseException(e.getMessage());
        }
    }
}
