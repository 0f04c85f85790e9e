/*
 * A URL stream handler whose connections all return the single InputStream given to the
 * constructor.
 */
package com.cyrotor.license.checker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ResourceStreamHandler extends URLStreamHandler
{
    InputStream is;

    public ResourceStreamHandler(InputStream is)
    {
        super();
        this.is = is;
    }

    protected URLConnection openConnection(URL u) throws IOException
    {
        return new ResourceURLConnection(is);
    }
}
