/*
 * Base for playback services: it holds a partial wake lock that keeps the CPU running while
 * acquired, and looks up the foreground methods by reflection. onCreate must run first, because it
 * creates the wake lock that the acquire and release helpers use and it resolves the methods.
 */
package com.music.taihe.sdk.service;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import com.baidu.megapp.ma.MAService;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.lang.reflect.Method;

public abstract class BasePlayService extends MAService {

    /**
     * Parameter types used to look up the foreground methods; the value arrays below are sized to
     * match them.
     */
    private static final Class<?>[] setForegroundTypes = new Class[]{boolean.class};

    private static final Class<?>[] startForegroundTypes = new Class[]{
            int.class, Notification.class
    };

    private static final Class<?>[] stopForegroundTypes = new Class[]{boolean.class};

    private Method setForegroundMethod;

    private Object[] setForegroundValues = new Object[1];

    private Method startForegroundMethod;

    private Object[] startForegroundValues = new Object[2];

    private Method stopForegroundMethod;

    private Object[] stopForegroundValues = new Object[1];

    protected PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        resolveForegroundMethods();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // The lock is not reference counted, so one release frees it however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
    }

    protected void acquireWakeLock() {
        LogUtil.d("BasePlayService", "acquireWakeLock");
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    protected void acquireWakeLockTimeout(long timeout) {
        // Assumes onCreate has already created the lock; the lock releases itself after timeout
        // milliseconds.
        wakeLock.acquire(timeout);
    }

    protected void showToast(final String message) {
        // Posts to the main looper so that a toast can be requested from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void releaseWakeLock() {
        LogUtil.d("BasePlayService", "releaseWakeLock");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void resolveForegroundMethods() {
        try {

            startForegroundMethod = getClass().getMethod("startForeground", startForegroundTypes);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundTypes);
        } catch (NoSuchMethodException e) {
            // If either newer method is missing, both are cleared and setForeground is tried
            // instead; if that is missing too, all three stay null.
            startForegroundMethod = null;
            stopForegroundMethod = null;
            try {
                setForegroundMethod = getClass().getMethod("setForeground", setForegroundTypes);
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            }
        }
    }
}
