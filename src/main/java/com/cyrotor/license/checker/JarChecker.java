package com.cyrotor.license.checker;

import com.cyrotor.license.common.JarFileUtil;
import com.cyrotor.license.common.License;
import com.cyrotor.license.common.LicenseConstants;
import com.cyrotor.license.common.LicenseException;
import com.cyrotor.license.util.Log;
import com.cyrotor.license.util.SystemProperty;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Properties;

// ##### TODO need to release the jar file!!!

/**
 * The main class for verifying jar files. An encrypted jar file is only run after its license has been verified.
 * 
 * This class uses the other Checker classes to read the license, verify it and decrypt the classes of the jar file.
 * After the checks have run, the application class is loaded and started, or notified that the license is invalid.
 * 
 *
 */
// The arguments are the name and the arguments of the class to load
public final class JarChecker implements LicenseConstants
{
// The name of the jar file to load passed to the constructor
    public static String jarFileName;
    /**
     * These fields are static, so every JarChecker instance and every checker shares one license,
     * one loader and one jar.
     */
    public static License license = null;
    public static LicenseClassLoader lcl = null;
    public static File jarFile = null;
    static Log log = Log.instance(System.err);
    public static String lmHome;
    public static InputStream isJar; // The jar inside a war;

    public JarChecker()
    {
    }

    public JarChecker(String jarFileName)
    {
        // This assigns the static field, so all instances see the name set last.
        this.jarFileName = jarFileName;
        lcl = new LicenseClassLoader(this.getClass().getClassLoader());
    }

    /**
     * This constructor if this receives a LicenceClassLoader it calls the check method only, it does not load a class.
     * 
     * @param jarFileName
     * @param lcl
     * @throws Exception
     */
    public JarChecker(String jarFileName, LicenseClassLoader lcl) throws Exception
    {
        this.jarFileName = jarFileName;
        this.lcl = lcl;
        // The checks run at once, so this constructor throws when the license does not verify.
        check();
    }

    /**
     * The constructor loads the specific class after verifying the check methods. The Checker loads all of the checker
     * classes, which implement the Checker, and invokes them for verification. After all of the checkers run then 
     * the main class is loaded through this class and the static main is invoked or the licenseInvalid method depending on whether
     * the License is valid or invalid.
     * 
     * @param jarFileName
     * @param mainClass
     * @param params
     */
    public JarChecker(String jarFileName, String mainClass, String[] params)
    {
        // loaded stays false if any checker fails, which sends loadClass down the invalid-license
        // path instead of calling main.
        boolean loaded = false;
        try
        {
            this.jarFileName = jarFileName;
            lcl = new LicenseClassLoader(this.getClass().getClassLoader());
            check();
            loaded = true;
        }
        catch (LicenseException e)
        {
            log.log(e);
        }
        try
        {
            loadClass(mainClass, params, loaded);
        }
        catch (Exception e)
        {
            log.log(e);
        }
    }

    public void setJarFileName(String jarFileName)
    {
        this.jarFileName = jarFileName;
    }

    /**
     * This method is used for jar files that are located inside a war file. It is not
     * generally needed, only done when it is in the war file.
     * 
     * @param isJar
     *            The InputStream created that extracts the jar file.
     */
    public void setJarInWar(InputStream isJar)
    {
        this.isJar = isJar;
    }

    /**
     * This method sets the class loader used to load the checkers and the main class.
     * 
     * @param classLoader
     */
    public void setClassLoader(LicenseClassLoader classLoader)
    {
        lcl = classLoader;
    }

    /**
     * The Client name for the jar file as specified on each license for the jarfile.  
     * 
     * @return The client name
     */
    public static String getClientName()
    {
        if (license == null) return null;
        return license.getClientName();
    }

    /**
     * The License Name as specified in the license.
     * @return returns the LicenseName
     */
    public static String getLicenseName()
    {
        if (license == null) return null;
        return license.getLicenseName();
    }

    /**
     * The FileName that the system set for this particular jar file
     * @return the File
     */
    public static String getFileName()
    {
        if (license == null) return null;
        return license.getFileName();
    }

    /**
     * The Properties stored within the license.
     * 
     * @return the properties
     */
    public static Properties getProperties()
    {
        if (license == null) return null;
        return license.getProperties();
    }

    /**
     * The expirationDate of the license. It is only relevant if the expires boolean is set to true
     * 
     * @return the expiration date
     */
    public static Date getExpirationDate()
    {
        if (license == null) return null;
        return license.getExpirationDate();
    }

    /**
     * This method checks to see if the license expires.
     * @return the boolean for expires
     */
    public static boolean expires()
    {
        if (license == null) return false;
        return license.expires();
    }

    /**
     * The main check of the system where the checkers are loaded and run for verification
     */
    public void check() throws LicenseException
    {
        try
        {
            // Checkers in the first list must implement Checker and are called directly.
            String checkers[] = JarFileUtil.getCheckers();
            for (int i = 0; i < checkers.length; i++)
            {
                String name = checkers[i];
                name = name.replace('/', '.');
                Class ck = lcl.loadClass(name); // The name here is the name
                // loaded from the
                // jarfile
                Object obj = ck.newInstance();
                Checker checker = (Checker) obj;
                checker.check();
            }
            lcl.loadClass("com.cyrotor.license.checker.Checker2"); // preload
            // for new
            // classloader.
            checkers = JarFileUtil.getCheckers2();
            // Checkers in the second list are called through reflection, so they need only a
            // public no-argument check method.
            for (int i = 0; i < checkers.length; i++)
            {
                String name = checkers[i];
                name = name.replace('/', '.');
                Class ck = lcl.loadClass(name); // The name here is the name
                // loaded from the
                // jarfile
                Object obj = ck.newInstance();
                Method checkMethod = ck.getMethod("check");
                // An exception thrown inside check arrives wrapped in InvocationTargetException.
                checkMethod.invoke(obj);
            }
        }
        catch (ClassNotFoundException e)
        {
            log.log(e);
            throw new LicenseException(e.getMessage());
        }
        catch (InstantiationException e)
        {
            log.log(e);
            throw new LicenseException(e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            log.log(e);
            throw new LicenseException(e.getMessage());
        }
        catch (NoSuchMethodException e)
        {
            log.log(e);
            throw new LicenseException(e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            log.log(e);
            throw new LicenseException(e.getMessage());
        }
    }

    public Class loadClass(String mainClass) throws ClassNotFoundException
    {
        return lcl.loadClass(mainClass);
    }

    private void loadClass(String mainClass, String[] params, boolean loaded) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        // The main class is loaded through the license loader in both branches, so a name present
        // in the decrypted map is defined from that map.
        Class mClass = lcl.loadClass(mainClass);
        if (loaded)
        {
            Class[] args = new Class[1];
            args[0] = String[].class;
            // main must be declared on the class itself, not inherited. It is invoked statically
            // with params passed as the single String[] argument.
            Method mainMethod = mClass.getDeclaredMethod("main", args);
            Object[] argListForInvokedMain = new Object[1]; // setting this to the actual params instead of a list of args
            argListForInvokedMain[0] = params;
            mainMethod.invoke(null, argListForInvokedMain);
        }
        else
        {
            // We need to call the licenseInvalid on the mainclass.
            Class[] interfaces = mClass.getInterfaces();
            for (int i = 0; i < interfaces.length; i++)
            {
                Class intf = interfaces[i];
                // Only interfaces the class declares directly are matched. The listener interface
                // implemented by a superclass is not seen.
                if (intf.equals(LicenseInvalidListener.class))
                {
                    // We should call the licenseInvalid method
                    Object o = mClass.newInstance();
                    Class[] args = new Class[0];
                    Method invMethod = mClass.getDeclaredMethod("licenseInvalid", args);
                    Object[] argListForInvoked = new Object[0];
                    invMethod.invoke(o, argListForInvoked);
                    return;
                }
            }
        }
        // Reached on an invalid license when the class does not implement the listener. The
        // process then ends with status 1.
        if (!loaded)
        {
            log.logError("License Invalid, Exiting.");
            System.exit(1);
        }
    }

    public static String getLMHome()
    {
        if (lmHome == null)
        {
            // Looked up once and cached. If the value is unset, the JVM exits with status 1
            // instead of returning null.
            lmHome = SystemProperty.getProperty("LM_HOME");
            Log.instance().logInfo(
                    "LM_HOME is set to " + lmHome);
            if (lmHome == null)
            {
                Log.instance().logError("LM_HOME system variable is not set");
                System.exit(1);
            }
        }
        return lmHome;
    }

    /**
     * Command line entry point. The arguments are the jar file, the main class and the arguments
     * passed on to the main class.
     * @param args
     */
    public static void main(String[] args)
    {
        // With fewer than two arguments, only the usage line is printed and nothing is loaded.
        if (args.length < 2)
        {
            System.out.println("Usage: JarChecker jarFile mainClass");
        }
        else
        {
            String jarFile = args[0];
            String mainClass = args[1];
            // Basically the parameters for the main class are the parameters
            // listed after the jarfile and mainclass parameters.
            String[] params = new String[args.length - 2];
            // Example: args {app.jar, Main, a, b} gives params {a, b}.
            for (int i = 0; i < params.length; i++)
                params[i] = args[i + 2];

            new JarChecker(jarFile, mainClass, params);
        }
    }
}
