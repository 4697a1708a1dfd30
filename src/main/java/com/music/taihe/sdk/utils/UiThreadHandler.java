/*
 * Posts delayed runnables to one static handler bound to the main looper. The result is false when
 * the runnable could not be queued, e.g. because the looper is quitting.
 */
package com.music.taihe.sdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程Handler
 */
public class UiThreadHandler {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static boolean postDelayed(Runnable runnable, long delayMillis) {
        return sHandler.postDelayed(runnable, delayMillis);
    }
}
