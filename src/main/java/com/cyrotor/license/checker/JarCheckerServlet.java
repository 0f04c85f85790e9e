package com.cyrotor.license.checker;

import com.cyrotor.license.common.LicenseConstants;
import com.cyrotor.license.common.LicenseException;
import com.cyrotor.license.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.apache.maven.j2ee.WarFile;

/**
 * The main Servlet class for running a Servlet. The servlet itself is an encrypted jar, meaning that it will come
 * with an encrypted main servlet class. This servlet class will run if a correct license verification occurs. The JarCheckerServlet
 * automatically handles this verification. It must have several other classes loaded into it along with the sole servlet itself. Those
 * are the JarChecker and the main Servlet. These classes are part of the package.
 * 
 *
 */
public final class JarCheckerServlet extends HttpServlet implements LicenseConstants
{

    HttpServlet mainServlet;

    /**
     * Initialize class. If it is not properly initialized this will not function. You must set up the web.xml file
     * so that entries will be read out for the JarCheckerServlet:
     * 
     * &lt;servlet&gt; 
     * &lt;servlet-name&gt;JarServlet&lt;/servlet-name&gt;
     * &lt;servlet-class&gt;com.cyrotor.license.checker.JarCheckerServlet&lt;/servlet-class&gt;
     * &lt;init-param&gt;
     * &lt;param-name&gt;SERVLET_MAIN&lt;/param-name&gt; 
     * &lt;param-value&gt;com.cyrotor.mail.MailServlet2&lt;/param-value&gt; 
     * &lt;/init-param&gt;
     *  &lt;init-param&gt;
     * &lt;param-name&gt;SERVLET_JAR&lt;/param-name&gt; 
     * &lt;param-value&gt;/path/to/webapps/mail/WEB-INF/lib/payroll.jar&lt;/param-value&gt; 
     * &lt;/init-param&gt;
     * &lt;load-on-startup&gt;1&lt;/load-on-startup&gt; 
     * &lt;/servlet&gt;
     * 
     *  The SERVLET_MAIN is the main servlet class that will be run.  The SERVLET_JAR is the jar file which is 
     *  the location of the servlet that will be run.
     * @param config The ServletConfig gets the init-param for the JarChecker 
     */
    public void init(ServletConfig config) throws ServletException
    {
        try
        {
            LicenseClassLoader lcl = new LicenseClassLoader(this.getClass().getClassLoader());
            // While no class map is set, this loader hands non-mapped names such as JarChecker to
            // its parent.
            Class jarCheckerClass = lcl.loadClass("com.cyrotor.license.checker.JarChecker");
            Object jarChecker = jarCheckerClass.newInstance();
            Class[] params = new Class[1];
            params[0] = String.class;
            Object[] args = new Object[1];

            Method setJarFileNameMethod = jarCheckerClass.getMethod("setJarFileName", params);
            // The jar path is resolved in this order: SERVLET_JAR as an absolute path, then
            // RELATIVE_JAR under WEB-INF/lib, then JAR_IN_WAR extracted from WAR_FILE_NAME.
            String jarFilename = config.getInitParameter("SERVLET_JAR");
            if (jarFilename == null)
            {
                String relativeJar = config.getInitParameter("RELATIVE_JAR");
                if (relativeJar != null)
                {
                    String relative = "WEB-INF/lib/" + relativeJar;
                    System.out.println("Relative string is " + relative);
                    ServletContext context = config.getServletContext();
                    // this should be an entry inside the war/lib dir
                    jarFilename = context.getRealPath(relative);
                    System.out.println(
                            "The path is " + jarFilename);
                }
            }
            if (jarFilename != null) // There is an absolute path
            {
                Log.instance().logInfo(
                        "Using absolute  jar file" + jarFilename);
                args[0] = jarFilename;
            }
            else
            {
                String jarInWar = config.getInitParameter("JAR_IN_WAR");
                String warFileName = config.getInitParameter("WAR_FILE_NAME");
                Log.instance().logInfo(
                        "Using the jar " + jarInWar + " inside the war file " + warFileName);
                File warFile = new File(warFileName);
                if (warFile == null) { throw new LicenseException("Unable to locate war file " + warFileName); }
                // Extract the jar from the war and pass its path to the checker
                File jarFile = getJarFile(warFile, jarInWar);
                args[0] = jarFile.getAbsolutePath();

            }
            // Order matters. The file name and the loader are set before check, because the
            // checkers read them from JarChecker's statics.
            setJarFileNameMethod.invoke(jarChecker, args);
            // Now do the LicenseClassLoader
            params = new Class[1];
            params[0] = LicenseClassLoader.class;
            Method setClassLoaderMethod = jarCheckerClass.getMethod("setClassLoader", params);
            args = new Object[1];
            args[0] = lcl;
            setClassLoaderMethod.invoke(jarChecker, args);
            // Now do the check
            params = new Class[0];
            Method checkMethod = jarCheckerClass.getMethod("check", params);
            args = new Object[0];
            // A failing check surfaces here as an InvocationTargetException, whose cause is logged
            // separately below.
            checkMethod.invoke(jarChecker, args);
            // And finally of all now I can create the second servlet class
            String servletClassName = config.getInitParameter("SERVLET_MAIN");
            // SERVLET_MAIN is loaded only after the check, when the decrypted class map is in
            // place on this loader.
            Class servletClass = lcl.loadClass(servletClassName);
            mainServlet = (HttpServlet) servletClass.newInstance();
            // The wrapped servlet gets the same config, so it sees the same init-params.
            mainServlet.init(config);
        }
        catch (InvocationTargetException e)
        {
            // The cause holds the checker's own exception, which the wrapper alone would not show.
            Log.instance().log(e.getCause());
            Log.instance().log(e);
            throw new ServletException("Invalid License");
        }
        catch (Exception e)
        {
            Log.instance().log(e);
            throw new ServletException("Invalid License");
        }
    }

    private File getJarFile(File file, String jarName) throws IOException
    {
        WarFile wf = new WarFile(file);
        Set list = wf.getLibEntries();
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            JarEntry je = (JarEntry) it.next();
            // The match ignores case and requires the jar to sit directly under WEB-INF/lib. null
            // is returned when nothing matches.
            if (je.getName().equalsIgnoreCase("WEB-INF/lib/" + jarName)) { return wf.extract(je); }
        }
        return null;
    }

    /**
     * Interface for receiving a request, and sending a response.
     */
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
    {
        // Every request is delegated, so init must have succeeded for mainServlet to be set.
        mainServlet.service(req, res);
    }
}
