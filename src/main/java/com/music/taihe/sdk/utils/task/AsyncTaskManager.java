/*
 * Static front end that submits ZAsyncTask instances or plain Runnables to pools obtained from
 * ThreadPoolFactory by an integer type, and removes them again. Each public method only picks the
 * type: the Common and Io variants share type 2, the Net variants use type 1, and doInBackground
 * uses type 3. Null input is ignored, so submission then returns null and removal returns false.
 */
package com.music.taihe.sdk.utils.task;

/**
 * 异步工具类
 */
public class AsyncTaskManager {

    /** 获取Task，将其投入线程池中执行 */
    private static <PARAMS, PROGRESS, RESULT> ZAsyncTask doAny(int type,
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task, PARAMS... params) {
        // executeOnExecutor returns the task itself, so callers get back the same instance they
        // passed, now RUNNING. It throws IllegalStateException if that task was already executed.
        return task == null ? null : task.executeOnExecutor(
                ThreadPoolFactory.get(type), params);
    }

    /** 获取Runnable，将其投入线程池中执行 */
    private static void doAny(int type, Runnable runnable) {
        if (runnable != null) {
            ThreadPoolFactory.get(type).execute(runnable);
        }
    }

    public static <PARAMS, PROGRESS, RESULT> ZAsyncTask doCommon(
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task, PARAMS... params) {
        return doAny(2, task, params);
    }

    public static void doCommon(Runnable runnable) {
        doAny(2, runnable);
    }

    public static <PARAMS, PROGRESS, RESULT> ZAsyncTask doInBackground(
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task, PARAMS... params) {
        return doAny(3, task, params);
    }

    public static <PARAMS, PROGRESS, RESULT> ZAsyncTask doIo(
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task, PARAMS... params) {
        // This uses the same pool type as doCommon, so a task started here can be removed with
        // either removeIoTask or removeCommonTask.
        return doAny(2, task, params);
    }

    public static void doIo(Runnable runnable) {
        doAny(2, runnable);
    }

    public static <PARAMS, PROGRESS, RESULT> ZAsyncTask doNet(
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task, PARAMS... params) {
        return doAny(1, task, params);
    }

    public static void doNet(Runnable runnable) {
        doAny(1, runnable);
    }

    public static <PARAMS, PROGRESS, RESULT> boolean removeCommonTask(
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task) {
        return removeTask(2, task);
    }

    public static boolean removeCommonTask(Runnable runnable) {
        return removeTask(2, runnable);
    }

    public static <PARAMS, PROGRESS, RESULT> boolean removeIoTask(
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task) {
        return removeTask(2, task);
    }

    public static boolean removeIoTask(Runnable runnable) {
        return removeTask(2, runnable);
    }

    public static <PARAMS, PROGRESS, RESULT> boolean removeNetTask(
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task) {
        return removeTask(1, task);
    }

    public static boolean removeNetTask(Runnable runnable) {
        return removeTask(1, runnable);
    }

    private static <PARAMS, PROGRESS, RESULT> boolean removeTask(int type,
            ZAsyncTask<PARAMS, PROGRESS, RESULT> task) {
        if (task == null) {
            return false;
        } else {
            // The pool was handed the task's FutureTask rather than the ZAsyncTask, so removal has
            // to look up that same FutureTask object.
            return ThreadPoolFactory.get(type).remove(task.getFutureTask());
        }
    }

    private static boolean removeTask(int type, Runnable runnable) {
        if (runnable == null) {
            return false;
        } else {
            return ThreadPoolFactory.get(type).remove(runnable);
        }
    }

}
