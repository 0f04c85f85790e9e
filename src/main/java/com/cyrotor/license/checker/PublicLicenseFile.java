/*
 * Reads license files and maps their file-name, file-info and local-check values onto a License,
 * passing all other keys to LicenseFile. Files read by path are initialized with init before they
 * are returned. The constructor registers the Bouncy Castle security provider.
 */
package com.cyrotor.license.checker;

import com.cyrotor.license.common.Base64;
import com.cyrotor.license.common.License;
import com.cyrotor.license.common.LicenseConstants;
import com.cyrotor.license.common.LicenseException;
import com.cyrotor.license.common.LicenseFile;
import com.cyrotor.license.common.LicenseValue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The PublicLicenseFile extends the LicenseFile. This class reads the LicenseFile and 
 * updates information in the License class such as the file name, the file info
 * and local checks. 
 * 
 *
 */
public class PublicLicenseFile extends LicenseFile implements LicenseConstants
{

    public PublicLicenseFile()
    {
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so building many instances adds it only once.
        Security.addProvider(new BouncyCastleProvider());
    }

    public License readLicenseFile() throws FileNotFoundException, IOException, LicenseException
    {
        // The default name is a relative path, so it is looked up in the process's working
        // directory.
        return readLicenseFile(".lic_tmp");
    }

    public License readLicenseFile(String fileName) throws FileNotFoundException, IOException, LicenseException
    {
        File file = new File(fileName);
        return readLicenseFile(file);
    }

    public License readLicenseFile(File file) throws FileNotFoundException, IOException, LicenseException
    {
        License license = super.readLicenseFile(file);
        // init runs right after parsing, so callers of the File-based methods get a license that
        // is ready to use.
        license.init();
        return license;
    }

    /**
     * Reads the CHECKS value, Base64-decodes it and splits it on '%'. For example, the text
     * "a/B.class%c/D.class" gives two entries. StringTokenizer skips empty tokens, so "a%%b" also
     * gives two.
     */
    private String[] readChecks(DataInputStream dis) throws IOException, LicenseException
    {
        byte[] checkData = getByteValue(dis, CHECKS);
        // The decoded bytes are turned into a String with the platform's default charset.
        String s = new String(Base64.decode(checkData));
        List checks = new LinkedList();
        if (s != null)
        {
            StringTokenizer st = new StringTokenizer(s, "%");
            while (st.hasMoreTokens())
            {
                String tok = st.nextToken();
                checks.add(tok);
            }
        }
        String[] checkArray = new String[checks.size()];
        return (String[]) checks.toArray(checkArray);
    }

    /**
     * Returns true for the keys handled here. For any other key it returns the superclass's
     * result.
     */
    protected boolean updateLicense(License license, LicenseValue val) throws NoSuchAlgorithmException,
            InvalidKeySpecException
    {
        if (val.key == FILE_NAME)
        {
            license.setFileName(val.value);
        }
        else if (val.key == FILE_INFO)
        {
            license.setFileInfo(val.value);
        }
        else if (val.key == LOCAL_CHECK_1 || val.key == LOCAL_CHECK_3 || val.key == LOCAL_CHECK_2)
        {
            // The key is passed on with the value, so the license knows which of the three local
            // checks it holds.
            license.setLocalCheck(val.key, val.value);
        }
        else
        {
            return super.updateLicense(license, val);
        }
        return true;
    }
}
