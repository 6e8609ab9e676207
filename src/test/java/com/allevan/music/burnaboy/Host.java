package com.allevan.music.burnaboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Android host's part under Robolectric, which only records startService and bindService:
 * builds the real service for each request and hands bindService the real binders. The device's
 * decoder is Robolectric's MediaPlayer shadow, where every source is a 30 s track.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<Audio612073> controller;
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private int startId;

    Host() {
        // A new process: the statics that Robolectric keeps from one test to the next start over.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheRegistry", null);
        Audio612073_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        audioService = bindable(AudioService.class, "com.allevan.music.burnaboy.audio.action.START", AudioService.ACTION_PLAY);
        cacheService = bindable(AudioCacheService.class, (String) null);
    }

    /** The service, bound by intents of its class with these actions. */
    private <T extends Service> T bindable(Class<T> type, String... actions) {
        T service = Robolectric.setupService(type);
        services.put(type.getName(), service);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
        return service;
    }

    /** Starts the launcher activity as the launcher would, then lets the app settle. */
    Audio612073 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio612073.class, launcher).setup();
        settle();
        return controller.get();
    }

    /** A row's context-menu choice: the action's group, the row's position as the item id. */
    static MenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Hands a started-service request to its service, created on first use. */
    @SuppressWarnings("unchecked")
    Service start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Runs the started services and the posted work until nothing is left. */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // Waits until the service's worker thread has handled what it was given.
                    shadowOf(looperOf((IntentService) service)).idle();
                }
            }
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // Robolectric lists bindService's intents too: the app binds AudioCacheService
                // with no action, which it only ever starts with one; AudioService's bind action,
                // START, does nothing when started.
                if (next.getAction() != null || !next.getComponent().getClassName().equals(
                        AudioCacheService.class.getName())) {
                    start(next);
                }
                busy = true;
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("The app did not settle");
    }

    private static Looper looperOf(IntentService service) {
        return (Looper) field(IntentService.class, "mServiceLooper", service);
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
