package com.evdarix.kioskcore.downloader;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

/**
 * Downloads one URL to outputFolder/fileName on its own thread. Observers hear of every block
 * received and of every state change, on the thread that makes it.
 *
 * States: 0 downloading, 1 paused, 2 complete, 3 cancelled, 4 error.
 */
public class Downloader extends Observable implements Runnable
{
	public static final int DOWNLOADING = 0;
	public static final int PAUSED = 1;
	public static final int COMPLETE = 2;
	public static final int ERROR = 4;

	private static final int BUFFER_SIZE = 8192;

	private URL mURL;
	private String mOutputFolder;
	private String mFileName;
	private int mState = PAUSED;
	private long mDownloadedBytes = 0;
	/**
	 * The server's Content-Length for the whole file, -1 until it answers or when it sends none.
	 */
	private long mFileSize = -1;
	/**
	 * Counts the threads started. A thread that is no longer the latest one writes nothing more,
	 * so a resume right after a pause never has two threads writing the file.
	 */
	private int mRun = 0;

	Downloader(URL url, String outputFolder, String fileName)
	{
		mURL = url;
		mOutputFolder = outputFolder;
		mFileName = fileName;
	}

	public String getURL()
	{
		return mURL.toString();
	}

	public String getOutputFolder()
	{
		return mOutputFolder;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public synchronized int getState()
	{
		return mState;
	}

	public synchronized long getDownloadedBytes()
	{
		return mDownloadedBytes;
	}

	public synchronized long getFileSize()
	{
		return mFileSize;
	}

	public void pause()
	{
		synchronized (this)
		{
			if (mState != DOWNLOADING)
			{
				return;
			}
			mState = PAUSED;
		}
		stateChanged();
	}

	/**
	 * Goes on from the bytes already written when the server answers the Range request with a
	 * part, else starts the file again.
	 */
	public void resume()
	{
		synchronized (this)
		{
			if (mState == DOWNLOADING || mState == COMPLETE)
			{
				return;
			}
			mState = DOWNLOADING;
			mRun++;
		}
		stateChanged();
		new Thread(this, "Downloader " + mFileName).start();
	}

	@Override
	public void run()
	{
		int run;
		long offset;
		synchronized (this)
		{
			run = mRun;
			offset = mDownloadedBytes;
		}

		HttpURLConnection connection = null;
		RandomAccessFile file = null;
		try
		{
			connection = (HttpURLConnection) mURL.openConnection();
			if (offset > 0)
			{
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2)
			{
				throw new IOException("HTTP " + code + " for " + mURL);
			}
			if (code != HttpURLConnection.HTTP_PARTIAL)
			{
				offset = 0;
			}
			long length = connection.getContentLengthLong();

			synchronized (this)
			{
				if (!isRunning(run))
				{
					return;
				}
				mDownloadedBytes = offset;
				mFileSize = length < 0 ? -1 : offset + length;
				file = new RandomAccessFile(new File(mOutputFolder, mFileName), "rw");
				file.setLength(offset);
				file.seek(offset);
			}
			stateChanged();

			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				synchronized (this)
				{
					if (!isRunning(run))
					{
						return;
					}
					file.write(buffer, 0, read);
					mDownloadedBytes += read;
				}
				stateChanged();
			}

			synchronized (this)
			{
				if (!isRunning(run))
				{
					return;
				}
				mState = COMPLETE;
			}
			stateChanged();
		}
		catch (IOException e)
		{
			Log.e("MLKC", "Downloader: " + e);
			synchronized (this)
			{
				if (!isRunning(run))
				{
					return;
				}
				mState = ERROR;
			}
			stateChanged();
		}
		finally
		{
			try
			{
				if (file != null)
				{
					file.close();
				}
			}
			catch (IOException e)
			{
				Log.e("MLKC", "Downloader: " + e);
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private boolean isRunning(int run)
	{
		return mState == DOWNLOADING && mRun == run;
	}

	private void stateChanged()
	{
		setChanged();
		notifyObservers();
	}
}
