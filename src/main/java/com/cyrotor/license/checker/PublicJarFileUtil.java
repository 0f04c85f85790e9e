/*
 * Decrypts the class entries of a jar with a license and returns them keyed by entry path, for
 * LicenseClassLoader. The entries to decrypt are registered with addCheck and tested with
 * needsEncrypted, both inherited from JarFileUtil.
 */
package com.cyrotor.license.checker;

import com.cyrotor.license.common.ClassData;
import com.cyrotor.license.common.JarFileUtil;
import com.cyrotor.license.common.License;
import com.cyrotor.license.common.LicenseException;
import com.cyrotor.license.common.LicenseFile;
import com.cyrotor.license.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

public class PublicJarFileUtil extends JarFileUtil
{
    private void addChecks(License license)
    {
        String[] checks = license.getChecks();
        // A license without checks adds nothing.
        if (checks == null) return;
        for (int i=0; i<checks.length; i++)
            addCheck(checks[i]);
    }

    public HashMap decryptJarFile(File file, License license) throws IOException, LicenseException
    {
        FileInputStream fis = new FileInputStream(file);
        // This is for all the entries
        JarInputStream jis = new JarInputStream(fis);
        JarFile jar = new JarFile(file);
        JarEntry entry = null;
        addChecks(license);

        HashMap entryMap = new HashMap();

        while ((entry = jis.getNextJarEntry()) != null)
        {
            // The entry data is read through the JarFile instead
            jis.closeEntry();
            InputStream is = jar.getInputStream(entry);
            // The entry size becomes the byte count for readBytesFully.
            int size = (int) entry.getSize();
            byte[] data = LicenseFile.readBytesFully(is, size);
            String entryName = entry.getName();
            Log.instance().logInfo(
                    "PublicJarFileUtil: loading file " + entryName);
            // Only .class entries that match a registered check are decrypted. All other entries
            // stay out of the map, so LicenseClassLoader passes those names to its parent loader.
            if (entryName.endsWith(".class") && needsEncrypted(entryName))
            {
                Log.instance().logInfo(
                        "PublicJarFileUtil: class will be decrypted " + entryName);
                byte[] decrypted = license.decrypt(data);
                // LOAD ClassData
                ClassData classData = new ClassData(decrypted);
                // A duplicate entry name would replace the earlier ClassData.
                entryMap.put(entryName, classData);
            }
            else
            {
                Log.instance().logInfo(
                        "PublicJarFileUtil: class is not encrypted " + entryName);
            }

        }
        jis.close();
        return entryMap;
    }
}
