package com.valvarix.sykrdalyinsurance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the services that the app starts, as Android would, one instance per service class. */
final class ServiceRunner {
    private final Map<String, Service> running = new HashMap<>();

    <T extends Service> T add(T service) {
        running.put(service.getClass().getName(), service);
        return service;
    }

    /** Hands each started intent to its service, creating it first if needed, then runs the main looper. */
    void runStartedServices() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands one started intent to its service, creating it first if needed; the main looper is not run. */
    void start(Intent next) {
        String name = next.getComponent().getClassName();
        Service target = running.get(name);
        if (target == null) {
            try {
                target = add(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create().get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        target.onStartCommand(next, 0, 1);
    }

    /** Runs started services until the condition holds; fails after 10 s. */
    void await(BooleanSupplier condition, Object whatFor) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting; seen: " + whatFor);
    }

    /** LocalBroadcastManager outlives a test: destroying the services takes their receivers off it. */
    void destroyAll() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
    }
}
