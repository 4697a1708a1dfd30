/*
 * Checks that ZAsyncTask keeps a timer per task. One task's executor drops its work, so only its
 * own timer can end it, while a second task runs inline and finishes normally. Results arrive
 * through Robolectric's paused main looper, so idle() is what runs onPostExecute, and idleFor
 * moves the clock forward to fire the timeout.
 */
package com.music.taihe.sdk.utils.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ZAsyncTaskTest {

    private static class Task extends ZAsyncTask<Void, Void, String> {
        String end;

        @Override
        protected String doInBackground(Void... params) {
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            end = result;
        }

        @Override
        protected void onTimeout() {
            end = "timeout";
        }
    }

    @Test
    public void aTaskThatFinishesLeavesTheTimerOfAnother() {
        Task stuck = new Task();
        Task fast = new Task();
        stuck.enableTimer();
        fast.enableTimer();
        stuck.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // never runs: only its timer can end it
            }
        });
        fast.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done", fast.end);
        // Moving the clock by the stuck task's timeout and then idling runs its onTimeout; the
        // fast task finishing first must not have cancelled that timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stuck.getTimeOut()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("timeout", stuck.end);
    }
}
