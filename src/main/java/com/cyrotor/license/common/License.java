package com.cyrotor.license.common;

import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The License holds what was read from a license file. The class key of the license is encrypted with the
 * private key of the vendor, and is decrypted with the public key of the license. The class key then
 * decrypts the classes of the jar file.
 * 
 *
 */
public class License
{
    private String clientName;
    private String licenseName;
    private Properties properties = new Properties();
    private boolean expires;
    private Date expirationDate;
    private PublicKey publicKey;
    private byte[] classKey;
    private String[] checks;
    private String fileName;
    private String fileInfo;
    /**
     * Keys are the record keys boxed as Integer.
     */
    private HashMap localChecks = new HashMap();
    private Cipher publicCipher;
    private Cipher classCipher;

    /**
     * Prepares the cipher that decrypts with the public key of the license
     * 
     * @throws LicenseException
     *             when the license has no public key
     */
    public void init() throws LicenseException
    {
        // Checked first so that a missing key gives a clear message rather than failing inside the
        // cipher.
        if (publicKey == null) throw new LicenseException("The license has no public key");
        try
        {
            // Needs the provider registered under "BC"; otherwise getInstance throws. The
            // exception is turned into a LicenseException that carries only the message.
            publicCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
            publicCipher.init(Cipher.DECRYPT_MODE, publicKey);
        }
        catch (Exception e)
        {
            throw new LicenseException(e.getMessage());
        }
    }

    /**
     * Decrypts the class key with the public key
     * 
     * @throws LicenseException
     *             when the class key is missing or does not decrypt
     */
    public void decrypt() throws LicenseException
    {
        if (classKey == null) throw new LicenseException("The license has no class key");
        try
        {
            // init must have run first, because publicCipher is set only there. The key comes out
            // of PKCS#1 unpadding. Text that was never RSA-encrypted, such as the test's "not a
            // class key", fails here.
            byte[] key = publicCipher.doFinal(classKey);
            classCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // SecretKeySpec takes any length, but AES accepts only 16, 24 or 32 byte keys. Any
            // other length fails in init and is refused here.
            classCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        }
        catch (Exception e)
        {
            throw new LicenseException("The class key does not decrypt: " + e.getMessage());
        }
    }

    /**
     * Decrypts one class of the jar file with the class key
     * 
     * @param data
     *            the encrypted class
     * @return the class
     */
    public byte[] decrypt(byte[] data) throws LicenseException
    {
        try
        {
            // Works only after decrypt() has set the class cipher. With ECB and PKCS5 padding,
            // data whose length is not a multiple of 16 cannot decrypt.
            return classCipher.doFinal(data);
        }
        catch (Exception e)
        {
            throw new LicenseException("The class does not decrypt: " + e.getMessage());
        }
    }

    public String getClientName()
    {
        return clientName;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    public String getLicenseName()
    {
        return licenseName;
    }

    public void setLicenseName(String licenseName)
    {
        this.licenseName = licenseName;
    }

    public Properties getProperties()
    {
        // This is the live object, and the reader adds PROPERTY records through it.
        return properties;
    }

    public boolean expires()
    {
        return expires;
    }

    public void setExpires(boolean expires)
    {
        this.expires = expires;
    }

    public Date getExpirationDate()
    {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public void setPublicKey(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    public void setClassKey(byte[] classKey)
    {
        this.classKey = classKey;
    }

    public String[] getChecks()
    {
        return checks;
    }

    public void setChecks(String[] checks)
    {
        this.checks = checks;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setFileInfo(String fileInfo)
    {
        this.fileInfo = fileInfo;
    }

    public void setLocalCheck(int key, String value)
    {
        localChecks.put(Integer.valueOf(key), value);
    }
}
