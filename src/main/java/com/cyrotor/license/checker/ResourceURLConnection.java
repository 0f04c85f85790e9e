/*
 * A URLConnection with no URL that wraps a given stream. connect does nothing, and getInputStream
 * returns that same stream on every call.
 */
package com.cyrotor.license.checker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

// This needs to return the input stream
public class ResourceURLConnection extends URLConnection
{
    InputStream is;

    public ResourceURLConnection(InputStream is)
    {
        super(null);
        this.is = is;
    }

    public void connect() throws IOException
    {
    }

    public InputStream getInputStream() throws IOException
    {
        return is;
    }
}
