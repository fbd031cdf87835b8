package com.evdarix.ml451.core.session;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.ValueHolder;
import com.evdarix.ml451.core.additions.object.ExtendedObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Session.java
 * Session class manages the dashboard states
 */
public class Session extends ExtendedObject implements SessionReader {

    // Session instances by name
    private static HashMap<String, Session> sSessionMap = new HashMap<String, Session>();

    // Session instance properties
    private String mName;
    /**
     * Attributes, changed keys and context dependencies are read and written inside tasks on
     * mTaskManager, one queue per session name.
     */
    private TaskManager mTaskManager;
    private HashMap<String, Object> mAttributes;
    /**
     * Keys changed since the last invalidation pass. They are cleared when the pass collects them.
     */
    private HashSet<String> mChangedAttributes;
    /**
     * Maps each key to the numbers of the listening SessionContexts, which are resolved through
     * SessionContext.byNumber.
     */
    private HashMap<String, HashSet<Integer>> mContextDependencies;
    /**
     * Set by every write and polled every 100 ms, so several writes within one tick lead to a
     * single invalidation pass.
     */
    private volatile boolean mShouldInvalidate;

    /**
     * @brief private constructor
     * @param _name session name
     */
    private Session(String _name) {
        mAttributes = new HashMap<String, Object>();
        mChangedAttributes = new HashSet<String>();
        mContextDependencies = new HashMap<String, HashSet<Integer>>();
        mShouldInvalidate = false;
        mName = _name;
        // A session named "main" uses the queue "mlsession+main".
        mTaskManager = TaskManager.byName("mlsession+" + mName);

        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                // Runs first on the queue and raises the priority of the thread running it to
                // MAX_PRIORITY - 1, which is 9.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
            }
        }, false);

        setInterval(new TimerTask() {
            @Override
            public void run() {
                if (mShouldInvalidate) {
                    mShouldInvalidate = false;
                    invalidateContextesDependingOnChangedAttributes();
                }
            }
        }, 100);
    }

    /**
     * @return The task manager related to Session
     */
    public TaskManager getTaskManager() {
        return mTaskManager;
    }


    /**
     * @brief Get or create session for given name
     * @param _name session name
     * @return Session instance for the given name
     */
    public static Session byName(String _name) {
        // The same name returns the same instance until release removes it from sSessionMap.
        Session instance;
        synchronized (sSessionMap) {
            instance = sSessionMap.get(_name);
            if (instance == null) {
                instance = new Session(_name);
                sSessionMap.put(_name, instance);
            }
        }

        return instance;
    }

    @Override
    public boolean release() {
        boolean result = false;
        if (super.release()) {
            // The map entry is removed by a queued task, so it runs after tasks already queued for
            // this session.
            mTaskManager.add(new Runnable() {
                @Override
                public void run() {
                    synchronized (sSessionMap) {
                        sSessionMap.remove(mName);
                    }
                }
            }, false);
            result = true;
        }
        return result;
    }

    @Override
    public Session getSession() {
        return this;
    }

    @Override
    public String toString() {
        return mAttributes.toString();
    }

    /**
     * @brief Get session value for given key
     * @param _key Session key
     * @return associated data
     */
    @Override
    public Object get(final String _key) {
        // holder.value is read as soon as add returns, so the lookup task must have run by then.
        // Writers pass false instead.
        final ValueHolder holder = new ValueHolder();
        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                holder.value = KeyPath.get(mAttributes, _key);
            }
        }, true);
        return holder.value;
    }

    /**
     * @brief Remove value for given key
     * @param _key Removed key
     */
    @Override
    public void remove(final String _key) {
        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                Object previousObject = KeyPath.get(mAttributes, _key);

                KeyPath.remove(mAttributes, _key);

                // Removing a key that holds no value marks nothing as changed, so the pass that
                // follows finds no contexts for it.
                if (previousObject != null)
                    mChangedAttributes.add(_key);

                mShouldInvalidate = true;
            }
        }, false);
    }

    /**
     * @brief Store an object in the session for the given key.
     * @param _key Session attribute key
     * @param obj object to be stored
     */
    @Override
    public void put(final String _key, final Object obj) {
        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                Object object = obj;
                Object previousObject = KeyPath.get(mAttributes, _key);

                KeyPath.put(mAttributes, _key, object);

                // A key is marked changed only when areEqual reports a different value. Rewriting
                // an equal value invalidates no context.
                if (!mChangedAttributes.contains(_key) && !areEqual(previousObject, object))
                    mChangedAttributes.add(_key);

                mShouldInvalidate = true;
            }
        }, false);
    }

    /**
     * @brief Store all objects from the given map for their key.
     * @param map Attributes to be stored.
     */
    @Override
    public void putAll(final Map<String, Object> map) {
        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                // Each key is compared and marked as in put. The invalidate flag is set once,
                // after the loop.
                for (String key : map.keySet()) {
                    Object object = map.get(key);
                    Object previousObject = KeyPath.get(mAttributes, key);

                    KeyPath.put(mAttributes, key, object);

                    if (!mChangedAttributes.contains(key) && !areEqual(previousObject, object))
                        mChangedAttributes.add(key);
                }
                mShouldInvalidate = true;
            }
        }, false);
    }

    /**
     * @brief Creates a new context for this session
     * @return a new SessionContext instance(thread-safe)
     */
    public SessionContext getNewContextForSession() {
        final ValueHolder holder = new ValueHolder();
        final Session session = this;

        mTaskManager.add(new Runnable() {

            @Override
            public void run() {
                SessionContext context = new SessionContext(session, null, null);
                holder.value = context;
            }
        }, true);

        return (SessionContext)holder.value;
    }

    /**
     * @brief Remove reference of a context(thread-safe)
     * @param context SessionContext
     */
    public void removeContext(SessionContext context) {
        final Integer contextNumber = context.mNumber;
        // The keys are copied now, so later changes to context.mKeys do not affect this removal.
        final ArrayList<String> keys = new ArrayList<String>(context.mKeys);

        mTaskManager.add(new Runnable() {

            @Override
            public void run() {
                for (String key: keys)
                    removeDependentContext(contextNumber, key);
            }
        }, false);
    }

    /**
     * @brief Register a context as listener of a KeyPath(thread-safe)
     * @param context SessionContext to be registered
     * @param key Key to listen
     */
    public void addDependentContext(SessionContext context, String key) {
        // Every key returned by KeyPath.subkeysOfKey is recorded on the context and registered as
        // a dependency.
        final String[] keys = KeyPath.subkeysOfKey(key);
        final Integer contextNumber = context.mNumber;

        for (String path : keys)
            context.mKeys.add(path);

        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                for (String key : keys) {
                    HashSet<Integer> set = mContextDependencies.get(key);
                    if (set == null) {
                        set = new HashSet<Integer>();
                        mContextDependencies.put(key, set);
                    }
                    set.add(contextNumber);
                }
            }
        }, false);
    }

    /**
     * @brief Unregister a context as listener of a KeyPath(thread-safe)
     * @param context SessionContext to be removed as listener
     * @param key Key to stop listening
     */
    public void removeDependentContext(SessionContext context, String key) {
        removeDependentContext(context.mNumber, key);
    }

    /**
     * @brief Unregister a context as listener of a KeyPath(thread-safe)
     * @param contextNumber number of the SessionContext to be removed as listener
     * @param key Key to stop listening
     */
    public void removeDependentContext(final Integer contextNumber, final String key) {
        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                HashSet<Integer> set = mContextDependencies.get(key);
                if (set != null) {
                    set.remove(contextNumber);
                    // Empty sets are dropped so mContextDependencies holds only keys that have
                    // listeners.
                    if (set.size() == 0)
                        mContextDependencies.remove(key);
                }
            }
        }, false);
    }

    /**
     * @brief Force value update for given key
     * @param key Key to invalidate
     */
    public void invalidateKey(final String key) {
        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                // Marks the key as changed even when its value did not change.
                mChangedAttributes.add(key);
                mShouldInvalidate = true;
            }
        }, false);
    }

    /**
     * @brief Refresh value of all registered context hierarchy
     */
    public void invalidateContextesDependingOnChangedAttributes() {
        // Cleared here as well, so a direct call does not cause a second pass at the next timer
        // tick.
        mShouldInvalidate = false;

        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                HashSet<Integer> contextes = new HashSet<Integer>();

                for (String key : mChangedAttributes) {
                    HashSet<Integer> set = mContextDependencies.get(key);
                    if (set != null)
                        for (Integer context : set)
                            contextes.add(context);
                }
                // Changed keys are collected, then cleared, then contexts are invalidated. A
                // context that depends on several changed keys is invalidated once.
                mChangedAttributes.clear();

                for (Integer contextNumber : contextes) {
                    SessionContext context = SessionContext.byNumber(contextNumber);
                    // Numbers whose context is no longer found are skipped.
                    if (context != null)
                        context.invalidate();
                }
            }
        }, false);
    }

    /**
     * For documentation, @see SessionReader
     */
    @Override
    public Map<String, Object> getMap(String key) {
        // Returns null for a missing key. A value that is not a Map throws ClassCastException.
        return (Map) get(key);
    }

    /**
     * For documentation, @see SessionReader
     */
    @Override
    public List<Object> getList(String key) {
        return (List) get(key);
    }

    /**
     * For documentation, @see SessionReader
     */
    @Override
    public int getInt(String key) {
        return Numbers.asInt(get(key));
    }

    /**
     * For documentation, @see SessionReader
     */
    @Override
    public float getFloat(String key) {
        return Numbers.asFloat(get(key));
    }

    /**
     * For documentation, @see SessionReader
     */
    @Override
    public long getLong(String key) {
        return Numbers.asLong(get(key));
    }

    /**
     * For documentation, @see SessionReader
     */
    @Override
    public boolean getBoolean(String key) {
        return Booleans.asBoolean(get(key));
    }

    /**
     * For documentation, @see SessionReader
     */
    @Override
    public String getString(String key) {
        return Strings.asString(get(key));
    }
}
