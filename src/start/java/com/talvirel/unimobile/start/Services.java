package com.talvirel.unimobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The OS's part for services, which Robolectric leaves to the host: an intent given to startService reaches
 * onStartCommand of the one instance of its service, created on first use; stopService destroys it.
 */
public final class Services {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application application;
    private static int startId;

    private Services() {
    }

    /** The services that run now. */
    public static synchronized List<Service> running() {
        List<Service> services = new ArrayList<>();
        for (ServiceController<? extends Service> service : running.values()) services.add(service.get());
        return services;
    }

    /** Delivers the intents started and stopped since the last call. */
    public static synchronized void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            running.clear();
            application = app;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("No service " + name, e);
                }
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
    }
}
