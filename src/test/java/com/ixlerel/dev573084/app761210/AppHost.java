/*
 * Test helper that stands in for the system's service handling under Robolectric. install() resets
 * the broadcast manager, gives each media source a 10000 ms duration with no preparation delay,
 * and registers binders for the player and cache services. Services are created lazily and kept
 * per class in one map, which service() and drain() share. drain() feeds each started intent that
 * is not a recorded bind to its service, and runs and destroys IntentServices until nothing is
 * left to do. launch() builds the player activity and drains whatever its startup started.
 */
package com.ixlerel.dev573084.app761210;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the part of the Android system that Robolectric leaves out: runs each service the app
 * starts with the app's real service class (IntentServices on their own worker thread), hands the
 * real service's binder to the app's binds, and gives MediaPlayer the media info of every source.
 */
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use. An entry is removed only when
     * drain() destroys an IntentService, so the next use of that class builds a new instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Robolectric records a bind among the started services too: these are not started. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * Start id passed to each startCommand; it is pre-incremented, so the first start uses 1.
     */
    private int startId;

    public static AppHost install() {
        // Robolectric keeps this singleton between tests, with the receivers of earlier ones.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AppHost host = new AppHost();
        // MediaInfo(10000, 0) gives every source a 10000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The player service answers binds by default, so any bind to it gets its binder; the
        // cache service answers only binds that match this exact intent.
        host.bindable(new Intent("com.ixlerel.dev573084.app761210.audio.action.START", null, host.app, AudioService.class), true);
        host.bindable(new Intent(host.app, AudioCacheService.class), false);
        return host;
    }

    private void bindable(Intent intent, boolean byDefault) {
        // Creating the service here means the binders registered below come from the same instance
        // that drain() later starts.
        Service service = service(intent.getComponent());
        ComponentName name = intent.getComponent();
        binds.add(new Intent.FilterComparison(intent));
        // onBind is called once per registration, so a default bind calls it a second time.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        if (byDefault) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        }
    }

    public ActivityController<Audioplayer_1590684639_a7ab05ab8d> launch() {
        ActivityController<Audioplayer_1590684639_a7ab05ab8d> controller =
                Robolectric.buildActivity(Audioplayer_1590684639_a7ab05ab8d.class).setup();
        // Drains so that services the activity starts during setup have run before the test
        // inspects them.
        drain();
        return controller;
    }

    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> type) {
        // The cast holds because the instance comes from a controller built for the class this
        // same type names.
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName name) {
        try {
            Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                running.put(type, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs every started service intent until nothing more is started and every worker is idle.
     */
    public void drain() {
        boolean busy = true;
        while (busy) {
            // Idling first lets work posted in the last pass run, and that work may start more
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            busy = intent != null;
            // FilterComparison equality uses Intent.filterEquals, which ignores extras, so any
            // start matching a recorded bind in action, data, type, component and categories is
            // skipped too.
            if (busy && !binds.contains(new Intent.FilterComparison(intent))) {
                service(intent.getComponent());
                // service() makes sure a controller exists before the lookup by class.
                running.get(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
            }
            // Iterates over a copy because entries are removed inside the loop.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : running.entrySet().toArray(new Map.Entry[0])) {
                if (e.getValue().get() instanceof IntentService) {
                    // Runs the queued work on the IntentService's own worker looper and then
                    // destroys it. busy is set back to true so another pass picks up anything that
                    // work started. The loop ends only after a pass with no started intent and no
                    // IntentService left.
                    Looper worker = ReflectionHelpers.getField(e.getValue().get(), "mServiceLooper");
                    shadowOf(worker).idle();
                    e.getValue().destroy();
                    running.remove(e.getKey());
                    busy = true;
                }
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
