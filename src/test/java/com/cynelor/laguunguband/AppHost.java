/*
 * Stands in for the Android system around one run of the app under Robolectric. The Binding shadow
 * queues every bindService and unbindService into BINDS and UNBINDS, and an AsyncTask executor
 * override counts running tasks in TASKS. idle() drains these queues, the started-service intents
 * and the loopers, pass after pass, until a pass finds nothing to do. launch() ends any earlier
 * host's process first, while restart() recreates only the activity and keeps the live services.
 */
package com.cynelor.laguunguband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

/**
 * The system's part under Robolectric: opens the launcher activity, creates the services it starts
 * or binds (each class once), hands them their intents and binders, and idles the loopers and
 * AsyncTasks until all is quiet.
 */
public final class AppHost {
    /** Bind and unbind calls caught by {@link Binding} (registered in robolectric.properties). */
    private static final List<Object[]> BINDS = new ArrayList<>();
    /**
     * Connections whose unbind waits for the next idle(). These lists are static because the
     * Binding shadow holds no reference to a host.
     */
    private static final List<ServiceConnection> UNBINDS = new ArrayList<>();
    /** AsyncTasks handed over and not yet run to the end, where their result is posted. */
    private static final AtomicInteger TASKS = new AtomicInteger();

    /** The host whose process is running: a new launch ends it, as a new process would. */
    private static AppHost running;

    /**
     * Live services by class, one instance each, kept in creation order.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * The last start id given to each service. A service missing here was never started, which
     * decides whether its last unbind destroys it.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * One binder per service class, taken from onBind on the first bind and reused until the
     * class's last connection goes.
     */
    private final Map<Class<?>, IBinder> binders = new HashMap<>();
    /**
     * The service class each live connection is bound to. A class that still appears here keeps
     * its service from being stopped.
     */
    private final Map<ServiceConnection, Class<?>> connections = new HashMap<>();
    private ActivityController<Audio556714> controller;
    /**
     * Start-id counter shared by all of this host's services; it only increases, starting from 1.
     */
    private int startId;

    public static AppHost launch() {
        if (running != null) {
            running.endProcess();
        }
        // Binds and unbinds queued by the ended process are dropped, not delivered to the new one.
        BINDS.clear();
        UNBINDS.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media data source reports a 30000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // TASKS goes up when a task is handed over and down in finally once it has run, even if it
        // throws, so idle() does not wait on a task that died.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            });
        });
        AppHost host = new AppHost();
        host.open();
        running = host;
        return host;
    }

    /** Ends the screen and the live services, and empties the app's process-wide registries. */
    private void endProcess() {
        // A screen already destroyed, by restart or by the app itself, is not taken through its
        // lifecycle a second time.
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Services get onDestroy directly, with no onUnbind for their connections.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        // What the ended process started on its way out goes with it.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // Static state would otherwise outlive the process: the current playlist and
        // AudioCacheService's static cacheMaps are reset, the latter through reflection. The next
        // launch therefore starts without the previous maps.
        Audio556714_PlaylistManager.setCurrentPlaylist(null);
        try {
            java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void open() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launch intent is used as is, so the activity starts with the same action
        // and category as from a home screen. Any other launcher class is an error.
        if (launcher == null || !Audio556714.class.getName().equals(launcher.getComponent().getClassName())) {
            throw new IllegalStateException("Audio556714 is not the launcher activity: " + launcher);
        }
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible. The idle() that follows runs what those steps started or bound.
        controller = Robolectric.buildActivity(Audio556714.class, launcher).setup();
        idle();
    }

    public Audio556714 activity() {
        return controller.get();
    }

    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls));
    }

    /**
     * Unlike launch(), this keeps the services and their start ids. Only the screen is destroyed,
     * its unbinds and stops are processed, and a new screen is opened.
     */
    public AppHost restart() {
        controller.pause().stop().destroy();
        idle();
        open();
        return this;
    }

    public void idle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // One minute in total for all passes. Each pass does one round of system work and sets
        // busy if it did any.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = false;
            Intent intent;
            // Each start intent gets the next id, recorded before onStartCommand, so a stopSelf
            // made during the call can be matched against it. Intents for other packages are
            // dropped but still count as work.
            while ((intent = app.getNextStartedService()) != null) {
                Service service = serviceFor(intent);
                if (service != null) {
                    lastStartIds.put(service, ++startId);
                    service.onStartCommand(intent, 0, startId);
                }
                busy = true;
            }
            // Binds are handled in call order. Binds queued from inside an onServiceConnected are
            // taken in the same loop.
            while (!BINDS.isEmpty()) {
                Object[] bind = BINDS.remove(0);
                bind((Intent) bind[0], (ServiceConnection) bind[1]);
                busy = true;
            }
            while (!UNBINDS.isEmpty()) {
                unbind(UNBINDS.remove(0));
                busy = true;
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Running the main looper may queue more starts, binds or tasks, which the next pass
            // picks up.
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            // Background loopers are idled without counting as work, and only those whose thread
            // is still alive.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Waits for background tasks, polling every 5 ms but never past the deadline. Their
            // posted results reach the main looper for the next pass.
            while (TASKS.get() > 0 && System.currentTimeMillis() < deadline) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            busy |= stopSelfStopped();
            // The main looper is checked again because the task wait or the stops above may have
            // posted to it.
            if (!busy && main.isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle within a minute");
    }

    /** Destroys each unbound service that stopped itself with its last start id. */
    private boolean stopSelfStopped() {
        boolean stopped = false;
        for (java.util.Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            ShadowService shadow = shadowOf(service);
            // Follows the stopSelf(startId) rule: a stop with an older id, or while a connection
            // remains, leaves the service running. For example, after starts 4 and 5, stopSelf(4)
            // keeps it and stopSelf(5) destroys it.
            if (shadow.isStoppedBySelf() && !connections.containsValue(service.getClass())
                    && shadow.getStopSelfId() == lastStartIds.getOrDefault(service, 0)) {
                it.remove();
                service.onDestroy();
                stopped = true;
            }
        }
        return stopped;
    }

    /** The live service the intent names, created (onCreate) on first use; null for other packages. */
    private Service serviceFor(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents without a component, and services of other packages, are not hosted.
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = services.get(cls);
            if (service == null) {
                // Built from the first intent that names the class. Later intents reuse this
                // instance, so onCreate runs once per class per host.
                service = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bind(Intent intent, ServiceConnection connection) {
        Service service = serviceFor(intent);
        if (service == null) {
            return;
        }
        // Keyed by class, so all connections to a service share one binder, and onBind runs again
        // only after the last unbind.
        IBinder binder = binders.get(service.getClass());
        if (binder == null) {
            binder = service.onBind(intent);
            binders.put(service.getClass(), binder);
        }
        connections.put(connection, service.getClass());
        // With a null binder, the connection is recorded but never hears onServiceConnected, and
        // it still counts as a binding.
        if (binder != null) {
            connection.onServiceConnected(intent.getComponent(), binder);
        }
    }

    /**
     * The last connection of a service gone: onUnbind, and the next bind asks onBind again. A
     * service that was never started is then destroyed.
     */
    private void unbind(ServiceConnection connection) {
        Class<?> cls = connections.remove(connection);
        // An unknown or already removed connection does nothing, and onUnbind waits for the
        // class's last connection. onUnbind gets a new intent naming the class, not the one given
        // to bind.
        if (cls != null && !connections.containsValue(cls)) {
            binders.remove(cls);
            Service service = services.get(cls);
            service.onUnbind(new Intent(RuntimeEnvironment.getApplication(), cls));
            if (!lastStartIds.containsKey(service)) {
                services.remove(cls);
                service.onDestroy();
            }
        }
    }

    /** The texts of the visible TextViews in the window, one a line. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        collectText(activity().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree, so its children are skipped even when
        // they are VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses count too. An empty text adds no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE) on the test). */
    public void screenshot(File png) {
        View decor = activity().getWindow().getDecorView();
        // The window must already be laid out, because createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Hands bindService/unbindService of every context to the host instead of Robolectric's stand-in. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            // Only queued here; the bind happens at the next idle(), so a test sees
            // onServiceConnected only after idling. Returning true reports the bind as accepted.
            BINDS.add(new Object[]{service, conn});
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection conn) {
            UNBINDS.add(conn);
        }
    }
}
