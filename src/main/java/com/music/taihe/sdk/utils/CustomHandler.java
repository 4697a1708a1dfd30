/*
 * A Handler whose looper runs on a HandlerThread started in the constructor. startLooper is static
 * so it can run before super(), and getLooper waits until the thread's looper is ready.
 */
package com.music.taihe.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 在自己的HandlerThread上处理消息的Handler，线程名即name；quit()后线程结束
 */
public class CustomHandler extends Handler {

    public CustomHandler(String name) {
        super(startLooper(name));
    }

    private static Looper startLooper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }

    /** 退出线程，尚未处理的消息被丢弃 */
    public void quit() {
        getLooper().quit();
    }
}
