/*
 * Stand-in for the native content-protection library CLayer, which can't be had here. Its driver
 * reads the named file as it is on disk: it decrypts nothing and holds no key logic, so only
 * content that is stored in the clear can be read through it.
 */
package com.evdarix.foundation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class CLayer
{
    private static final Map<Long, InputStream> sOpenFiles = new HashMap<Long, InputStream>();
    private static long sNextHandle = 1;

    static synchronized long mlu_get_or_create_driver(String keyFilePath, byte[] app, byte[] usr)
    {
        return sNextHandle++;
    }

    static synchronized long mlu_driver_open(long driver, String path)
    {
        try
        {
            long fd = sNextHandle++;
            sOpenFiles.put(fd, new FileInputStream(path));
            return fd;
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    /** Reads up to length bytes into buffer; 0 at the end of the file or on error. */
    static long mlu_driver_read(long driver, long fd, byte[] buffer, int length)
    {
        InputStream in;
        synchronized (CLayer.class)
        {
            in = sOpenFiles.get(fd);
        }
        try
        {
            int count = in == null ? -1 : in.read(buffer, 0, length);
            return Math.max(count, 0);
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    static synchronized void mlu_driver_close(long driver, long fd)
    {
        InputStream in = sOpenFiles.remove(fd);
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    static void mlu_purge_drivers_cache()
    {
    }

    /** No token can be made without the native library: the buffer is left as it is. */
    static void mlu_get_token(byte[] token, byte[] app, byte[] usr)
    {
    }
}
