/*
 * Routes named notifications from posters to observer callbacks, inside named centers kept in a
 * process-wide registry. byName creates each center once. addObserver files an observer under a
 * notification name and under the object that owns it. post runs every observer filed under a name
 * whose owner is still reachable, and unregisters those whose owner was collected. Owners are held
 * only weakly, both by each observer and as keys of the per-owner index, so registering does not
 * keep an owner alive. A shared timer, started by start, periodically drains the queue that
 * collected owners' references are enqueued on.
 */
package com.evdarix.ml451.core.additions;

import com.evdarix.ml451.lib.org.arakhne.util.ref.WeakArrayList;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationCenter
{
    // Static stuff
    private final static ConcurrentHashMap<String, NotificationCenter> sCenters        = new ConcurrentHashMap<String, NotificationCenter>();
    /**
     * Created during class initialization, after the registry above is set; killAll nulls it and
     * defaultCenter then recreates it through byName.
     */
    private static NotificationCenter                                  sDefaultCenter  = byName("default");
    private final static ReferenceQueue<Object>                        sOwnersReferenceQueue;
    /**
     * One timer per process, shared by every center; stop replaces it because a cancelled Timer
     * cannot schedule tasks again.
     */
    private static Timer                                               sTimer;
    /**
     * Keeps start from scheduling a second cleanup task on the same timer.
     */
    private static boolean                                             sTimerRunning;
    
    static
    {
        sOwnersReferenceQueue = new ReferenceQueue<Object>();
        sTimer = new Timer();
        sTimerRunning = false;
    }
    
    public static final NotificationCenter defaultCenter()
    {
        // Null only after killAll; a fresh center is then registered under the same name, since
        // killAll also emptied the registry.
        if(sDefaultCenter == null)
        {
            if(sTimer == null)
            {
                sTimer = new Timer();
            }
            
            sDefaultCenter = byName("default");
        }
        
        return sDefaultCenter;
    }
    
    /**
     * Discards each reference already enqueued for an owner that has been collected, returning
     * once poll finds the queue empty.
     */
    public static void cleanup()
    {
        Reference< ? extends Object > ref = sOwnersReferenceQueue.poll();

        while(ref != null)
        {
            ref = sOwnersReferenceQueue.poll();
        }
    }
    
    /**
     * Only the default center is emptied; other named centers are just unregistered, so later
     * byName calls create new, empty ones while old instances keep their observers.
     */
    public static void killAll()
    {
        if(sCenters != null)
        {
            sCenters.clear();
        }
        
        if(sDefaultCenter != null)
        {
            sDefaultCenter.kill();
            sDefaultCenter = null;
        }
        
        NotificationCenter.cleanup();
    }

    /**
     * Leaves the center without either index, so it must not be used for adding, posting or
     * removing afterwards.
     */
    public void kill()
    {
        synchronized(mObserversByKey)
        {
            if(mObserversByKey != null)
            {
                mObserversByKey.clear();
                mObserversByKey = null;
            }
        }
        
        synchronized(mObserversByOwner)
        {
            if(mObserversByOwner != null)
            {
                mObserversByOwner.clear();
                mObserversByOwner = null;
            }
        }
    }
    
    
    public static NotificationCenter byName(String name)
    {
        NotificationCenter c;
        
        // Lookup and insert happen under one lock, so two threads asking for the same new name get
        // the same center; the constructor's duplicate check also runs inside this lock, before
        // put, so it passes here.
        synchronized(sCenters)
        {
            c = sCenters.get(name);
            
            if(c == null)
            {
                c = new NotificationCenter(name);
                
                sCenters.put(name, c);
            }
        }
        
        return c;
    }

    private ConcurrentHashMap<String, List<NotificationObserver>> mObserversByKey;
    private Map<Object, Set<NotificationObserver>>                mObserversByOwner;

    /**
     * Private, so centers come only from byName.
     */
    private NotificationCenter(String name)
    {
        mObserversByKey = new ConcurrentHashMap<String, List<NotificationObserver>>();

        // Weak keys let an owner's entry disappear once the owner is collected; the synchronized
        // wrapper serializes single calls on the map.
        mObserversByOwner = Collections.synchronizedMap(new WeakHashMap<Object, Set<NotificationObserver>>());
        
        synchronized(sCenters)
        {
            if(sCenters.containsKey(name) == true)
            {
                throw new RuntimeException("a notification center already exists with name " + name);
            }
        }
    }
    
    public void post(String name, Object info)
    {
        List< NotificationObserver > observers = null;
        
        synchronized(mObserversByKey)
        {
            if(mObserversByKey.containsKey(name) == true)
            {
                observers = mObserversByKey.get(name);
            }
        }
        
        if(observers != null)
        {
            // Iterates a copy so observers can add or remove observers from inside run without
            // disturbing this loop.
            List< NotificationObserver > observers1 = new ArrayList<NotificationObserver>(observers);
            WeakReference<Object> ref;
            
            for(NotificationObserver observer : observers1)
            {
                ref = observer.owner;
                
                // An observer whose owner was collected, or was null when the observer was
                // constructed, is unregistered instead of run.
                if(ref.get() != null)
                {
                    observer.run(info);
                }
                else
                {
                    removeObserver(observer);
                }
            }
        }
    }
    
    public void post(String name)
    {
        post(name, null);
    }
    
    /**
     * Links the observer to this center, the name and its owner, and returns it. Adding it to a
     * second center throws; adding it again to this center is allowed, and observer.names records
     * each name once.
     */
    public NotificationObserver addObserver(String name, NotificationObserver observer)
    {
        synchronized(mObserversByKey)
        {
            if((observer.center != null) && (observer.center != this))
            {
                throw new RuntimeException("observer " + observer + " is already linked to another notification center");
            }
            
            if(mObserversByKey.containsKey(name) == false)
            {
                // Name lists are created lazily, when a name gets its first observer.
                mObserversByKey.put(name, Collections.synchronizedList(new WeakArrayList<NotificationObserver>()));
            }
            
            mObserversByKey.get(name).add(observer);
            observer.names.add(name);
            observer.center = this;
            
            WeakReference<Object> ref = observer.owner;
            
            if(ref != null)
            {
                Object owner = ref.get();
                
                if(owner != null)
                {
                    // An observer whose owner is already gone is filed by name only; the next post
                    // of that name unregisters it.
                    if(mObserversByOwner.get(owner) == null)
                    {
                        mObserversByOwner.put(owner, Collections.newSetFromMap(new ConcurrentHashMap<NotificationObserver, Boolean>()));
                    }
                    
                    mObserversByOwner.get(owner).add(observer);
                }
            }
            
            return observer;
        }
    }
    
    /**
     * Returns a copy, or an empty immutable list for an unknown owner, so callers such as
     * removeObserversOfOwner can remove observers while iterating.
     */
    public List<NotificationObserver> getObserversForOwner(Object owner)
    {
        synchronized(mObserversByKey)
        {
            Set< NotificationObserver > set = mObserversByOwner.get(owner);
            List< NotificationObserver > list;
            
            if(set == null)
            {
                list = Collections.emptyList();
            }
            else
            {
                list = new ArrayList< NotificationObserver >(set);
            }
            
            return list;
        }
    }
    
    /**
     * Each observer of the owner that listens to name is unregistered from all of its names, not
     * only this one.
     */
    public void removeObserverForNameAndOwner(String name, Object owner)
    {
        synchronized(mObserversByKey)
        {
            for(NotificationObserver observer : getObserversForOwner(owner))
            {
                if((observer != null) && (observer.names.contains(name) == true))
                {
                    removeObserver(observer);
                }
            }
        }
    }
    
    /**
     * Undoes addObserver: takes the observer out of every name list it joined and out of its
     * owner's set, deletes that set once it is empty, and clears the link so it can be added to
     * another center.
     */
    public void removeObserver(NotificationObserver observer)
    {
        synchronized(mObserversByKey)
        {
            for(String name : observer.names)
            {
                mObserversByKey.get(name).remove(observer);
                // names is a concurrent set, so removing from it while iterating does not throw.
                observer.names.remove(name);
            }
            
            if(observer.owner != null)
            {
                Object owner = observer.owner.get();
                Set< NotificationObserver >  set   = mObserversByOwner.get(owner);
                
                if(set != null)
                {
                    set.remove(observer);
                    
                    if(set.size() == 0)
                    {
                        mObserversByOwner.remove(owner);
                    }
                }
                
                observer.center = null;
            }
        }
    }
    
    /**
     * Removes a single name; when that was the observer's last name it is fully unregistered as
     * above.
     */
    public void removeObserver(NotificationObserver observer, String name)
    {
        synchronized(mObserversByKey)
        {
            List<NotificationObserver> list = mObserversByKey.get(name);
            
            if(list != null)
            {
                list.remove(observer);
                observer.names.remove(name);
                
                if(observer.names.size() == 0)
                {
                    removeObserver(observer);
                }
            }
        }
    }
    
    public void removeObserversOfOwner(Object owner)
    {
        synchronized(mObserversByKey)
        {
            List< NotificationObserver > observers = getObserversForOwner(owner);
        
            for(NotificationObserver observer : observers)
            {
                removeObserver(observer);
            }
        }
    }
    
    /**
     * Schedules cleanup every 5000 ms after a first 5000 ms delay; the timer is shared, so any
     * center starts it for all, and a second call while running does nothing.
     */
    public void start()
    {
        synchronized(sTimer)
        {
            if(sTimerRunning == false)
            {
                sTimerRunning = true;
                
                sTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        NotificationCenter.cleanup();
                    }
                }, 5000, 5000);
            }
        }
    }
    
    /**
     * Cancels the shared timer and installs a new one so a later start can schedule again.
     */
    public void stop()
    {
        Timer timer = sTimer;
        
        if(timer != null)
        {
            synchronized(timer)
            {
                if(sTimerRunning == true)
                {
                    sTimerRunning = false;
                    timer.cancel();
                    sTimer = new Timer();
                }
            }
        }
    }
    
    /**
     * Base class for callbacks; post calls run with the info object it was given.
     */
    public static abstract class NotificationObserver
    {
        /**
         * Weak, so an observer does not keep its owner alive; registered on the shared queue that
         * cleanup drains.
         */
        private WeakReference<Object>  owner;
        private NotificationCenter  center;
        /**
         * Names this observer is filed under in its center.
         */
        private Set<String> names;

        public NotificationObserver(Object owner)
        {
            this.names = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            this.owner = new WeakReference<Object>(owner, NotificationCenter.sOwnersReferenceQueue);
        }

        public abstract void run(Object notification);
    }
}
