/*
 * Extracts a gzip-compressed tar archive into a directory and wraps the result in a Release. Each
 * constructor turns its Uri, File or path string into a file Uri, and every unpackTo variant ends
 * in the synchronized Uri form. Every entry name goes through resolveEntry, which rejects any
 * entry whose canonical path falls outside the destination. Another thread can call
 * forceStopUnpacking, which makes the loop return null before it reads the next entry.
 */
package com.evdarix.foundation;

import android.net.Uri;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class CompleteArchive
{
	private final static String TAG = "MLFoundation";

	private Uri mSource;
	/**
	 * Volatile, so the unpacking loop sees a stop request made from another thread.
	 */
	private volatile boolean mHasToStopUnpacking = false;
	/**
	 * Null until the first unpackTo call, so getErrorLog can be used only after one has run.
	 */
	private ArrayList<String> mErrorLog;

	private Foundation.FoundationContext mFoundationContext;
	
	public CompleteArchive(Foundation.FoundationContext foundationContextP, Uri source)
	{
		mFoundationContext = foundationContextP;
		mSource = source;
	}
	
	public CompleteArchive(Foundation.FoundationContext foundationContextP, File source)
	{
		mFoundationContext = foundationContextP;
		mSource = Uri.parse("file://" + source.getAbsolutePath());
	}
	
	public CompleteArchive(Foundation.FoundationContext foundationContextP, String source)
	{
		mFoundationContext = foundationContextP;
		mSource = Uri.parse("file://" + source);
	}
	
	/**
	 * Unpack the archive to the given path.
	 * @param path The unpacking directory.
	 * @return A Release object if successful, null if the unpacking was stopped.
	 * @throws InvalidCompleteArchiveException 
	 * @throws DiskIOException 
	 * @throws InvalidFileHeaderException 
	 */
	public Release unpackTo(File path) throws InvalidCompleteArchiveException, DiskIOException, InvalidFileHeaderException
	{
		return unpackTo(Uri.parse("file://" + path.getAbsolutePath()));
	}

	public Release unpackTo(String path) throws InvalidCompleteArchiveException, DiskIOException, InvalidFileHeaderException {
		return unpackTo(Uri.parse("file://" + path));
	}

	/**
	 * Get the source Uri of the archive.
	 * @return The source Uri of the archive.
	 */
	public Uri getSource() {
		return mSource;
	}

	public synchronized Release unpackTo(Uri dest) throws InvalidCompleteArchiveException, DiskIOException, InvalidFileHeaderException
	{
		MLLog.d(TAG, "UNPACKING from " + mSource.getPath() + " to " + dest.getPath());
		// Reset so that a stop request from an earlier run does not abort this one.
		mHasToStopUnpacking = false;
		mErrorLog = new ArrayList<String>();
		Release release = null;
		FileInputStream fi = null;
		TarArchiveInputStream tarIn = null;
		
		try
		{
			fi = new FileInputStream(mSource.getPath());
			GZIPInputStream gzi = new GZIPInputStream(fi);
			tarIn = new TarArchiveInputStream(gzi);
			
			File destDir = new File(dest.getPath());
			destDir.mkdirs();
			
			// Each pass first checks for a stop request, then reads one tar header; a null header
			// marks the end of the archive.
			for(;;)
			{
				if (mHasToStopUnpacking)
				{
					return null;
				}
				// Any exception in this block, including header and path errors, is rethrown below
				// as DiskIOException, and the outer catch then wraps that as
				// InvalidCompleteArchiveException.
				try
				{
					TarArchiveEntry entry = null;
					try
					{
						entry = tarIn.getNextTarEntry();
						if (entry == null)
						{
							break;
						}
						MLLog.d(TAG, "entry: " + entry.getName());
					} 
					catch (Exception e)
					{
						throw new InvalidFileHeaderException("invalid file in archive");
					}
					if (entry.isDirectory())
					{
						resolveEntry(destDir, entry.getName()).mkdirs();
					}
					else if (entry.isFile())
					{
						long size = entry.getSize();
						// An entry named "./img/a.png" gives ".../dest/./img/a.png", and replacing
						// "/./" yields ".../dest/img/a.png".
						FileOutputStream foEntry = new FileOutputStream(new File(resolveEntry(destDir, entry.getName()).getAbsolutePath().replace("/./", "/")));
						try
						{
						final int BUFSIZE = 1024;
						byte buffer[] = new byte[BUFSIZE];
						int count = 0;
						for(long p = 0; p < size; )
						{
							// Reads at most 1024 bytes per pass and never past the header's size;
							// a 2500-byte entry is read as 1024, 1024, then 452.
							count = Math.min(BUFSIZE, Math.max(0, (int)(size - p)));
							if (count > 0)
							{
								try
								{
									count = tarIn.read(buffer, 0, count);
								}
								catch (Exception e)
								{
									throw new InvalidFileHeaderException("invalid file in archive");
								}
								// A negative count means the archive ended before the entry
								// reached its declared size.
								if (count < 0)
								{
									throw new InvalidFileHeaderException("invalid file in archive");
								}
								foEntry.write(buffer, 0, count);
							}
							// Advances by the bytes actually read, so a short read is followed by
							// more reads until size is reached.
							p += count;
						}
						}
						finally
						{
							foEntry.close();
						}
					}
				}
				catch (Exception e)
				{
					MLLog.e(TAG, "failed UNPACKING " + e.toString() + ((e.getMessage() != null) ? ": " + e.getMessage() : ""));
					throw new DiskIOException("disk not writable or full");
				}
			}
			
			tarIn.close();

			// A .nomedia marker keeps Android's media scanner from indexing the unpacked files;
			// failure to create it is ignored.
			try {
				File nomedia = new File(dest.getPath(), ".nomedia");
				if(!nomedia.exists())
					nomedia.createNewFile();
			} catch(Exception e) {}

			MLLog.d(TAG, "finished UNPACKING");
			// Built only after every entry has been written.
			release = new Release(mFoundationContext, dest);
		}
		catch (Exception e)
		{
			MLLog.e(TAG, "failed UNPACKING " + e.toString() + ((e.getMessage() != null) ? ": " + e.getMessage() : ""));
			throw new InvalidCompleteArchiveException("invalid archive: " + e);
		}
		finally
		{
			// Closing tarIn also closes the gzip and file streams beneath it, so fi is closed
			// directly only when the tar stream was never created.
			try
			{
				if (tarIn != null)
					tarIn.close();
				else if (fi != null)
					fi.close();
			}
			catch (IOException e) {}
		}
		return release;
	}
	
	/**
	 * Only sets the flag: the entry being written is finished, and the loop returns null before
	 * the next header.
	 */
	public void forceStopUnpacking()
	{
		mHasToStopUnpacking = true;
	}

	/**
	 * Canonical paths resolve ".." and symlinks, so "../x" under /data/dest becomes /data/x and is
	 * rejected. Comparing against the base plus a separator stops /data/dest2 from passing as
	 * inside /data/dest.
	 */
	private static File resolveEntry(File destDir, String name) throws IOException
	{
		File target = new File(destDir, name);
		String base = destDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
		{
			throw new InvalidFileHeaderException("invalid file in archive");
		}
		return target;
	}

	/**
	 * Error log obtained after the unpacking.
	 * @return The error log of the unpacking, if no error an empty array.
	 */
	public String[] getErrorLog()
	{
		return mErrorLog.toArray(new String[mErrorLog.size()]);
	}
}
