/*
 * Drives a PluginInvoker the way a host app would, within one Robolectric test. invoke and send
 * build a callback and a listener that write into a shared, synchronized list of lines, and tests
 * read every result back through getLines. pump and advance let the main looper and the plug-in's
 * three thread pools run until they stay quiet. The plug-in's statics live on from one host to the
 * next in the same JVM, so every host after the first clears them before doing anything else.
 * HostContext routes the plug-in's service calls onto the main looper, where pump runs them.
 */
package com.ralnozo.music.baiduplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.searchbox.plugin.api.InvokeListener;
import com.baidu.searchbox.plugin.api.ObjectInvokeCallback;
import com.music.taihe.sdk.service.MusicPlayService;
import com.music.taihe.sdk.utils.task.ThreadPoolFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the host app under Robolectric: hands its context to one PluginInvoker, does the part of
 * the device and of the host that Robolectric lacks (starting and binding MusicPlayService,
 * external storage, the main looper and the clock, a laid-out container for the lyric view), and
 * prints each callback result as "<method> -> <code> <payload>" and each listener event as
 * "<event> -> <payload>". It holds no player logic.
 */
public class PluginHost {
    /**
     * The container is laid out at exactly this size, and shot draws it into a bitmap of the same
     * size.
     */
    public static final int WIDTH = 720;
    public static final int HEIGHT = 480;

    private final PrintStream out;
    /**
     * Callbacks can arrive on plug-in threads, so this list is only touched inside the
     * synchronized print and getLines.
     */
    private final List<String> lines = new ArrayList<String>();
    private final PluginInvoker invoker = new PluginInvoker();
    private final HostContext context;
    private final FrameLayout container;
    /**
     * Service starts and binds are posted here. They therefore run only when the main looper is
     * pumped, and in the order they were requested.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MusicPlayService service;
    /**
     * Raised before each onStartCommand, so the first start gets id 1.
     */
    private int startId;
    /**
     * Stays false only until the first host in this JVM is built. Every later host resets the
     * plug-in statics.
     */
    private static boolean sPluginLoaded;

    public PluginHost(PrintStream out) {
        this.out = out;
        if (sPluginLoaded) {
            // Runs first, so nothing this host creates is cleared by the reset.
            resetPluginStatics();
        }
        sPluginLoaded = true;
        Application app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted for code that checks its state before writing there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = new HostContext(app);
        // setup takes the activity through its lifecycle to a visible state, so the container
        // belongs to a live view tree.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(container, new FrameLayout.LayoutParams(WIDTH, HEIGHT));
        activity.setContentView(root);
        // Gives the container its 720×480 size before the plug-in adds any view to it.
        layout();
    }

    /** Runs one script line: "wait <ms>", "shot <file.png>" or "<method> [json params]". */
    public void run(String line) throws IOException {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // Splits into at most two parts, so spaces inside the JSON stay in the argument. For
        // example, "method_seek {\"position\": 1000}" yields the method and the whole JSON. A
        // "wait" with no number passes null to parseLong, which throws.
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : null;
        if ("wait".equals(parts[0])) {
            advance(Long.parseLong(arg));
        } else if ("shot".equals(parts[0])) {
            shot(new File(arg));
        } else {
            invoke(parts[0], arg);
        }
    }

    public void invoke(final String method, String params) {
        send(method, params);
        pump();
    }

    /** invoke without pumping afterwards: a host that goes on before the plug-in's work is done. */
    public void send(final String method, String params) {
        // Listener events are named after the registering method: "method_add_playstatelistener"
        // prints as "playstatelistener". Any other method keeps its full name.
        final String event = method.startsWith("method_add_") ? method.substring("method_add_".length()) : method;
        ObjectInvokeCallback callback = new ObjectInvokeCallback() {
            @Override
            public void onResult(int code, String payload) {
                // A null payload leaves only the code, as in "method_init -> 0".
                print(method + " -> " + code + (payload == null ? "" : " " + payload));
            }
        };
        // callback.objects carries the container, the only view handed to the plug-in.
        callback.objects = new Object[] {container};
        InvokeListener[] listeners = new InvokeListener[] {new InvokeListener() {
            @Override
            public void onExecute(String payload) {
                print(event + " -> " + payload);
            }
        }};
        // The host context's own package name is passed as the caller's package.
        invoker.invoke(context, context.getPackageName(), method, params, callback, listeners);
    }

    /** Runs what the main looper and the plug-in's threads have to do, with the clock standing. */
    public void pump() {
        // The loop ends after 10 rounds in a row in which every looper was idle and every pool had
        // no running task and an empty queue, about 50 ms of sleeping. Idleness is checked before
        // the main looper runs, so any round that still had work resets the count. Work on a pool
        // can post to the looper and the other way round, which is why one quiet check is not
        // enough. An interrupt ends pump early.
        int quiet = 0;
        while (quiet < 10) {
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= shadowOf(looper).isIdle();
            }
            // Checks the three pools that ThreadPoolFactory gives for types 1 to 3.
            for (int type = 1; type <= 3; type++) {
                ThreadPoolExecutor pool = ThreadPoolFactory.get(type);
                idle &= pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
            // idle() runs only tasks that are already due, so the clock does not move inside pump.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lets playback time pass: advances the clock in steps of 100 ms. */
    public void advance(long ms) {
        // The clock moves in steps of at most 100 ms, with a pump after each step. For 250 ms the
        // steps are 100, 100 and 50, and work started by one step's timers finishes before the
        // next step. A value of 0 or less does nothing.
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - done)));
            pump();
        }
    }

    public void shot(File file) throws IOException {
        // Lays out again first, so views the plug-in added since the last layout have a size when
        // drawn.
        layout();
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(bitmap));
        FileOutputStream stream = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 100 has no effect on the output. The
            // finally closes the file even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
        print("shot -> " + file);
    }

    public FrameLayout getContainer() {
        layout();
        return container;
    }

    /** What was printed so far, one entry a line. */
    public synchronized List<String> getLines() {
        // Returns a copy, so callers can walk through it while plug-in threads keep printing.
        return new ArrayList<String>(lines);
    }

    private synchronized void print(String line) {
        lines.add(line);
        out.println(line);
    }

    private void layout() {
        container.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, WIDTH, HEIGHT);
    }

    /**
     * The plug-in's statics outlive a test's Application under Robolectric; a host loads the
     * plug-in afresh, so a second host clears them (PlayerManager's context last).
     */
    private static void resetPluginStatics() {
        // For each static, non-primitive field of these classes, a Collection is cleared in place,
        // which also works when the field is final. Any other non-final field is set to null,
        // except java.util.concurrent types and ServiceConnection values, which are kept. Final
        // fields that hold no collection are left alone.
        String[] names = {"com.music.taihe.sdk.manager.PlayerServiceManager",
                "com.music.taihe.sdk.player.pleylist.PlayingListManager",
                "com.music.taihe.sdk.lyric.LyricManager", "com.music.taihe.sdk.lyric.parser.LyricParseManager",
                "com.music.taihe.sdk.lyric.fetch.LyricFetchManager", "com.music.taihe.sdk.log.LogController",
                "com.music.taihe.sdk.service.MutexAudioLock", "com.music.taihe.sdk.utils.PreferencesController",
                "com.music.taihe.sdk.utils.MsgCenter", "com.music.taihe.sdk.oauth.TokenProvider",
                "com.music.taihe.sdk.manager.PlayerManager"};
        try {
            for (String name : names) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) || field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (!Modifier.isFinal(mod) && !field.getType().getName().startsWith("java.util.concurrent")
                            && !(value instanceof ServiceConnection)) {
                        field.set(null, null);
                    }
                }
            }
        } catch (Exception e) {
            // A missing class or a failed reflective access turns into an IllegalStateException,
            // so the host constructor fails.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The context the host hands to the plug-in. Like a plug-in host, it runs the plug-in's service
     * itself: startService creates MusicPlayService once and delivers each intent to
     * onStartCommand, bindService hands over its binder, both posted to the main thread.
     */
    private class HostContext extends ContextWrapper {
        HostContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            // Returns this rather than the Application, so code that asks for the application
            // context still reaches these overrides.
            return this;
        }

        @Override
        public ComponentName startService(final Intent intent) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the first start creates the service. Later starts reuse the same
                    // instance and give the next startId to onStartCommand.
                    if (service == null) {
                        // Robolectric idles the main looper inside create(), so the bind posted
                        // after this start must already find the service.
                        ServiceController<MusicPlayService> controller = Robolectric.buildService(MusicPlayService.class, intent);
                        service = controller.get();
                        controller.create();
                    }
                    service.onStartCommand(intent, 0, ++startId);
                }
            });
            // Returns the intent's component, which is null for an intent that names none.
            return intent.getComponent();
        }

        @Override
        public boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A bind that runs before any start has created the service does nothing, and
                    // conn is never told.
                    if (service != null) {
                        conn.onServiceConnected(intent.getComponent(), service.onBind(intent));
                    }
                }
            });
            // Always reports success, even when the posted bind later finds no service.
            return true;
        }

        @Override
        public void unbindService(ServiceConnection conn) {
            if (service != null) {
                // Runs at once rather than being posted, with a fresh intent for MusicPlayService.
                service.onUnbind(new Intent(this, MusicPlayService.class));
            }
        }

        @Override
        public boolean stopService(Intent intent) {
            if (service == null) {
                return false;
            }
            // Destroys the service at once. The next startService creates a new one.
            service.onDestroy();
            service = null;
            return true;
        }
    }
}
