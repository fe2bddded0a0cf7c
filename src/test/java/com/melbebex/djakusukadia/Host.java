/*
 * Does the system's part in starting services. handOnStarted drains the intents the app has
 * started and feeds each one to onStartCommand of a service created once per class. handOn repeats
 * this, idling each IntentService's own looper and then the main looper, until no further start is
 * pending, and service() then gives tests the instance that received the intents.
 */
package com.melbebex.djakusukadia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part under Robolectric, where a started service is only recorded: each intent
 * that the app starts goes to its service's onStartCommand, one instance per service.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the class name in each intent's component, so later intents reach the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The actions of the intents handed on so far. */
    final List<String> actions = new ArrayList<>();

    /** Hands each intent that the app started to its service, without waiting for it. */
    void handOnStarted() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            // Created only on the first intent for a class; every start passes flags 0 and start
            // id 1.
            services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }).withIntent(intent).startCommand(0, 1);
        }
    }

    /** Hands on what the app starts until nothing more is started and every service is idle. */
    void handOn() {
        do {
            handOnStarted();
            for (ServiceController<? extends Service> service : services.values()) {
                if (service.get() instanceof IntentService) {
                    // An IntentService handles intents on the looper it keeps in mServiceLooper
                    // rather than the main one, so that looper is idled first; the main looper
                    // then runs what the handling posted, and the loop repeats if that started
                    // more services.
                    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException if no intent for that class has been handed on.
        return type.cast(services.get(type.getName()).get());
    }
}
