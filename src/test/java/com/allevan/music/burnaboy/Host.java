package com.allevan.music.burnaboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private int startId;

    Host() {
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
        Audio612073 activity = Robolectric.buildActivity(Audio612073.class, launcher).setup().get();
        settle();
        return activity;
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
                    Looper looper = looperOf((IntentService) service);
                    if (!shadowOf(looper).isIdle()) {
                        shadowOf(looper).idle();
                        busy = true;
                    }
                }
            }
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // Robolectric lists bindService's intents too: AudioCacheService's (no action) is
                // only bound; AudioService's START does nothing when started.
                if (next.getAction() != null) {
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
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
