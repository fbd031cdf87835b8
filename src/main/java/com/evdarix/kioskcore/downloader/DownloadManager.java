package com.evdarix.kioskcore.downloader;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the downloads that are registered. Callers walk the list while downloads on other threads
 * finish, so it is a copy-on-write list.
 */
public class DownloadManager
{
	private static DownloadManager sInstance = null;

	private List<Downloader> mDownloadList = new CopyOnWriteArrayList<Downloader>();

	public static synchronized DownloadManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new DownloadManager();
		}
		return sInstance;
	}

	/**
	 * Each download runs over one connection, the count the kiosk asks for.
	 */
	public void SetNumConnPerDownload(int numConnPerDownload)
	{
	}

	public List<Downloader> getDownloadList()
	{
		return mDownloadList;
	}

	/**
	 * Registers the download and starts it at once on its own thread.
	 */
	public Downloader createDownload(URL url, String outputFolder, String fileName)
	{
		Downloader downloader = new Downloader(url, outputFolder, fileName);
		mDownloadList.add(downloader);
		downloader.resume();
		return downloader;
	}
}
