/*
 * Runs doInBackground on an Executor through a FutureTask, and delivers progress, the result,
 * cancellation and an optional timeout to callbacks on the main thread through one shared Handler.
 * executeOnExecutor moves the task from PENDING to RUNNING, calls onPreExecute on the calling
 * thread, arms the timeout message if enabled and submits mFuture. The worker then posts its
 * result, and finish picks onTimeout, onCancelled or onPostExecute and marks the task FINISHED. A
 * task can be executed only once. Outside debug mode, exceptions from the callbacks and from
 * doInBackground are logged instead of thrown.
 */
package com.music.taihe.sdk.utils.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.music.taihe.sdk.config.Config;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 可以超时，可以取消的AsyncTask
 */
public abstract class ZAsyncTask<PARAMS, PROGRESS, RESULT> {

	public static final String TAG = "ZAsyncTask";

	private static final int MESSAGE_POST_RESULT = 0x01;

	private static final int MESSAGE_POST_PROGRESS = 0x02;

	private static final int MESSAGE_POST_TIME_OUT = 0x03;

	/** 默认超时时间 */
	private static final int DEFAULT_TIMEOUT = 30 * 1000;

	/** 是否开启超时检测 */
	private static final boolean ENABLE_TIMEOUT = false;

	public enum Status {
		/** 待执行 */
		PENDING,
		/** 正在运行 */
		RUNNING,
		/** 已执行完毕 */
		FINISHED
	}

	/**
	 * Bound to the main looper, so finish, onProgressUpdate and timeout all run on the main
	 * thread, whatever thread the task itself ran on.
	 */
	private static final InternalHandler sHandler = new InternalHandler();

	/** 默认使用公共IO线程池执行任务 */
	private static volatile Executor sDefaultExecutor = ThreadPoolFactory
			.get(2);

	/**
	 * Read in executeOnExecutor and finish, so enableTimer has to be called before execution to
	 * arm the timeout.
	 */
	private boolean mTimerEnable = false;

	private volatile Status mStatus = Status.PENDING;

	/** 是否已取消 */
	private final AtomicBoolean mCancelled = new AtomicBoolean();
	/**
	 * Set when the worker starts; it tells done() that call() will post the result itself, so
	 * finish is not reached twice.
	 */
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
	private final AtomicBoolean mOvertimed = new AtomicBoolean();

	// 默认超时时间为30秒
	private int mTimeout = DEFAULT_TIMEOUT;

	/** 超时消息的 obj: sHandler 为所有任务共用, removeTimer 只移除本任务的超时消息 */
	private final AsyncTaskResult<RESULT> mTimerResult = new AsyncTaskResult<RESULT>(this, (RESULT[]) null);

	/**
	 * True when not in debug mode, and exceptions from the callbacks and doInBackground are then
	 * caught and logged; in debug mode they propagate.
	 */
	private boolean safeState = !Config.DEBUG_MODE;


	/**
	 * 标记任务已取消并尝试取消执行：
	 * 1、若还未开始执行，则不再执行，并执行onCancelled()；
	 * 2、若已开始执行，只能忽略执行结果，并执行onCancelled()；
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Setting the flag first means a worker that is already running, which still posts its
		// result, ends in onCancelled or onTimeout in finish rather than onPostExecute.
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	/** 标记超时并取消此任务，结束时回调onTimeout */
	protected final void timeout() {
		// A task already cancelled by the caller keeps reporting onCancelled instead of being
		// turned into a timeout.
		if (!isCancelled()) {
			mOvertimed.set(true);
			cancel(true);
		}
	}

	public void enableTimer() {
		mTimerEnable = true;
	}

	public final ZAsyncTask<PARAMS, PROGRESS, RESULT> execute(PARAMS... params) {
		return executeOnExecutor(sDefaultExecutor, params);
	}

	public final ZAsyncTask<PARAMS, PROGRESS, RESULT> executeOnExecutor(
			Executor exec, PARAMS... params) {
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
			case RUNNING:
				throw new IllegalStateException(
						"Cannot execute task: the task is already running.");
			case FINISHED:
				throw new IllegalStateException(
						"Cannot execute task: the task has already been executed "
								+ "(a task can be executed only once)");
            default:
                break;
			}
		}

		mStatus = Status.RUNNING;
		if (safeState) {
			try {
				onPreExecute();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			}
		} else {
			onPreExecute();
		}

		mWorker.mParams = params;

		if (mTimerEnable) {
			// Posted before submission with a delay of mTimeout milliseconds (30000 by default).
			// If it fires before finish removes it, the handler calls timeout(), which cancels
			// with interruption.
			postTimer();
		}

		exec.execute(mFuture);

		return this;
	}

    /** 正常执行结束，返回RESULT；异常结束，抛出异常；取消，抛出异常 */
	public final RESULT get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

    /** 正常执行结束，返回RESULT；异常结束，抛出异常；取消，抛出异常 */
	public final RESULT get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return mFuture.get(timeout, unit);
	}

	protected final java.util.concurrent.FutureTask<RESULT> getFutureTask() {
		return mFuture;
	}

	public final Status getStatus() {
		return mStatus;
	}

	public int getTimeOut() {
		return mTimeout;
	}

	/**
	 * Returns <tt>true</tt> if this task was cancelled before it completed
	 * normally. If you are calling {@link #cancel(boolean)} to cancel the
	 * ZAsyncTask, this method should be used to check the return value of cancel
	 * method as the cancel method may return <tt>false</tt> even no cancel
	 * succeeded
	 * 
	 * @return <tt>true</tt> if task cancelled, <tt>false</tt> otherwise
	 * @see java.util.concurrent.Future#isCancelled()
	 */
	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/** 判断任务是否完成 */
	public final boolean isFinished() {
		return mStatus == Status.FINISHED;
	}

	public final boolean isTimeout() {
		return mOvertimed.get();
	}

	protected abstract RESULT doInBackground(PARAMS... params);

	protected void onCancelled() {
	}

	protected void onCancelled(RESULT result) {
		onCancelled();
	}

	protected void onPostExecute(RESULT result) {
	}

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(PROGRESS... values) {
	}

	protected void onTimeout() {
	}

	protected final void publishProgress(PROGRESS... values) {
		// Progress published after cancel is dropped; otherwise the values reach onProgressUpdate
		// on the main thread.
		if (!isCancelled()) {
			sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
					new AsyncTaskResult<PROGRESS>(this, values))
					.sendToTarget();
		}
	}

	public void setTimeOut(int timeout) {
		mTimeout = timeout;
	}

	private void finish(RESULT result) {
		if (safeState) {
			try {
				if (mTimerEnable) {
					// Drops the pending timeout message so it cannot cancel a task that has
					// already delivered its result.
					removeTimer();
				}

				if (isCancelled()) {
					if (isTimeout()) {
						onTimeout();
					} else {
						onCancelled();
					}
				} else {
					onPostExecute(result);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			}
		} else {
			if (mTimerEnable) {
				removeTimer();
			}

			if (isCancelled()) {
				if (isTimeout()) {
					onTimeout();
				} else {
					onCancelled();
				}
			} else {
				onPostExecute(result);
			}
		}
		// Set after the callbacks, so isFinished is still false while onPostExecute, onCancelled
		// or onTimeout runs.
		mStatus = Status.FINISHED;
	}

	private RESULT postResult(RESULT result) {
		@SuppressWarnings("unchecked")
		Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
				new AsyncTaskResult<RESULT>(this, result));
		message.sendToTarget();
		// The result is also returned so that call() hands the same value to the FutureTask for
		// get().
		return result;
	}

	private void postResultIfNotInvoked(RESULT result) {
		final boolean wasTaskInvoked = mTaskInvoked.get();

		// Only the cancel-before-start case posts here. For example, cancel(false) on a queued
		// task makes done() catch CancellationException and post null, so finish runs onCancelled.
		if (!wasTaskInvoked) {
			postResult(result);
		}
	}

	private void postTimer() {
		Message message = sHandler.obtainMessage(MESSAGE_POST_TIME_OUT, mTimerResult);
		sHandler.sendMessageDelayed(message, mTimeout);
	}

	private void removeTimer() {
		sHandler.removeMessages(MESSAGE_POST_TIME_OUT, mTimerResult);
	}

	public static void execute(Runnable runnable) {
		sDefaultExecutor.execute(runnable);
	}

	public static void setDefaultExecutor(Executor exec) {
		sDefaultExecutor = exec;
	}

	private static class InternalHandler extends Handler {

		public InternalHandler() {
			super(Looper.getMainLooper());
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			AsyncTaskResult<?> result = (AsyncTaskResult<?>) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				// Only one result is expected per ZAsyncTask
				result.mTask.finish(result.mData[0]);
				break;
			case MESSAGE_POST_PROGRESS:
				result.mTask.onProgressUpdate(result.mData);
				break;
			case MESSAGE_POST_TIME_OUT:
				result.mTask.timeout();
				break;
			default:
				break;
			}
		}
	}

	private static abstract class WorkerRunnable<PARAMS, RESULT> implements
			Callable<RESULT> {

		PARAMS[] mParams;
	}

	private static class AsyncTaskResult<DATA> {

		final ZAsyncTask mTask;
		final DATA[] mData;

		AsyncTaskResult(ZAsyncTask task, DATA... data) {
			mTask = task;
			mData = data;
		}
	}


	/**
	 * Declared before mFuture because field initializers run in text order and mFuture's
	 * constructor needs this worker.
	 */
	private final WorkerRunnable<PARAMS, RESULT> mWorker = new WorkerRunnable<PARAMS, RESULT>() {

		@Override
		public RESULT call() throws Exception {
			mTaskInvoked.set(true);

			RESULT result = null;
			if (safeState) {
				try {
					// On failure the result stays null, so unless the task was cancelled,
					// onPostExecute receives null.
					result = doInBackground(mParams);
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
				}
				return postResult(result);
			} else {
				// An exception here leaves the future failed; done() then catches
				// ExecutionException and rethrows it wrapped in a RuntimeException, and no result
				// is posted.
				result = doInBackground(mParams);
				return postResult(result);
			}
		}
	};

	private final FutureTask<RESULT> mFuture = new FutureTask<RESULT>(mWorker) {

		@Override
		protected void done() {
			try {
				// done() runs after the future completes, so get() returns at once. When call()
				// ran, its result is already posted and this post is skipped.
				postResultIfNotInvoked(get());
			} catch (InterruptedException e) {
				LogUtil.e(TAG, e.toString());
			} catch (ExecutionException e) {
				throw new RuntimeException(
						"An error occured while executing doInBackground()",
						e.getCause());
			} catch (CancellationException e) {
				postResultIfNotInvoked(null);
			}
		}

	};

}
