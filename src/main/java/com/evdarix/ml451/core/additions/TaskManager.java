/*
 * Runs work on named single-thread executors, one per manager, on a main-thread wrapper, and on a
 * shared five-thread pool. Managers are registered by name and by worker thread id, so byName
 * creates or reuses one and current finds the manager that owns the calling thread. add runs work
 * inline when the caller is already on the target thread; otherwise it queues the work, and can
 * block the caller on a latch until the work finishes. init must run first: it records the main
 * thread, creates the maps and registers the main manager.
 */
package com.evdarix.ml451.core.additions;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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

public class TaskManager {

	/*
	 * for each "TaskManager" there is a corresponding thread (1:1 relationship)
	 * the "name" of the "TaskManager" is the name assigned to its thread
	 * the "add" method adds a new operation to the execution line
	 */

	/* globals */
	private static ConcurrentHashMap<String, TaskManager> sTaskManagerMap;
	/**
	 * Holds the same managers, keyed by worker thread id; lookups here lock sTaskManagerMap.
	 */
	private static ConcurrentHashMap<Long, TaskManager> sTaskManagerMapById;
	private static GlobalAsyncTaskManagerPoolExecutor sGlobalExecutor = new GlobalAsyncTaskManagerPoolExecutor();
	private static Handler sMainThreadHandler;
	private static Long sMainThreadId;
	private static TaskManager sMainTaskManager;

	/* variables */
	protected final Object mSync = new Object();
	protected final Object mLock = new Object();
	protected final Object mWaitingLock = new Object();
	protected Thread mThread = null;
	protected String mName;
	protected TaskManagerPoolExecutor mExecutor = null;
	/**
	 * Threads currently blocked in add waiting on this manager, guarded by locking the set itself.
	 */
	protected Set<Thread> mWaitingStack = new HashSet<Thread>();
	protected Timer mTimer = new Timer();
	protected volatile boolean mWaiting = false;

	/* constructor */
	public TaskManager() {}

	public TaskManager(String name) {
		this.mName = name;

		// A "DashboardActivityStop" notification stops this manager.
		NotificationCenter.defaultCenter().addObserver("DashboardActivityStop", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object info) {
				TaskManager.this.stop();
			}
		});

		// The constructor blocks until the first task has run on the pool thread, so mThread is
		// set before byName reads its id.
		final CountDownLatch latch = new CountDownLatch(1);

		this.mExecutor = new TaskManagerPoolExecutor();
		this.mExecutor.execute(new Runnable() {
			public void run() {
				TaskManager.this.mThread = Thread.currentThread();
				TaskManager.this.mThread.setName(TaskManager.this.mName);
				latch.countDown();
			}
		});

		try {
			latch.await();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}


		// enqueue an empty task every second
		this.mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer has its own thread, so this add always takes the queued path; it runs
				// until stop cancels the timer.
				TaskManager.this.add(new Runnable() {
					@Override
					public void run() {
					}
				}, false);
			}
		}, 1000, 1000);
	}

	// initialization
	public static void init() {
		if( TaskManager.sMainThreadId == null ) {
			TaskManager.sMainThreadId = Looper.getMainLooper().getThread().getId();
		}

		if( TaskManager.sMainThreadHandler == null ) {
			// The no-argument Handler binds to the calling thread's Looper, so MainTaskManager
			// posts reach the main thread only when init is called there.
			TaskManager.sMainThreadHandler = new Handler();
		}

		if( TaskManager.sTaskManagerMap == null ) {
			TaskManager.sTaskManagerMap = new ConcurrentHashMap<String, TaskManager>();
		}

		if( TaskManager.sTaskManagerMapById == null ) {
			TaskManager.sTaskManagerMapById = new ConcurrentHashMap<Long, TaskManager>();
		}

		if( TaskManager.sMainTaskManager == null ) {
			// The maps are created before this because the MainTaskManager constructor registers
			// itself in both.
			TaskManager.sMainTaskManager = new MainTaskManager();
			TaskManager.main();
		}
	}

	// execution on the global pool
	public static void execute(Runnable runnable) {
		if( TaskManager.sGlobalExecutor == null ) {
			init();
		}

		// At most five tasks run at once, and the rest wait in the pool's unbounded queue.
		synchronized( TaskManager.sGlobalExecutor ) {
			TaskManager.sGlobalExecutor.execute(runnable);
		}
	}

	// stop all task managers
	public static void killAll() {
		if( TaskManager.sTaskManagerMap == null ) {
			init();
		}

		synchronized( TaskManager.sTaskManagerMap ) {
			// ConcurrentHashMap lets stop remove entries during this loop; the main manager has no
			// executor, so its stop returns at once and it stays registered.
			for( String key : TaskManager.sTaskManagerMap.keySet() ) {
				TaskManager r = TaskManager.sTaskManagerMap.get(key);
				r.stop();
			}
		}
	}

	public static boolean areBackgroundThreadsRunning() {
		try {
			synchronized(TaskManager.sTaskManagerMap) {
				// The count must exceed one because the main manager stays in the map; before
				// init, the null map throws and the catch returns false.
				return TaskManager.sTaskManagerMap.size() > 1;
			}
		} catch(Throwable t) {
			return false;
		}
	}

	// ----
	public static TaskManager byName(String name) {
		if( TaskManager.sTaskManagerMap == null ) {
			init();
		}

		TaskManager r;

		synchronized(TaskManager.sTaskManagerMap) {
			r = TaskManager.sTaskManagerMap.get(name);
			if( r == null ) {
				// Creating under the map lock gives two callers asking for the same name a single
				// manager.
				r = new TaskManager(name);
				TaskManager.sTaskManagerMap.put(name, r);
				TaskManager.sTaskManagerMapById.put(r.mThread.getId(), r);
			}
		}

		return r;
	}

	public static TaskManager byThreadId(Long id) {
		if( TaskManager.sTaskManagerMap == null ) {
			init();
		}

		synchronized(TaskManager.sTaskManagerMap) {
			return TaskManager.sTaskManagerMapById.get(id);
		}
	}

	public static TaskManager current() {
		Long id = Thread.currentThread().getId();
		// This is null when the calling thread belongs to no manager, such as a global pool thread
		// or a timer thread.
		TaskManager r = TaskManager.byThreadId(id);

		return r;
	}

	public static TaskManager main() {
		TaskManager r = TaskManager.byThreadId(TaskManager.sMainThreadId);

		return r;
	}

	/* methods */
	public void add(Runnable baseRunnable, boolean waitUntilDone) {
		Thread currentThread = Thread.currentThread();

		// Running inline on the worker avoids queuing behind itself and, with waitUntilDone,
		// waiting on itself forever.
		if( currentThread == this.mThread ) {
			baseRunnable.run();
		} else {
			if( waitUntilDone ) {
				boolean insideWaitingStack;
				synchronized (this.mWaitingStack) {
					insideWaitingStack = this.mWaitingStack.contains(currentThread);
				}
				// A caller already recorded as waiting runs the task itself instead of queueing it
				// again.
				if( insideWaitingStack ) {
					Log.e("451", "THREAD " + Thread.currentThread().getName() + " IS ALREADY LOCKED");
					baseRunnable.run();
				} else {
					synchronized ( this.mWaitingStack ) {
						this.mWaitingStack.add(currentThread);
					}

					// a semaphore
					final CountDownLatch latch = new CountDownLatch(1);

					// the runnable wrapper
					final Runnable r = baseRunnable; // final copy for use inside the wrapper

					Runnable runnable = new Runnable() {
						public void run() {
							// finally releases the waiting caller even when the task throws; the
							// exception stays on the worker.
							try {
								r.run();
							} finally {
								latch.countDown(); // release the semaphore once done
							}
						}
					};

					// execution
					try {
						// Once stopped, the executor rejects the task before await, so the caller
						// returns at once and the task never runs. An interrupt ends the wait
						// early while the task may still run.
						TaskManager.this.mExecutor.execute(runnable);
						latch.await(); // wait for the latch to release before continuing
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					} catch (RejectedExecutionException ree) {
						Log.w("451", "Some actions have been rejected from executor pool");
					}

					synchronized (this.mWaitingStack) {
						this.mWaitingStack.remove(currentThread);
					}
				}
			} else {
				try {
					TaskManager.this.mExecutor.execute(baseRunnable);
				} catch ( RejectedExecutionException ree ) {
					Log.w("451", "Rejected execution of " + baseRunnable);
				}
			}
		}
	}

	private void stop() {
		if( this.mExecutor == null ) {
			return;
		}

		// shutdown lets already queued tasks finish but rejects later add calls, which are then
		// logged and dropped.
		this.mTimer.cancel();
		this.mTimer = null;
		this.mExecutor.shutdown();

		if( TaskManager.sTaskManagerMap == null ) {
			TaskManager.init();
		}

		synchronized(TaskManager.sTaskManagerMap) {
			// Only the name entry is removed, so a later byName with this name builds a fresh
			// manager and thread.
			TaskManager.sTaskManagerMap.remove(this.mName);
		}
	}

	// thread pool executor
	private static class TaskManagerPoolExecutor extends ThreadPoolExecutor {
		private TaskManagerPoolExecutor() {
			// One core thread and an unbounded queue run tasks one at a time in submission order.
			super(1, 1, Long.MAX_VALUE, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>());
		}
	}

	// global thread pool executor
	private static class GlobalAsyncTaskManagerPoolExecutor extends ThreadPoolExecutor {
		private GlobalAsyncTaskManagerPoolExecutor() {
			// With an unbounded queue the pool never grows past its five core threads.
			super(5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
	}

	// main task manager
	private static class MainTaskManager extends TaskManager {
		/**
		 * Uses the no-argument superclass constructor, so it has no executor and schedules no
		 * timer task; work goes through the main-thread Handler.
		 */
		private MainTaskManager() {
			this.mName = "main";
			this.mThread = Looper.getMainLooper().getThread();

			synchronized(TaskManager.sTaskManagerMap) {
				TaskManager.sTaskManagerMap.put(this.mName, this);
				TaskManager.sTaskManagerMapById.put(this.mThread.getId(), this);
			}
		}

		@Override
		public void add(Runnable baseRunnable, boolean waitUntilDone) {
			if( TaskManager.sMainThreadHandler == null ) {
				TaskManager.init();
			}

			Thread currentThread = Thread.currentThread();

			if( currentThread == this.mThread ) {
				baseRunnable.run();
			} else {
				if( waitUntilDone ) {
					boolean insideWaitingStack;

					synchronized ( this.mWaitingStack ) {
						insideWaitingStack = this.mWaitingStack.contains(currentThread);
					}

					if( insideWaitingStack ) {
						baseRunnable.run();
					} else {
						// a semaphore
						final CountDownLatch latch = new CountDownLatch(1);

						// the runnable wrapper
						final Runnable r = baseRunnable; // final copy for use inside the wrapper

						Runnable runnable = new Runnable() {
							public void run() {
								r.run();
								latch.countDown(); // release the semaphore once done
							}
						};

						// execution
						TaskManager.sMainThreadHandler.post(runnable);

						try {
							latch.await(); // wait for the latch to release before continuing
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}

						synchronized (this.mWaitingStack) {
							this.mWaitingStack.remove(currentThread);
						}
					}
				} else {
					// The runnable is queued on the main thread's message loop, and add returns at
					// once.
					TaskManager.sMainThreadHandler.post(baseRunnable);
				}
			}
		}
	}
}
