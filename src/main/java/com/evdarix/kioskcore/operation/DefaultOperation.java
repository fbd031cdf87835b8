/*
 * Base class for operations that report success, failure and progress to a callback. Subclasses
 * implement start() and call the protected trigger methods. Each trigger either queues the
 * callback call on the TaskManager captured when the object is built, or, if there is none, calls
 * it directly on the current thread. A null callback is always replaced by a no-op
 * BaseOperationCallback, so getCallback never returns null.
 */
package com.evdarix.kioskcore.operation;

import android.content.Context;

import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.kioskcore.utils.TaskManager;

import java.util.Map;

public abstract class DefaultOperation {

    public static final boolean DEBUG = false;

    public static final int CANCELLED = 10000;
    /**
     * Numeric code for errors without a specific code; triggerErrorWithOperation reports it as the
     * string "unknown".
     */
    public static final int UNKNOWN = 11000;

    /**
     * No-op fallback installed whenever a null delegate is given, so the trigger methods always
     * have a callback to deliver to.
     */
    public static class BaseOperationCallback implements OperationCallback {

        @Override
        public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {

        }

        @Override
        public void onOperationFailed(DefaultOperation operation, Map<String, Object> errorNode) {

        }

        @Override
        public void onOperationProgress(DefaultOperation operation, long progress, long total) {

        }
    }

    public interface OperationCallback {

        void onOperationSuccess(DefaultOperation operation, Map<String, Object> data);

        void onOperationFailed(DefaultOperation operation, Map<String, Object> errorNode);

        void onOperationProgress(DefaultOperation operation, long progress, long total);

    }

    private OperationCallback mCallback;

    private boolean mCancelled = false;

    private Context mContext;

    public DefaultOperation(Context context, OperationCallback delegate) {
        this.mContext = context;

        if(delegate == null) {
            this.mCallback = new BaseOperationCallback();
        }
        else this.mCallback = delegate;

    }

    /** Start the operation. */
    public abstract void start();

    public boolean isCancelled() {
        return this.mCancelled;
    }

    /** Marks the operation as cancelled. */
    public void cancel() {
        // Only sets the flag. Nothing here stops work or suppresses later triggers, so start()
        // implementations must poll isCancelled themselves.
        this.mCancelled = true;
    }

    public OperationCallback getCallback() {
        return this.mCallback;
    }

    public void setCallback(OperationCallback delegate) {
        if(delegate == null) {
            this.mCallback = new BaseOperationCallback();
        }
        else this.mCallback = delegate;
    }


    protected void triggerSuccess(Map<String, Object> data) {
        triggerSuccessWithOperation(this, data);
    }

    protected void triggerError(Map<String, Object> errorNode) {
        triggerErrorWithOperation(this, errorNode);
    }

    /**
     * For example, triggerError("timeout") delivers a map with code "unknown" and message
     * "timeout", because the numeric UNKNOWN is rewritten on delivery.
     */
    protected void triggerError(String message) {
        triggerErrorWithOperation(this, Maps.asMap(new Object[]{"code", UNKNOWN, "message", message}));
    }

    protected void triggerError(String errorCode, String message) {
        triggerErrorWithOperation(this, Maps.asMap(new Object[]{"code", errorCode, "message", message}));
    }

    protected void triggerError(int errorCode, String message) {
        // The code becomes a string here, so triggerError(11000, "x") delivers code "11000", not
        // "unknown": the rewrite only matches Number values.
        triggerErrorWithOperation(this, Maps.asMap(new Object[]{"code", errorCode+"", "message", message}));
    }

    protected void triggerError(Throwable error) {
        // The message is getLocalizedMessage(), which can be null for a throwable created without
        // a message.
        triggerErrorWithOperation(this, Maps.asMap(new Object[]{"code", UNKNOWN, "message", error.getLocalizedMessage()}));
    }

    protected void triggerProgress(long progress, long total) {
        triggerProgressWithOperation(this, progress, total);
    }

    protected void triggerSuccessWithOperation(final DefaultOperation operation, final Map<String, Object> data) {
        // The runnable reads mCallback when it runs, not when it is queued, so a setCallback in
        // between changes which callback receives the result.
        if(mCallingTaskManager != null) {
            mCallingTaskManager.add(new Runnable() {

                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onOperationSuccess(operation, data);
                    }
                }
            }, false);
        } else if(mCallback != null) mCallback.onOperationSuccess(operation, data);
    }

    /**
     * The caller's errorNode map is modified in place before delivery, and the same map instance
     * is handed to the callback.
     */
    protected void triggerErrorWithOperation(final DefaultOperation operation,final Map<String, Object> errorNode) {
        // A numeric UNKNOWN code is reported as the string "unknown"
        if(errorNode.get("code") instanceof Number && ((Number) errorNode.get("code")).intValue() == UNKNOWN) errorNode.put("code", "unknown");
        if(mCallingTaskManager != null) {
            mCallingTaskManager.add(new Runnable() {

                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onOperationFailed(operation, errorNode);
                    }
                }
            }, false);
        } else if(mCallback != null) mCallback.onOperationFailed(operation, errorNode);
    }

    protected void triggerProgressWithOperation( final DefaultOperation operation,final long progress,final long total) {
        // Used to send progress update
        if(mCallingTaskManager != null) {
            mCallingTaskManager.add(new Runnable() {

                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onOperationProgress(operation, progress, total);
                    }
                }
            }, false);
        } else if (mCallback != null) mCallback.onOperationProgress(operation, progress, total);
    }


    /**
     * Field initializers run before the constructor body, so this is the manager current when the
     * operation is created, not when start() or a trigger runs. When it is null, every trigger
     * calls the callback synchronously on the calling thread.
     */
    private TaskManager mCallingTaskManager = TaskManager.current();

    public Context getContext() {
        return mContext;
    }
}
