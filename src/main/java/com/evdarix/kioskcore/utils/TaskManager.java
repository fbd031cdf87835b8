/*
 * Runs work on named single-thread workers and on the Android main thread, and keeps a global pool
 * for fire-and-forget jobs. A static registry maps each worker's name and thread id to its
 * manager, so byName creates a worker once and current finds the manager that owns the calling
 * thread. add either runs a task inline on the owning thread, queues it, or queues it and blocks
 * until it finishes. init must run first, on the main thread, because it builds the registry that
 * every lookup reads.
 */
package com.evdarix.kioskcore.utils;

import android.os.Handler;
import android.util.Log;

import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskManager
{
	// -- POOL EXECUTOR --

	private static class GlobalAsyncTaskManagerPoolExecutor
		extends ThreadPoolExecutor
	{
		private GlobalAsyncTaskManagerPoolExecutor()
		{
			// A ThreadPoolExecutor only grows past its core size when the queue refuses a task,
			// and an unbounded queue never refuses one, so jobs passed to execute run one after
			// another on one thread.
			super(1, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
	}

	private static GlobalAsyncTaskManagerPoolExecutor sGlobalExecutor = new GlobalAsyncTaskManagerPoolExecutor();

	private static class TaskManagerPoolExecutor
		extends ThreadPoolExecutor
	{
		private TaskManagerPoolExecutor()
		{
			// One worker per manager, and core threads do not time out by default, so queued tasks
			// run in FIFO order on that thread.
			super(1, 1, Long.MAX_VALUE, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>());
		}
	}

	// -- ATTRIBUTES --

	protected final Object mSync = new Object();
	protected final Object mLock = new Object();
	protected final Object mWaitingLock = new Object();

	protected Thread mThread = null;
	protected TaskManagerPoolExecutor mExecutor = null;
	/**
	 * Threads currently blocked in add with wait set; guarded by synchronizing on the set itself.
	 */
	protected Set<Thread> mWaitingStack = new HashSet<>();
	protected volatile boolean mWaiting = false;
	protected Timer mTimer = new Timer();
	protected String mName;
	private static Long sMainThreadId;
	private static Handler sMainThreadHandler;
	private static ConcurrentHashMap<String, TaskManager> sTaskManagerMap;
	private static ConcurrentHashMap<Long, TaskManager> sTaskManagerMapById;
	private static TaskManager sMainTaskManager;

	// -- PUBLIC METHODS --

	public TaskManager()
	{ }

	public static void init()
	{
		// The calling thread becomes the main thread, and the no-argument Handler binds to its
		// Looper, so this must be called on a thread that has one.
		sMainThreadId = Thread.currentThread().getId();
		sMainThreadHandler = new Handler();
		sTaskManagerMap = new ConcurrentHashMap<>();
		sTaskManagerMapById = new ConcurrentHashMap<>();
		sMainTaskManager = new MainTaskManager();

		TaskManager.main();
	}

	public static void execute(Runnable r)
	{
		synchronized (sGlobalExecutor)
		{
			sGlobalExecutor.execute(r);
		}
	}

	public static void killAll()
	{
		synchronized (sTaskManagerMap)
		{
			for (String name : sTaskManagerMap.keySet())
			{
				TaskManager tm = sTaskManagerMap.get(name);

				if (tm != sMainTaskManager)
				{
					tm.stop();
				}
			}
		}
	}

	public static boolean areBackgroundThreadsRunning()
	{
        boolean result;

        try
        {
			synchronized (sTaskManagerMap)
			{
				// The main manager stays registered under main, so a size above one means at least
				// one named worker exists; before init the map is null, the synchronized block
				// throws, and the catch reports false.
				result = sTaskManagerMap.size() > 1;
			}
        }
        catch (Throwable th)
        {
            result = false;
        }

        return result;
	}

	public TaskManager(String tmName)
	{
		mName = tmName;

		KioskCoreContext.defaultContext().addOnStopHandler(new Runnable() {
			@Override
			public void run()
			{
				stop();
			}
		});

		// The latch holds the constructor until the worker has stored itself in mThread, which
		// byName reads right after construction to index the manager by thread id.
		final CountDownLatch runningLatch = new CountDownLatch(1);

		mExecutor = new TaskManagerPoolExecutor();
		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				mThread = Thread.currentThread();
				mThread.setName(mName);

				runningLatch.countDown();
			}
		});
		try
		{
			runningLatch.await();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Posts an empty task every second to keep the worker thread busy
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				add(new Runnable() {
					@Override
					public void run() {
					}
				}, false);
			}
		}, 1 * 1000, 1 * 1000);
	}

	private static class MainTaskManager extends TaskManager
	{
		private MainTaskManager()
		{
			mName = "main";
			mThread = Thread.currentThread();

			synchronized (sTaskManagerMap)
			{
				sTaskManagerMap.put(mName, this);
				sTaskManagerMapById.put(mThread.getId(), this);
			}
		}

		@Override
		public void add(Runnable r, boolean wait)
		{
			final Thread thread = Thread.currentThread();

			if (thread == mThread)
			{
				r.run();
			}
			else
			{
				if (wait)
				{
					boolean isInsideWaitingStack;

					synchronized (mWaitingStack)
					{
						isInsideWaitingStack = mWaitingStack.contains(thread);
					}

					if (isInsideWaitingStack)
                    {
                        r.run();
                    }
					else
					{
						final CountDownLatch latch = new CountDownLatch(1);
						final Runnable baseRunnable = r;
						Runnable rr = new Runnable() {
							@Override
							public void run()
							{
								try
								{
									baseRunnable.run();
								}
								finally
								{
									latch.countDown();
								}
							}
						};

						// The task is posted to the main Looper and the caller sleeps on the
						// latch, which the wrapper counts down in finally so a throwing task still
						// releases it.
						sMainThreadHandler.post(rr);
						try
						{
							latch.await();
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
							throw new RejectedExecutionException(e);
						}

						synchronized (mWaitingStack)
						{
							mWaitingStack.remove(thread);
						}
					}
				}
				else
				{
					sMainThreadHandler.post(r);
				}
			}
		}
	}

	/**
	 * The lookup and the creation both run under the map lock, so two threads asking for the same
	 * new name get one instance, registered in both maps.
	 */
	public static TaskManager byName(String name)
	{
		TaskManager tm;

		synchronized (sTaskManagerMap)
		{
			tm = sTaskManagerMap.get(name);
			if (tm == null)
			{
				tm = new TaskManager(name);

				sTaskManagerMap.put(name, tm);
				sTaskManagerMapById.put(tm.mThread.getId(), tm);
			}
		}

		return tm;
	}

	public static TaskManager byThreadId(Long id)
	{
		synchronized (sTaskManagerMap)
		{
			return sTaskManagerMapById.get(id);
		}
	}

	public static TaskManager current()
	{
		long threadId = Thread.currentThread().getId();

		return byThreadId(threadId);
	}

	public static TaskManager main()
	{
		TaskManager tm = byThreadId(sMainThreadId);

		return tm;
	}

	/**
	 * On the worker itself r runs inline, because queueing and then waiting there would block the
	 * only thread that could run it. Otherwise wait chooses between queue-and-return and
	 * queue-and-block.
	 */
	public void add(Runnable r, boolean wait)
	{
		final Thread thread = Thread.currentThread();

		if (thread == mThread)
		{
			r.run();
		}
		else
		{
			if (wait)
			{
				boolean isInsideWaitingStack;

				synchronized (mWaitingStack)
				{
					isInsideWaitingStack = mWaitingStack.contains(thread);
				}

                // A thread already recorded as waiting on this manager runs the task itself
                // instead of starting a second wait.
                if (isInsideWaitingStack)
                {
                    Log.e("451", "THREAD " + Thread.currentThread().getName() + " IS ALREADY LOCKED");
                    r.run();
                }
				else
				{
                    final CountDownLatch latch = new CountDownLatch(1);
                    final Runnable baseRunnable = r;
                    // Counting down in finally releases the caller even when the task throws, but
                    // the exception is not passed back to the caller.
                    Runnable rr = new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                baseRunnable.run();
                            }
                            finally
                            {
                                latch.countDown();
                            }
                        }
                    };

                    RuntimeException failure = null;

                    try
                    {
                        synchronized (mWaitingStack)
                        {
                            mWaitingStack.add(thread);
                        }

						mExecutor.execute(rr);
						latch.await();
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        failure = new RejectedExecutionException(e);
                    }
					catch (RejectedExecutionException e)
					{
						failure = e;
					}

					// The caller leaves the waiting set on every path, including rejection and
					// interruption, before any failure is rethrown.
					synchronized (mWaitingStack)
					{
						mWaitingStack.remove(thread);
					}

					if (failure != null)
					{
						throw failure;
					}
				}
			}
			else
			{
				mExecutor.execute(r);
			}
		}
	}

	// -- PRIVATE METHODS --

	private void stop()
	{
		// Shutdown lets tasks already queued finish but rejects new ones, and removing the name
		// lets a later byName build a fresh worker.
		mTimer.cancel();
		mTimer = null;

		mExecutor.shutdown();

		synchronized (sTaskManagerMap)
		{
			sTaskManagerMap.remove(mName);
		}
	}
}
