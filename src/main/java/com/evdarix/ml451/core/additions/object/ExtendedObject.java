/*
 * Ties repeating timers, notification observers, reactive session contexts and lazily created
 * related-object storage to one object, and tears them all down in release. Each timer is recorded
 * twice: in this instance's map, and in a static registry keyed by ids shared across all
 * instances, so clearAllObjectIntervals can cancel every timer at once. Observer removal and
 * context ownership use mOwner, which is either this object or the owner passed to the
 * constructor. After release, setInterval, observeNotification and addReactiveCallback do nothing.
 */
package com.evdarix.ml451.core.additions.object;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExtendedObject implements IntervalHolder, NotificationCenterAware, Releasable, SessionContextOwner, RelatedObjectsHolder {
	/**
	 * Set on the first observeNotification and never cleared, so the removal methods can skip the
	 * notification center when nothing was ever observed.
	 */
	private boolean mHasGotObservers = false;
	
	/**
	 * Created lazily by getRelatedObjectsList.
	 */
	private ArrayList<Object> mRelatedObjectsList;
	private HashMap<String, Object> mRelatedObjectsMap;
	
	/**
	 * Timers started by this instance, keyed by interval id. Created on the first setInterval, and
	 * always a subset of sIntervals.
	 */
	private HashMap<Integer, Timer> mIntervals;
	
	/**
	 * Timers of every instance, keyed by id. Also the lock that guards sLastInterval and every
	 * update to both timer maps.
	 */
	final private static HashMap<Integer, Timer> sIntervals = new HashMap<Integer, Timer>();
	/**
	 * Last id handed out. It is pre-incremented, so the first id is 1, and -1 is never a real id.
	 */
	private static int sLastInterval = 0;
	
	/**
	 * Atomic so that exactly one release call sees the false-to-true change.
	 */
	private AtomicBoolean mReleased = new AtomicBoolean(false);

	/**
	 * Stays null until getContextList is called, and is set back to null by
	 * removeAllReactiveContextes.
	 */
	private HashSet<SessionContext> mContextList = null;

	/**
	 * What observers and session contexts are registered for: this object, or the view holding it
	 * (ExtendedView).
	 */
	private final Object mOwner;
	
	public ExtendedObject() {
		this.mOwner = this;
	}
	
	public ExtendedObject(Object owner) {
		this.mOwner = owner;
	}
	
	/**
	 * Identity first, which also makes two nulls equal. Numbers of different types are compared by
	 * float value, so Integer 2 and Double 2.0 are equal; anything else falls back to equals.
	 */
	public static boolean areEqual(Object o1, Object o2) {
	    if (o1 == o2) {
	        return true;
	    }
	    if (o1 == null || o2 == null) {
	        return false;
	    }
	    if (o1 instanceof Number && o2 instanceof Number) {
	        return ((Number) o1).floatValue() == ((Number) o2).floatValue();
	    }
	    return o1.equals(o2);
	}
	
	
	
	@Override
	public List<Object> getRelatedObjectsList() {
		// Double-checked creation under the lock on this, so concurrent first calls share one
		// list.
		if (this.mRelatedObjectsList == null) {
			synchronized (this) {
				if (this.mRelatedObjectsList == null) {
					this.mRelatedObjectsList = new ArrayList<Object>();
				}
			}
		}
		
		return this.mRelatedObjectsList;
	}
	
	@Override
	public Map<String, Object> getRelatedObjectsMap() {
		if (this.mRelatedObjectsMap == null) {
			synchronized (this) {
				if (this.mRelatedObjectsMap == null) {
					this.mRelatedObjectsMap = new HashMap<String, Object>();
				}
			}
		}
		
		return this.mRelatedObjectsMap;
	}
	
	
	
	@Override
	public void observeNotification(String notificationName, NotificationCenter.NotificationObserver notificationObserver) {
		// Ignored once released. The flag is set before registering, so later removal calls reach
		// the center.
		if (!this.isReleased()) {
			this.mHasGotObservers = true;
			
			NotificationCenter.defaultCenter().addObserver(notificationName, notificationObserver);
		}
	}
	
	@Override
	public void removeObserversForNotification(String notificationName) {
		if (mHasGotObservers) {
			// Removes observers for this name that belong to mOwner, not only those added through
			// this object.
			NotificationCenter.defaultCenter().removeObserverForNameAndOwner(notificationName, this.mOwner);
		}
	}
	
	@Override
	public void removeAllNotificationObservers() {
		if (mHasGotObservers) {
			NotificationCenter.defaultCenter().removeObserversOfOwner(this.mOwner);
		}
	}
	
	
	
	public static void clearAllObjectIntervals() {
		synchronized (sIntervals) {
			// Iterates over a copy of the keys, because removing from sIntervals while iterating
			// its key set would throw ConcurrentModificationException.
			List<Integer> intervalIds = new ArrayList<Integer>();
			
			intervalIds.addAll(sIntervals.keySet());
			
			for (int intervalId : intervalIds) {
				sIntervals.get(intervalId).cancel();
				
				sIntervals.remove(intervalId);
			}
		}
	}
	
	@Override
	public int setInterval(final TimerTask timerTask, long delay) {
		// Stays -1 when the object is already released.
		int intervalId = -1;
		
		if (!this.isReleased()) {
			if (this.mIntervals == null) {
				this.mIntervals = new HashMap<Integer, Timer>();
			}
			
			synchronized (sIntervals) {
				Timer timer = new Timer();
				
				// Incremented under the static lock, so concurrent callers on different instances
				// get distinct ids.
				intervalId = ++sLastInterval;
				
				// Repeats at a fixed delay, with the first run after the same delay: 500 means the
				// task first runs after 500 ms, then every 500 ms. Each call creates its own
				// Timer.
				timer.schedule(timerTask, delay, delay);
				
				this.mIntervals.put(intervalId, timer);
				
				sIntervals.put(intervalId, timer);
			}
		}
		
		return intervalId;
	}
	
	@Override
	public void clearInterval(int intervalId) {
		if (this.mIntervals != null) {
			synchronized (sIntervals) {
				// Ids that belong to another instance are ignored, even if they are present in
				// sIntervals.
				if (this.mIntervals.containsKey(intervalId)) {
					this.mIntervals.get(intervalId).cancel();
					
					this.mIntervals.remove(intervalId);
					
					sIntervals.remove(intervalId);
				}
			}
		}
	}
	
	@Override
	public void clearAllIntervals() {
		if (this.mIntervals != null) {
			synchronized (sIntervals) {
				// Iterates over a copy of the keys so entries can be removed inside the loop.
				for (int intervalId : new ArrayList<Integer>(this.mIntervals.keySet())) {
					this.mIntervals.get(intervalId).cancel();
					
					this.mIntervals.remove(intervalId);
					
					sIntervals.remove(intervalId);
				}
			}
		}
	}
	
	
	
	@Override
	public HashSet<SessionContext> getContextList() {
		if (this.mContextList != null) {
			return this.mContextList;
		}
		
        // Same double-checked creation as the related-object getters, locking on this.
        synchronized (this) {
            if (this.mContextList != null) {
                return this.mContextList;
            }
            
            this.mContextList = new HashSet<SessionContext>();
        }
        
        return this.mContextList;
    }
	
	@Override
	public SessionContext addReactiveCallback(final SessionContext.SessionContextRunCallback callback, final Session session) {
		SessionContext context = null;
				
		if (!this.isReleased()) {
			// A fresh context is made for each registration and run, including each
			// re-registration after invalidation.
			context = session.getNewContextForSession();
			
			context.setTaskManager(TaskManager.current());
			context.setOwner(this.mOwner);
			context.setOnRun(callback);
			// When the context is invalidated, it is released and the same callback is registered
			// again on a new context, so the callback keeps re-running until it is removed. After
			// release, the re-registration returns null and the chain stops.
			context.setOnInvalidate(new SessionContext.SessionContextInvalidateCallback() {
				@Override
				public void invalidate(Object owner, SessionContext sessionContext) {
					sessionContext.release();
					
					addReactiveCallback(callback, session);
				}
			});
			
			final SessionContext addedContext = context;
			
			// Adding to the context list is queued on the session's task manager rather than done
			// inline, so the context may run before it appears in the list.
			context.getSession().getTaskManager().add(new Runnable() {
				@Override
				public void run() {
					getContextList().add(addedContext);
				}
			}, true);
			
			// Runs the callback once immediately after setup.
			context.run();
		}
		
		return context;
    }
	
	@Override
	public void removeReactiveContext(SessionContext context) {
		// Detaches the hooks before releasing, so the context can no longer call back into this
		// object, in particular through the invalidate hook that would create a new context. The
		// context is not removed from mContextList here.
		context.setOnInvalidate(null);
    	context.setOnRun(null);
    	context.setOwner(null);
    	context.setTaskManager(null);
    	
    	context.release();
    }
	
	@Override
    public void removeAllReactiveContextes() {
    	if (this.mContextList != null) {
	    	for (SessionContext context : this.getContextList()) {
	    		this.removeReactiveContext(context);
	    	}
	    	
	    	
	        // The whole set is dropped rather than emptied; the next getContextList call creates a
	        // new one.
	        synchronized (this) {
	        	this.mContextList = null;
	        }
    	}
    }
	
	@Override
	public boolean release() {
		// True only for the first call. Cleanup still runs on every call, and each cleanup step
		// does nothing when there is nothing left to clear.
		boolean hasJustBeenReleased = this.mReleased.compareAndSet(false, true);
		
		this.clearAllIntervals();
		this.removeAllNotificationObservers();
		
		this.removeAllReactiveContextes();
		
		return hasJustBeenReleased;
	}
	
	public boolean isReleased() {
		boolean isReleased;
		

		isReleased = this.mReleased.get();
		
		
		return isReleased;
	}
}
