/*
 * Exercises JarChecker through main, its constructor, check and loadClass, and runs JC3 and JC4
 * directly against the static fields of JarChecker. Licenses are built as raw records in the same
 * key, length and value form that LicenseFile reads, then placed in jars written to a temporary
 * folder. Because that state is static, reset clears it before every test. Tests that need a
 * license, loader or jar set those static fields themselves.
 */
package com.cyrotor.license.checker;

import static org.junit.Assert.*;

import com.cyrotor.license.common.ClassData;
import com.cyrotor.license.common.License;
import com.cyrotor.license.common.LicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line job and the checkers it runs. No license here is one that the checker accepts.
 */
public class JarCheckerTest
{
    /**
     * The entry name under which jar stores the license bytes.
     */
    static final String LICENSE_ENTRY = "com/cyrotor/license/util/ArrayUtil.class";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The main class of the protected program */
    public static class Main implements LicenseInvalidListener
    {
        /**
         * Static so the test can read it, whichever instance of Main receives the notice.
         */
        static boolean invalid;

        public void licenseInvalid()
        {
            invalid = true;
        }
    }

    @Before
    public void reset()
    {
        JarChecker.jarFileName = null;
        // isJar and the flag of Main are cleared too, so no test sees state left by the one
        // before.
        JarChecker.isJar = null;
        JarChecker.license = null;
        Main.invalid = false;
    }

    /** A license of the records given as key, value, key, value... */
    public static byte[] license(Object... records) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        // Arguments alternate an Integer key and a String value; license(1, "Acme Corp") gives 4 +
        // 4 + 9 = 17 bytes.
        for (int i = 0; i < records.length; i += 2)
        {
            byte[] value = ((String) records[i + 1]).getBytes();
            dos.writeInt((Integer) records[i]);
            dos.writeInt(value.length);
            dos.write(value);
        }
        return out.toByteArray();
    }

    /** A jar holding the license entry, unless license is null, and the entries named */
    public static byte[] jar(byte[] license, String... entries) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JarOutputStream jos = new JarOutputStream(out);
        if (license != null)
        {
            // Passing null leaves the license entry out, while an empty array still adds the entry
            // with no bytes.
            jos.putNextEntry(new JarEntry(LICENSE_ENTRY));
            jos.write(license);
        }
        for (String entry : entries)
        {
            jos.putNextEntry(new JarEntry(entry));
            // Every other entry gets the same three bytes, which are not a class.
            jos.write(new byte[] { 1, 2, 3 });
        }
        jos.close();
        return out.toByteArray();
    }

    public static File write(File file, byte[] data) throws IOException
    {
        // Makes parent folders, such as WEB-INF/lib, that the servlet tests write into.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    static License read(byte[] license) throws Exception
    {
        return new PublicLicenseFile().readLicenseFile(new DataInputStream(new ByteArrayInputStream(license)));
    }

    /** The public key of the first RSA certificate that the JDK ships */
    static PublicKey publicKey() throws Exception
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // A null password loads the default trust store without checking its integrity; the loop
        // has no end condition, so it stops at the first RSA key and throws NoSuchElementException
        // if there is none.
        ks.load(new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts"), null);
        for (Enumeration aliases = ks.aliases();;)
        {
            PublicKey key = ks.getCertificate((String) aliases.nextElement()).getPublicKey();
            if (key.getAlgorithm().equals("RSA")) return key;
        }
    }

    @Test
    public void commandLineWithoutLicenseNotifiesMainClass() throws Exception
    {
        File jar = write(new File(folder.getRoot(), "app.jar"), jar(null, "com/example/App.class"));
        // The arguments are the jar path and the main class name; the test expects Main to be told
        // the license is invalid and no client name to be set.
        JarChecker.main(new String[] { jar.getPath(), Main.class.getName() });
        assertTrue(Main.invalid);
        assertNull(JarChecker.getClientName());
    }

    @Test
    public void commandLineRefusedLicenseNotifiesMainClass() throws Exception
    {
        String publicKey = Base64.getEncoder().encodeToString(publicKey().getEncoded());
        // The class key is Base64 of plain text rather than a key encrypted for the given public
        // key, so the license parses but is expected to be refused when its class key is
        // decrypted.
        String classKey = Base64.getEncoder().encodeToString("not a class key".getBytes());
        byte[] license = license(1, "Acme Corp", 3, "seats=5", 4, "true", 5, "4102444800000", 6, publicKey, 9,
                classKey);
        File jar = write(new File(folder.getRoot(), "app.jar"), jar(license));
        JarChecker.main(new String[] { jar.getPath(), Main.class.getName(), "arg" });
        assertTrue(Main.invalid);
        // Fields read before the refusal stay in the static license and can still be queried.
        assertEquals("Acme Corp", JarChecker.getClientName());
        assertEquals("5", JarChecker.getProperties().getProperty("seats"));
        assertTrue(JarChecker.expires());
    }

    @Test(expected = LicenseException.class)
    public void checkOnlyConstructorThrowsWhenRefused() throws Exception
    {
        File jar = write(new File(folder.getRoot(), "app.jar"), jar(null));
        // A jar with no license entry must make the constructor throw.
        new JarChecker(jar.getPath(), new LicenseClassLoader(getClass().getClassLoader()));
    }

    @Test
    public void licenseOfJarInWarIsRead() throws Exception
    {
        JarChecker checker = new JarChecker();
        // The jar is given as a stream, as it would be read out of a war.
        checker.setJarInWar(new ByteArrayInputStream(jar(license(1, "Acme Corp"))));
        checker.setClassLoader(new LicenseClassLoader(getClass().getClassLoader()));
        try
        {
            checker.check();
            fail("a license without keys was accepted");
        }
        catch (LicenseException e)
        {
        }
        assertEquals("Acme Corp", JarChecker.getClientName());
    }

    @Test
    public void classMapDefinesItsClassesAndParentTheRest() throws Exception
    {
        // The map is keyed by the entry name, with '/' separators and the ".class" suffix.
        String entry = Main.class.getName().replace('.', '/') + ".class";
        byte[] data = Files.readAllBytes(new File(getClass().getResource("/" + entry).toURI()).toPath());
        HashMap map = new HashMap();
        map.put(entry, new ClassData(data));
        LicenseClassLoader lcl = new LicenseClassLoader(map, getClass().getClassLoader());
        JarChecker checker = new JarChecker();
        checker.setClassLoader(lcl);
        Class c = checker.loadClass(Main.class.getName());
        // Main comes from the map, so the loader defines its own copy; asking again returns that
        // same class, and JarChecker, which is not in the map, comes from the parent.
        assertSame(lcl, c.getClassLoader());
        assertSame(c, checker.loadClass(Main.class.getName()));
        assertSame(JarChecker.class, checker.loadClass(JarChecker.class.getName()));
    }

    @Test
    public void checksAndLicenseEntryAreNotDecrypted() throws Exception
    {
        // The checks record is Base64 of two names joined by '%'.
        String checks = Base64.getEncoder().encodeToString("com/example/Check.class%com/example/Other.class".getBytes());
        JarChecker.license = read(license(11, checks));
        JarChecker.lcl = new LicenseClassLoader(getClass().getClassLoader());
        // This jar holds only the license entry, empty here, and a named check, so JC4 is expected
        // to pass.
        JarChecker.jarFile = write(new File(folder.getRoot(), "app.jar"), jar(new byte[0], "com/example/Check.class"));
        new JC4().check();
        // Secret.class is neither a named check nor the license entry, so JC4 is expected to
        // throw.
        JarChecker.jarFile = write(new File(folder.getRoot(), "secret.jar"), jar(null, "com/example/Secret.class"));
        try
        {
            new JC4().check();
            fail("a class that is not a check was not decrypted");
        }
        catch (LicenseException e)
        {
        }
    }

    @Test
    public void expiredLicenseIsRefused() throws Exception
    {
        // An expiry 60 seconds ahead passes; with expires false, a date of zero (the start of the
        // epoch) passes too, since JC3 reads the date only when the license expires.
        JarChecker.license = read(license(4, "true", 5, "" + (System.currentTimeMillis() + 60000)));
        new JC3().check();
        JarChecker.license = read(license(4, "false", 5, "0"));
        new JC3().check();
        // With expires true, a date at the start of the epoch is in the past, so JC3 must throw.
        JarChecker.license = read(license(4, "true", 5, "0"));
        try
        {
            new JC3().check();
            fail("an expired license was accepted");
        }
        catch (LicenseException e)
        {
        }
    }
}
