/*
 * Runs JarCheckerServlet.init the way a container would, once for each init parameter that names
 * the protected jar: an absolute path in SERVLET_JAR, a name under WEB-INF/lib in RELATIVE_JAR,
 * and a jar inside a war in JAR_IN_WAR together with WAR_FILE_NAME. Each jar holds a license with
 * only a client name. Each test therefore expects init to fail with "Invalid License", but only
 * after that name has been read into JarChecker.
 */
package com.cyrotor.license.checker;

import static com.cyrotor.license.checker.JarCheckerTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The servlet job, through init as a container calls it, for each way of naming the jar.
 */
public class JarCheckerServletTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HashMap params = new HashMap();

    @Before
    public void reset()
    {
        // JarChecker keeps the jar name and license in static fields, so they are cleared before
        // each test to keep one test's license from showing up in the next.
        JarChecker.jarFileName = null;
        JarChecker.license = null;
        params.put("SERVLET_MAIN", "com.example.MainServlet");
    }

    /** Init fails with Invalid License after the license of the jar was read */
    private void assertRefused() throws Exception
    {
        InvocationHandler handler = new InvocationHandler()
        {
            // One handler serves both interfaces: init parameters come from params,
            // getServletContext returns the proxy itself, and getRealPath resolves under the
            // temporary folder; any other call throws UnsupportedOperationException.
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                if (method.getName().equals("getInitParameter")) return params.get(args[0]);
                if (method.getName().equals("getServletContext")) return proxy;
                if (method.getName().equals("getRealPath")) return new File(folder.getRoot(), (String) args[0]).getPath();
                throw new UnsupportedOperationException(method.getName());
            }
        };
        ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
                ServletConfig.class, ServletContext.class }, handler);
        try
        {
            new JarCheckerServlet().init(config);
            fail("a license without keys was accepted");
        }
        catch (ServletException e)
        {
            assertEquals("Invalid License", e.getMessage());
        }
        // The client name shows that the license was found and read before it was refused.
        assertEquals("Acme Corp", JarChecker.getClientName());
    }

    @Test
    public void servletJar() throws Exception
    {
        File jar = write(new File(folder.getRoot(), "payroll.jar"), jar(license(1, "Acme Corp")));
        params.put("SERVLET_JAR", jar.getAbsolutePath());
        assertRefused();
    }

    @Test
    public void relativeJar() throws Exception
    {
        // Only the file name goes in RELATIVE_JAR, while the jar is written under WEB-INF/lib of
        // the folder that getRealPath resolves against.
        write(new File(folder.getRoot(), "WEB-INF/lib/app.jar"), jar(license(1, "Acme Corp")));
        params.put("RELATIVE_JAR", "app.jar");
        assertRefused();
    }

    @Test
    public void jarInWar() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream war = new ZipOutputStream(out);
        // The war is built in memory with the jar as its WEB-INF/lib entry, then written to disk
        // so WAR_FILE_NAME can name it.
        war.putNextEntry(new ZipEntry("WEB-INF/lib/app.jar"));
        war.write(jar(license(1, "Acme Corp")));
        war.close();
        params.put("JAR_IN_WAR", "app.jar");
        params.put("WAR_FILE_NAME", write(new File(folder.getRoot(), "app.war"), out.toByteArray()).getPath());
        assertRefused();
    }
}
