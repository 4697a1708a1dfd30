/*
 * Dispatches in-process broadcasts and wraps global receiver registration. Local receivers live in
 * a static list guarded by its own lock. sendLocalBroadcast matches the intent against each filter
 * under that lock, copies the matching receivers out, and then posts one runnable to the main
 * looper that calls them in registration order. Global calls go to the application context taken
 * from PlayerManager.
 */
package com.music.taihe.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.music.taihe.sdk.manager.PlayerManager;

import java.util.ArrayList;

/**
 * 消息中心：
 * 本地广播只在本进程内分发，匹配发送时已注册的接收者，稍后在主线程调用它们的onReceive；
 * 全局广播接收者注册在application context上。context取自PlayerManager，要在PlayerManager.init之后使用。
 */
public class MsgCenter {

    private static final String TAG = "MsgCenter";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static final ArrayList<ReceiverRecord> sLocalReceivers = new ArrayList<ReceiverRecord>();

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (sLocalReceivers) {
            sLocalReceivers.add(new ReceiverRecord(receiver, filter));
        }
    }

    /** 去掉这个接收者的所有注册 */
    public static void unRegisterLocalReceiver(BroadcastReceiver receiver) {
        synchronized (sLocalReceivers) {
            // Walking backwards keeps indices valid while removing, so every record of the
            // receiver goes, even when it was registered under several filters.
            for (int i = sLocalReceivers.size() - 1; i >= 0; i--) {
                if (sLocalReceivers.get(i).mReceiver == receiver) {
                    sLocalReceivers.remove(i);
                }
            }
        }
    }

    public static void sendLocalBroadcast(final Intent intent) {
        final ArrayList<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        synchronized (sLocalReceivers) {
            for (ReceiverRecord record : sLocalReceivers) {
                int match = record.mFilter.match(intent.getAction(), intent.getType(), intent.getScheme(),
                        intent.getData(), intent.getCategories(), TAG);
                // IntentFilter.match returns a negative code on a mismatch; a receiver registered
                // under two matching filters is listed, and called, twice.
                if (match >= 0) {
                    targets.add(record.mReceiver);
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        // The snapshot is fixed here: a receiver unregistered before the runnable runs is still
        // called, and one registered afterwards is not.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = PlayerManager.getAppContext();
                for (BroadcastReceiver receiver : targets) {
                    // Every receiver gets the same Intent object.
                    receiver.onReceive(context, intent);
                }
            }
        });
    }

    public static void registerGlobalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        getApplicationContext().registerReceiver(receiver, filter);
    }

    public static void unRegisterGlobalReceiver(BroadcastReceiver receiver) {
        getApplicationContext().unregisterReceiver(receiver);
    }

    private static Context getApplicationContext() {
        return PlayerManager.getAppContext().getApplicationContext();
    }

    private static class ReceiverRecord {

        final BroadcastReceiver mReceiver;
        final IntentFilter mFilter;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            mReceiver = receiver;
            mFilter = filter;
        }
    }
}
