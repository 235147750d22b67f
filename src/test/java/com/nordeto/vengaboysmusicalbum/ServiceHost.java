/*
 * Runs the app's services inside a Robolectric test. The constructor creates AudioCacheService
 * once and registers its binder for bindService; runStarted then drains every started intent and
 * dispatches it by service class. IntentService subclasses get a fresh instance per intent,
 * destroyed straight after, while other services are kept in one map and reused. Call finish last,
 * because it empties that map.
 */
package com.nordeto.vengaboysmusicalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric: it builds the services that the app starts and runs their
 * intents, as Android would. AudioCacheService is one running instance that bindService hands out.
 */
class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, so a second start of the same class reaches the same instance;
     * IntentService instances are never stored here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<Class<?>, ServiceController<? extends Service>>();

    ServiceHost() {
        ServiceController<AudioCacheService> cache =
                Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, cache);
        // The binder comes from the same instance that cache() returns, so bound clients and the
        // test see one object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    AudioCacheService cache() {
        return (AudioCacheService) running.get(AudioCacheService.class).get();
    }

    /**
     * Runs every service intent the app started, idling the main looper in between, until nothing
     * more is started. An IntentService handles its intent on the calling thread.
     */
    void runStarted() {
        // The cap of 1000 rounds makes a chain of services starting services throw instead of
        // looping forever.
        for (int i = 0; i < 1000; i++) {
            // Idling first lets posted work that calls startService run before the queue is
            // polled.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new IllegalStateException("services keep starting services");
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(
                        (Class<? extends IntentService>) type, intent).create();
                // onHandleIntent is protected, so reflection is needed, and calling it directly
                // skips the service's worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type).create();
                    running.put(type, controller);
                }
                // Every call passes flags 0 and startId 1.
                controller.get().onStartCommand(intent, 0, 1);
            }
        } catch (Exception e) {
            // Wraps class-loading and reflection failures so the test fails.
            throw new RuntimeException(e);
        }
    }

    void finish() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // Lets work posted by onDestroy run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
