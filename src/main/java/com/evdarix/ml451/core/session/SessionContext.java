/*
 * Gives one consumer a numbered view of a shared Session, forwarding reads and writes to it. Every
 * read registers this context as dependent on the key, so the session can later invalidate it.
 * Each instance takes a number from a static counter and sits in a static registry, so byNumber
 * can find it until release drops it. run and invalidate each take their callback at most once and
 * queue it on a TaskManager, either the one set or TaskManager.main(). The queued callback runs
 * only if the weakly held owner still exists. Between startWatchingForChanges and
 * finishWatchingAndInvalidateIfChanged, values read are recorded and compared later.
 */
package com.evdarix.ml451.core.session;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.additions.object.SessionContextOwner;
import com.evdarix.ml451.lib.org.arakhne.util.ref.WeakValueHashMap;
import com.evdarix.ml451.v2.core.utils.NestedKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionContext extends ExtendedObject implements SessionReader {

	public interface SessionContextRunCallback {
		void run(Object owner, SessionContext context);
	}

	public interface SessionContextInvalidateCallback {
		void invalidate(Object owner, SessionContext context);
	}

	/**
	 * Returns null for a number never issued or one whose context has already been released, since
	 * release removes the registry entry.
	 */
	public static SessionContext byNumber(Integer number) {
		final SessionContext context = sContextReferences.get(number);
		return context;
	}

	/**
	 * The owner is held weakly, so this context does not keep it alive; once it is collected,
	 * queued callbacks skip calling back.
	 */
	public void setOwner(Object owner) {
		mOwner = new WeakReference<Object>(owner);
	}

	public Object getOwner() {
		return mOwner == null ? null : mOwner.get();
	}

	public void setTaskManager(TaskManager taskManager) {
		synchronized (this) {
			mTaskManager = taskManager;
		}
	}

	public void setOnRun(SessionContextRunCallback onRun) {
		mOnRun = onRun;
	}

	public void setOnInvalidate(SessionContextInvalidateCallback onInvalidate) {
		mOnInvalidate = onInvalidate;
	}

	public Integer getNumber() {
		return mNumber;
	}

	/**
	 * The number is taken and registered under the registry lock, so two contexts built at once
	 * never share a number; the first context gets 1.
	 */
	public SessionContext(Session session, SessionContextRunCallback onRun, SessionContextInvalidateCallback onInvalidate) {
		mSession = session;
		mOnRun = onRun;
		mOnInvalidate = onInvalidate;
		synchronized (sContextReferences) {
			mNumber = sNextNumber++;
			sContextReferences.put(mNumber, this);
		}
	}

	@Override public Session getSession() {
		return mSession;
	}

	/**
	 * The dependency is registered before the read, so a later change to this key can reach the
	 * session's invalidation of this context. While watching, the value read is also recorded for
	 * the later comparison.
	 */
	@Override public Object get(String key) {
		mSession.addDependentContext(this, key);
		final Object value = mSession.get(key);
		if (mWatchedValues != null) mWatchedValues.put(key, value);
		return value;
	}

	/**
	 * Passes this context as the provider that NestedKey resolves the key against.
	 */
	public Object getForNestedKey(String key) {
		return new NestedKey(key).getValueFromProvider(this);
	}

	public Integer getParentContextNumber() {
		return mParent;
	}

	public void setParentContextNumber(Integer number) {
		mParent = number;
	}

	@Override public void put(String key, Object value) {
		mSession.put(key, value);
	}

	@Override public void remove(String key) {
		mSession.remove(key);
	}

	@Override public void putAll(Map<String, Object> map) {
		mSession.putAll(map);
	}

	/**
	 * The unlocked null check is only a fast exit. The recheck and clear inside the lock let just
	 * one of several concurrent callers take the callback, so each callback set is scheduled at
	 * most once.
	 */
	public void run() {
		if (mOnRun == null) {
			return;
		}

		SessionContextRunCallback onRun = null;

		synchronized (this) {
			if (mOnRun != null) {
				onRun = mOnRun;
				mOnRun = null;
			}
		}

		if (onRun == null) {
			return;
		}

		final SessionContextRunCallback onRunFinal = onRun;
		final SessionContext context = this;

		TaskManager taskManager = null;

		// The task manager is read under the same lock that setTaskManager uses, falling back to
		// the main one.
		synchronized (this) {
			taskManager = mTaskManager;
			if (taskManager == null) {
				taskManager = TaskManager.main();
			}
		}

		taskManager.add(new Runnable() {
			@Override public void run() {
				final Object owner = getOwner();
				if (owner != null) {
					onRunFinal.run(owner, context);
				}
			}
		}, false);
	}

	/**
	 * Uses the same take-once pattern as run. It also clears the run callback so a later run does
	 * nothing, and sets mInvalidated so release knows the session entry is removed here.
	 */
	public void invalidate() {
		if (mOnInvalidate == null) {
			return;
		}

		SessionContextInvalidateCallback onInvalidate = null;

		synchronized (this) {
			if (mOnInvalidate != null) {
				onInvalidate = mOnInvalidate;
				mOnInvalidate = null;
                mOnRun = null;
                mInvalidated = true;
			}
		}

		if (onInvalidate == null) {
			return;
		}

		final SessionContextInvalidateCallback onInvalidateFinal = onInvalidate;
		final SessionContext context = this;

		TaskManager taskManager = null;

		synchronized (this) {
			taskManager = mTaskManager;
			if (taskManager == null) {
				taskManager = TaskManager.main();
			}
		}

		taskManager.add(new Runnable() {
			@Override public void run() {
				final Object owner = getOwner();
				if (owner != null) {
					onInvalidateFinal.invalidate(owner, context);
				}
				// Session removal and release happen whether or not the owner survived, so an
				// invalidated context always leaves both the session and the registry.
				mSession.removeContext(context);
				context.release();
			}
		}, false);
	}

	/**
	 * Starts a fresh recording, discarding any earlier one.
	 */
	public void startWatchingForChanges() {
		mWatchedValues = new HashMap<String, Object>();
	}

	/**
	 * Stops at the first key whose recorded value differs from the session's current value. For
	 * example, reading "a" as 1 and then having "a" become 2 triggers invalidate. Recording ends
	 * before invalidate is called.
	 */
	public void finishWatchingAndInvalidateIfChanged() {
		Boolean invalidate = false;
		for (String key : mWatchedValues.keySet()) {
			if (!ExtendedObject.areEqual(mWatchedValues.get(key), mSession.get(key))) {
				invalidate = true;
				break;
			}
		}
		mWatchedValues = null;
		if (invalidate) invalidate();
	}

	@Override public String toString() {
		return super.toString() + " #" + mNumber;
	}

	/**
	 * Skips removeContext after invalidate, because the task queued there removes the context
	 * itself. The owner's context list is then updated through the task manager.
	 */
	@Override public boolean release() {
		boolean result = super.release();

		if (!mInvalidated) {
			mSession.removeContext(this);
		}

		synchronized (sContextReferences) {
			sContextReferences.remove(mNumber);
		}

		final Object owner = getOwner();

		if (owner instanceof SessionContextOwner) {
			final Runnable r = new Runnable() {
				@Override public void run() {
					((SessionContextOwner) owner).getContextList().remove(SessionContext.this);
				}
			};

			TaskManager taskManager = null;

			synchronized (this) {
				taskManager = mTaskManager;
				if (taskManager == null) {
					taskManager = TaskManager.main();
				}
			}

			if (taskManager != null) {
				taskManager.add(r, true);
			} else {
				r.run();
			}
		}

		return result;
	}

	/**
	 * The typed getters all go through get, so they too register dependencies and record watched
	 * values. The casts here fail for a value of another type, while null passes through.
	 */
	@Override public Map<String, Object> getMap(String key) {
		return (Map<String, Object>) get(key);
	}

	@Override public List<Object> getList(String key) {
		return (List<Object>) get(key);
	}

	@Override public int getInt(String key) {
		return Numbers.asInt(get(key));
	}

	@Override public float getFloat(String key) {
		return Numbers.asFloat(get(key));
	}

	@Override public long getLong(String key) {
		return Numbers.asLong(get(key));
	}

	@Override public boolean getBoolean(String key) {
		return Booleans.asBoolean(get(key));
	}

	@Override public String getString(String key) {
		return Strings.asString(get(key));
	}

	/**
	 * Changed only while holding the registry lock in the constructor.
	 */
	private static int sNextNumber = 1;
	private static final Map<Integer, SessionContext> sContextReferences = Collections.synchronizedMap(new WeakValueHashMap<Integer, SessionContext>());

	protected Session mSession;
	protected Integer mNumber;
	protected Integer mParent;
	protected WeakReference<Object> mOwner;
	protected SessionContextRunCallback mOnRun;
	protected SessionContextInvalidateCallback mOnInvalidate;
	protected ArrayList<String> mKeys = new ArrayList<String>();
	protected TaskManager mTaskManager;
    /**
     * Set by invalidate and read by release.
     */
    private boolean mInvalidated = false;
    /**
     * Non-null only between startWatchingForChanges and finishWatchingAndInvalidateIfChanged.
     */
    private HashMap<String, Object> mWatchedValues = null;
}
