/*
 * Keeps one lazily built thread pool per type in a static map, guarded by the synchronized get.
 * createPool picks the size, thread name and priority for the type, and PoolThreadFactory names
 * each thread and sets its priority.
 */
package com.music.taihe.sdk.utils.task;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按类型提供线程池，每种类型一个池：1 网络，2 IO和普通任务，3 后台任务
 */
public class ThreadPoolFactory {

    private static final int TYPE_NET = 1;
    private static final int TYPE_BACKGROUND = 3;

    /** 空闲线程保留时间（秒），之后退出 */
    private static final int KEEP_ALIVE_SECONDS = 30;

    private static final HashMap<Integer, ThreadPoolExecutor> sPools = new HashMap<Integer, ThreadPoolExecutor>();

    public static synchronized ThreadPoolExecutor get(int type) {
        ThreadPoolExecutor pool = sPools.get(type);
        if (pool == null) {
            // Any type other than 1 and 3 gets the io settings but its own map entry, so types 2
            // and 5 get two separate 2-thread pools.
            pool = createPool(type);
            sPools.put(type, pool);
        }
        return pool;
    }

    private static ThreadPoolExecutor createPool(int type) {
        int size;
        String name;
        int priority = Thread.NORM_PRIORITY;
        switch (type) {
            case TYPE_NET:
                size = 4;
                name = "net";
                break;
            case TYPE_BACKGROUND:
                size = 1;
                name = "background";
                priority = Thread.MIN_PRIORITY;
                break;
            default:
                size = 2;
                name = "io";
                break;
        }
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows
        // beyond size threads, and extra tasks wait in the queue.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new PoolThreadFactory(name, priority));
        // Lets even core threads exit after 30 idle seconds, so an unused pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static class PoolThreadFactory implements ThreadFactory {

        private final String mName;
        private final int mPriority;
        private final AtomicInteger mCount = new AtomicInteger(1);

        PoolThreadFactory(String name, int priority) {
            mName = name;
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            // The count starts at 1 in each pool, giving names such as pool-net-1 and pool-net-2.
            Thread thread = new Thread(r, "pool-" + mName + "-" + mCount.getAndIncrement());
            thread.setPriority(mPriority);
            return thread;
        }
    }
}
