/*
 * An InputStream over a blob read through a native CLayer driver, which a Product supplies for a
 * path and two byte keys. The constructor gets the driver and opens a descriptor under a
 * class-wide lock. Each read passes straight to mlu_driver_read, and a count of zero is reported
 * as end of stream. close() acts at most once: it closes the descriptor and purges the drivers
 * cache. finalize calls close as a fallback.
 */
package com.evdarix.foundation;

import java.io.IOException;
import java.io.InputStream;

public class BlobInputStream extends java.io.InputStream
{
	private long mDriver;
	private long mFd;
	private boolean mClosed = false;

	private static Object sLock = new Object();
	
	public BlobInputStream(Product productP, String pathP, String blobP, byte app[], byte usr[])
	{
		synchronized (sLock)
		{
			mDriver = productP.getDriver(pathP, blobP, app, usr);
			mFd = CLayer.mlu_driver_open(mDriver, pathP);
		}
	}
	 
	@Override
	public int read() throws IOException
	{
		byte buf[] = new byte[1];
		long readCount = CLayer.mlu_driver_read(mDriver, mFd, buf, 1);
		if (readCount == 1)
		{
			return (buf[0] & 0xFF);
		}
		else
		{
			return -1;
		}
	}
	
	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		byte buf[] = new byte[len];
		int ret = (int)CLayer.mlu_driver_read(mDriver, mFd, buf, len);
		for (int i = 0; i<len; i++)
		{
			b[off + i] = buf[i];
		}
		return (ret == 0) ? -1 : ret; // 0 means -1 
	}
	
	@Override
	public int read(byte b[]) throws IOException
	{
		int ret = (int)CLayer.mlu_driver_read(mDriver, mFd, b, b.length);
		return (ret == 0) ? -1 : ret; // 0 means -1 
	}
	
	@Override
	public synchronized void close() throws IOException
	{
		if (!mClosed)
		{
			mClosed = true;
			CLayer.mlu_driver_close(mDriver, mFd);
			CLayer.mlu_purge_drivers_cache();
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}
}
