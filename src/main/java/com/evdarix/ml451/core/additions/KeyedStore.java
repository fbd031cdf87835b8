/*
 * Keeps named key/value stores that hold each value in an in-memory Cache, in a Java-serialized
 * file on disk, or in both. byName hands out one shared instance per name. Each file is named by
 * hashing its key, so any string works as a key. getURL adds a known image or HTML extension for
 * raw bytes written by setURLableData. Disk work is queued on the "mlkeyedstore" TaskManager:
 * methods that return a result pass true to add and read the result right after it returns, while
 * writes and removals pass false. The constructor creates the store directory and queues a purge
 * of the oldest files once usage passes mMaxDiskUsage.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.object.ExtendedObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyedStore extends ExtendedObject {

	/**
	 * Registry behind byName; every read and write of it happens while synchronized on the map
	 * itself.
	 */
	protected static final Map<String, KeyedStore> sStores = new HashMap<String, KeyedStore>();
	/**
	 * getURL checks these in order against the lowercased key and appends the first match to the
	 * file name.
	 */
	protected static final String[] sExtensions = new String[] {".jpg", ".jpeg", ".html", ".png", ".gif", ".htm"};

	/**
	 * Shared by every store: maps a key to its MD5.encode result so each key is hashed once.
	 */
	protected static final Cache sHashes = Cache.forName("keyedstorecache");
	protected Cache mMemoryObjects;
	/**
	 * Keys already seen on disk, so diskObjectExists can skip the file check. Only
	 * diskObjectExists adds entries; removals and overwrites drop them.
	 */
	protected Set<String> mExistingKeysOnDisk;
	protected String mPath;

	protected long mMaxDiskUsage;
	protected boolean mUseMemory = true;
	protected boolean mUseDisk = true;

	protected String mName;

	////////////////////////////
	// Constructor / factory
	////////////////////////////

	public KeyedStore(String iName) {
		this.mMemoryObjects = Cache.forName("keyedstore+" + iName);
		this.mName = iName;
		this.mExistingKeysOnDisk = new HashSet<String>();
		this.mMaxDiskUsage = 1024 * 1024 * 1024; // 1 GiB
		// Each store gets its own directory under the app's external files dir, and getFilePath
		// names files inside it.
		this.mPath = ML451Activity.getCurrent().getExternalFilesDir(null) + "/keyed-store/" + iName;
		// The directory must exist before files are written into it or counted by the purge.
		this.createDiskPathIfNeeded();
		this.purgeOldFilesIfNeeded();
	}

	public static KeyedStore byName(String iName) {
		synchronized(sStores) {
			KeyedStore store = sStores.get(iName);
			// Later calls with the same name get this instance, so its mUseMemory and mUseDisk
			// settings are shared by all callers.
			if(store != null) return store;
			store = new KeyedStore(iName);
			sStores.put(iName, store);
			return store;
		}
	}

	public void createDiskPathIfNeeded() {
		try {
			new File(this.mPath).mkdirs();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void purgeDiskIfNeeded() {
	}

	/**
	 * Sums the sizes of plain files (subdirectories are skipped). If the total is over
	 * mMaxDiskUsage, it deletes files in order of last modification, oldest first, until the total
	 * fits.
	 */
	public void purgeOldFilesIfNeeded() {
		this.getTaskManager().add(new Runnable() {
			@Override
			public void run() {
				long usedSpace = 0;
				File dir = new File(KeyedStore.this.mPath);
				List<File> files = new ArrayList<File>();
				if (dir.isDirectory()) {
					for (File child : dir.listFiles()) {
						if(!child.isDirectory()) { usedSpace += child.length(); files.add(child); }
					}
				}
				Log.i("451", "Used disk space for offline/generated content: " + (usedSpace / 1024 / 1024) + " MiB");

				if (usedSpace > KeyedStore.this.mMaxDiskUsage) {
					// Oldest files are deleted first
					Collections.sort(files, new Comparator<File>(){
					     public int compare(File f1, File f2) {
					         return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
					     }
					});
					Log.d("451", "Purging files...");
					long usedSpaceBefore = usedSpace;
					// Example: 1100 MiB used against the 1024 MiB cap deletes the oldest files
					// until at least 76 MiB has been freed. Each file's length is read before that
					// file is deleted.
					while(usedSpace > KeyedStore.this.mMaxDiskUsage) {
						File f = files.remove(0);
						usedSpace -= f.length();
						f.delete();
					}
					Log.d("451", "Finished purging files. Released " + (usedSpaceBefore - usedSpace)/1024/1024);
				}
			}
		}, false);
	}

	public Object getMemoryObject(String iKey) {
		return this.mMemoryObjects.get(iKey);
	}

	public void setMemoryObject(String iKey, Object iValue) {
		this.mMemoryObjects.put(iKey, iValue);
	}

	public void removeMemoryObject(String iKey) {
		this.mMemoryObjects.remove(iKey);
	}

	public void removeAllMemoryObjects() {
		this.mMemoryObjects.clear();
	}

	public boolean memoryObjectExists(String iKey) {
		return this.mMemoryObjects.containsKey(iKey);
	}

	/**
	 * Passes true and reads result.value once add returns. A missing file or a failed read prints
	 * the error and leaves result.value as the holder was created.
	 */
	public Object getDiskObject(final String key) {
		final ValueHolder result = new ValueHolder();
		this.getTaskManager().add(new Runnable() {
			public void run() {
				KeyedStore.this.createDiskPathIfNeeded();

				FileInputStream fis = null;
				ObjectInputStream ois;
				try {
					fis = Files.getInputStream(KeyedStore.this.getFilePath(key));
					ois = new ObjectInputStream(fis);
					result.value = ois.readObject();
					ois.close();
				} catch (Throwable e) {
					e.printStackTrace();
					if (fis != null) {
						try { fis.close(); } catch (Throwable t) { t.printStackTrace(); }
					}
				}
			}
		}, true);
		return result.value;
	}

	/**
	 * A null value means delete. Otherwise removal of the old file is queued first, then the
	 * object is written by Java serialization; a value that can't be serialized fails the write,
	 * and the partial file is deleted.
	 */
	public void setDiskObject(final String key, final Object value) {
		this.getTaskManager().add(new Runnable() {
			public void run() {
				if (value != null) {
					KeyedStore.this.removeDiskObject(key);
					// Dropped so the next diskObjectExists checks the file again rather than
					// trusting the set.
					KeyedStore.this.mExistingKeysOnDisk.remove(key);

					FileOutputStream fos = null;
					ObjectOutputStream os;
					try {
						fos = Files.getOutputStream(KeyedStore.this.getFilePath(key));
						os = new ObjectOutputStream(fos);
						os.writeObject(value);
						os.close();
					} catch (Throwable e) {
						e.printStackTrace();
						if (fos != null) {
							try { fos.close(); } catch (Throwable t) { t.printStackTrace(); }
							new File(KeyedStore.this.getFilePath(key)).delete();
						}
					}
				} else { KeyedStore.this.removeDiskObject(key); KeyedStore.this.mExistingKeysOnDisk.remove(key); }
			}
		}, false);
	}

	public void removeDiskObject(final String key) {
		this.getTaskManager().add(new Runnable() {
			public void run() {
				if (KeyedStore.this.diskObjectExists(key)) {
					try {
						new File(KeyedStore.this.getFilePath(key)).delete();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					KeyedStore.this.mExistingKeysOnDisk.remove(key);
				}
			}
		}, false);
	}

	/**
	 * Deletes every plain file in the store directory, including files written by setURLableData,
	 * since they live in the same directory.
	 */
	public void removeAllDiskObjects() {
		this.getTaskManager().add(new Runnable() {
			public void run() {
				for (File child : new File(KeyedStore.this.mPath).listFiles()) {
					if(!child.isDirectory()) {
						try {
							child.delete();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
				KeyedStore.this.mExistingKeysOnDisk.clear();
			}
		}, false);
	}

	/**
	 * Answers from mExistingKeysOnDisk first; otherwise it checks the file and remembers a hit.
	 * Any exception counts as absent.
	 */
	public boolean diskObjectExists(final String iKey) {
		final ValueHolder result = new ValueHolder(); result.value = false;
		this.getTaskManager().add(new Runnable() {
			public void run() {
				try {
					if (KeyedStore.this.mExistingKeysOnDisk.contains(iKey)) {
						result.value = true;
					} else if (new File(KeyedStore.this.getFilePath(iKey)).exists()) {
						KeyedStore.this.mExistingKeysOnDisk.add(iKey);
						result.value = true;
					}
				} catch (Throwable e) {
					e.printStackTrace();
					result.value = false; return;
				}
			}
		}, true);
		return (Boolean) result.value;
	}

	/**
	 * Disk objects live at the hashed key with no extension.
	 */
	public String getFilePath(String iKey) {
		return this.mPath + "/" + this.getHashWithKey(iKey);
	}

	public String getHashWithKey(String iKey) {
		String hash = (String) sHashes.get(iKey);
		if(hash == null) { hash = MD5.encode(iKey); sHashes.put(iKey, hash); }
		return hash;
	}

	/**
	 * Example: key "Logo.PNG" gives a file URI for mPath + "/" + hash + ".png". When no extension
	 * matches, the path equals getFilePath, so URLable data and a disk object under the same key
	 * share one file. A null key returns null.
	 */
	public String getURL(String iKey) {
		if(iKey != null) {
			String ext = "";
			String keyLower = iKey.toLowerCase();
			for(String e : sExtensions) {
				if(keyLower.endsWith(e)) { ext = e; break; }
			}
			return Uri.fromFile(new File(this.getFilePath(iKey) + ext)).toString();
		}
		return null;
	}

	/**
	 * Runs on the caller's thread, not the task manager. A null stream only removes the old data.
	 * The input stream is closed in every case; a failed copy also deletes the partial file.
	 */
	public void setURLableData(String iKey, InputStream iInputStream) {
		this.createDiskPathIfNeeded();
		if(iInputStream != null) {
			this.removeURLableData(iKey);
			FileOutputStream fstream = null;
			try {
				fstream = new FileOutputStream(Uri.parse(this.getURL(iKey)).getPath());
				BufferedOutputStream out = new BufferedOutputStream(fstream);
				// Copies one byte per read call; only the output side is buffered.
				while(true) {
					int data = iInputStream.read();
					if (data == -1)
						break;
					else
						out.write(data);
				}
				out.close();
				// Cleared after a successful close so that, if closing the input then throws, the
				// catch does not delete the finished file.
				fstream = null;
				iInputStream.close();
			} catch (Throwable e) {
				e.printStackTrace();
				if (fstream != null) {
					try { fstream.close(); } catch (Throwable t) { t.printStackTrace(); }
					new File(Uri.parse(this.getURL(iKey)).getPath()).delete();
				}
				try { iInputStream.close(); } catch (Throwable t) { t.printStackTrace(); }
			}
		} else {
			this.removeURLableData(iKey);
		}
	}

	/**
	 * The delete runs on the caller's thread, but the existence check goes through the task
	 * manager.
	 */
	public void removeURLableData(String iKey) {
		if(this.URLableDataExists(iKey)) {
			try {
				new File(Uri.parse(this.getURL(iKey)).getPath()).delete();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public boolean URLableDataExists(final String iKey) {
		final ValueHolder holder = new ValueHolder();
		this.getTaskManager().add(new Runnable() {
			public void run() {
				try {
					holder.value = new File(Uri.parse(KeyedStore.this.getURL(iKey)).getPath()).exists();
				} catch (Throwable e) {
					e.printStackTrace();
					holder.value = false;
				}
			}
		}, true);
		return (Boolean) holder.value;
	}

	///////////////////////
	// Public methods
	///////////////////////

	public Object get(String iKey) {
		// Memory is checked first, and a null there (missing or stored as null) falls through to
		// disk. A disk hit is not copied back into memory.
		Object value = null;
		if(this.mUseMemory) {
			value = this.getMemoryObject(iKey);
			if(value != null) return value;
		}
		if(this.mUseDisk) {
			value = this.getDiskObject(iKey);
		}
		return value;
	}

	/**
	 * The memory copy is set at once, while the disk write is only queued and may land later.
	 */
	public void put(String iKey, Object iObject) {
		if(this.mUseMemory) {
			this.setMemoryObject(iKey, iObject);
		}
		if(this.mUseDisk) {
			this.setDiskObject(iKey, iObject);
		}
	}

	public void remove(String iKey) {
		if(this.mUseMemory) {
			this.removeMemoryObject(iKey);
		}
		if(this.mUseDisk) {
			this.removeDiskObject(iKey);
		}
	}

	public boolean containsKey(String iKey) {
		// Short-circuits, so the disk check, which waits on the task manager, runs only when
		// memory misses.
		return (this.mUseMemory && this.memoryObjectExists(iKey)) || (this.mUseDisk && this.diskObjectExists(iKey));
	}

	public void clear() {
		if(this.mUseMemory) {
			this.removeAllMemoryObjects();
		}
		if(this.mUseDisk) {
			this.removeAllDiskObjects();
		}
	}

	///////////////////////
	// Services
	///////////////////////

	public Context getContext() {
		return ML451Activity.getCurrent();
	}

	public TaskManager getTaskManager() {
		return TaskManager.byName("mlkeyedstore");
	}
}
