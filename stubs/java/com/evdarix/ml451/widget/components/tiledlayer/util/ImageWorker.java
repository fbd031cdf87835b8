/*
 * Stand-in for ImageWorker of Android's bitmap-display sample (DisplayingBitmaps), which no
 * registry serves. A subclass makes the bitmap for a piece of data in processBitmap; loadImage
 * runs that off the main thread and then shows the bitmap in the image view, unless the view has
 * been given other data meanwhile. Nothing is cached.
 */
package com.evdarix.ml451.widget.components.tiledlayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class ImageWorker {

    private static final ExecutorService sWorkers = Executors.newFixedThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageWorker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // The data each image view waits for; read and written on the main thread only
    private final Map<ImageView, Object> mWaiting = new WeakHashMap<ImageView, Object>();

    protected ImageWorker(Context context) {
    }

    protected abstract Bitmap processBitmap(Object data);

    public void loadImage(final Object data, final ImageView imageView) {
        if (data == null) {
            return;
        }
        mWaiting.put(imageView, data);
        sWorkers.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = processBitmap(data);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mWaiting.get(imageView) == data) {
                            mWaiting.remove(imageView);
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }
}
