/*
 * Parses a license from a file or stream into a License, one record at a time. readLicenseFile
 * reads each key and length, turns the value bytes into text with the platform default charset,
 * and passes the pair to updateLicense, which stores the value on the License according to its
 * key. A record whose key has no case, or whose value does not fit its key, refuses the whole
 * license with a LicenseException. Running out of bytes inside a record throws EOFException,
 * either from readBytesFully or from the DataInputStream reads.
 */
package com.cyrotor.license.common;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * The LicenseFile reads a license. A license is a sequence of records, each an int key, an int length and
 * that many bytes of value, until the stream ends.
 * 
 *
 */
public class LicenseFile implements LicenseConstants
{
    public License readLicenseFile(File file) throws FileNotFoundException, IOException, LicenseException
    {
        // The stream is closed in the finally block whether the read succeeds or throws.
        DataInputStream dis = new DataInputStream(new FileInputStream(file));
        try
        {
            return readLicenseFile(dis);
        }
        finally
        {
            dis.close();
        }
    }

    /**
     * Reads the records until the stream ends, a record cut short or a key that is not known refuses the license
     */
    public License readLicenseFile(DataInputStream dis) throws IOException, LicenseException
    {
        License license = new License();
        int first;
        // The first byte of each key is read with read(), so an end of stream between records
        // returns -1 and ends the loop, while an end inside a record throws EOFException.
        while ((first = dis.read()) != -1)
        {
            LicenseValue val = new LicenseValue();
            // Rebuilds the big-endian int key from the byte already read, one more byte and an
            // unsigned short; the bytes 00 00 00 01 give key 1.
            val.key = (first << 24) | (dis.readUnsignedByte() << 16) | dis.readUnsignedShort();
            val.value = new String(readBytesFully(dis, dis.readInt()));
            try
            {
                // A false result, such as a PROPERTY without '=' or a key with no case, refuses
                // the license as an unknown key.
                if (!updateLicense(license, val)) throw new LicenseException("Unknown license key " + val.key);
            }
            catch (GeneralSecurityException e)
            {
                // Key spec and algorithm errors from the PUBLIC_KEY case arrive here and keep only
                // their message.
                throw new LicenseException(e.getMessage());
            }
        }
        return license;
    }

    /**
     * Reads the next record, which must have the given key
     */
    protected byte[] getByteValue(DataInputStream dis, int key) throws IOException, LicenseException
    {
        // Reads the key as a whole int, so here an end of stream at the key throws EOFException
        // instead of ending quietly.
        int readKey = dis.readInt();
        if (readKey != key) throw new LicenseException("Expected license key " + key + " but read " + readKey);
        return readBytesFully(dis, dis.readInt());
    }

    protected boolean updateLicense(License license, LicenseValue val) throws NoSuchAlgorithmException,
            InvalidKeySpecException
    {
        switch (val.key)
        {
        case CLIENT_NAME:
            license.setClientName(val.value);
            break;
        case LICENSE_NAME:
            license.setLicenseName(val.value);
            break;
        case PROPERTY:
            // Splits at the first '=', so "seats=5" sets seats to 5 and "a=b=c" sets a to "b=c".
            int eq = val.value.indexOf('=');
            if (eq < 0) return false;
            license.getProperties().setProperty(val.value.substring(0, eq), val.value.substring(eq + 1));
            break;
        case EXPIRES:
            // Only "true", in any case, gives true; any other text gives false.
            license.setExpires(Boolean.valueOf(val.value).booleanValue());
            break;
        case EXPIRATION_DATE:
            // The value is milliseconds since the epoch; text that is not a long throws
            // NumberFormatException, which is not wrapped.
            license.setExpirationDate(new Date(Long.parseLong(val.value)));
            break;
        case PUBLIC_KEY:
            // The value is Base64 text of an X.509 encoded RSA key; invalid Base64 throws
            // IllegalArgumentException from the decoder.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(val.value.getBytes()));
            license.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(spec));
            break;
        case CLASS_KEY:
            license.setClassKey(Base64.decode(val.value.getBytes()));
            break;
        case CHECKS:
            // The decoded text is a '%' separated list of names; StringTokenizer drops empty
            // tokens, so "a%%b" gives two checks.
            StringTokenizer st = new StringTokenizer(new String(Base64.decode(val.value.getBytes())), "%");
            String[] checks = new String[st.countTokens()];
            for (int i = 0; i < checks.length; i++)
                checks[i] = st.nextToken();
            license.setChecks(checks);
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Reads exactly size bytes
     * 
     * @throws EOFException
     *             when the stream ends first
     */
    public static byte[] readBytesFully(InputStream is, int size) throws IOException
    {
        // A size of zero returns an empty array without reading, and a negative size fails when
        // the array is made.
        byte[] data = new byte[size];
        int read = 0;
        while (read < size)
        {
            // read may return fewer bytes than asked for, so the loop keeps filling from the
            // offset reached so far.
            int n = is.read(data, read, size - read);
            if (n < 0) throw new EOFException("Expected " + size + " bytes but read " + read);
            read += n;
        }
        return data;
    }
}
