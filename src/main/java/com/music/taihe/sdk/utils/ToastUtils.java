/*
 * Shows toasts from any thread. show() calls Toast directly when it is already on the main looper,
 * and otherwise posts the same call to a static main-thread handler, so the toast appears after
 * the caller returns.
 */
package com.music.taihe.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.music.taihe.sdk.manager.PlayerManager;

/**
 * 在主线程显示Toast，可以从任意线程调用；不带context的方法使用PlayerManager的context
 */
public class ToastUtils {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void showShortToast(String text) {
        show(PlayerManager.getAppContext(), text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String text) {
        show(PlayerManager.getAppContext(), text, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String text, final int duration) {
        // Comparing loopers detects the main thread; a worker thread without a looper gets null
        // here and takes the post branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
