/*
 * The phone's part that Robolectric, the host that runs the app here, leaves out: Robolectric
 * records the services that the app starts and stops, but runs none of them. Phone runs them as
 * Android does, one instance per service class, and lets the main thread's due work run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Phone {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private int startId = 0;

    /**
     * Runs the main thread's due work and every service start and stop that the app asked for,
     * until nothing is left.
     */
    public void settle() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;

        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;

            Intent intent;

            while ((intent = application.getNextStartedService()) != null) {
                start(intent.getComponent().getClassName(), intent);
                busy = true;
            }

            while ((intent = application.getNextStoppedService()) != null) {
                busy |= stop(intent.getComponent().getClassName());
            }

            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    busy |= stop(name);
                }
            }
        }
    }

    /**
     * Lets time pass on the phone's clock, then settles.
     */
    public void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /**
     * The system restarts a sticky service that it had killed: a new instance, and no intent.
     */
    public void restartSticky(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass).create();

        services.put(serviceClass.getName(), controller);
        controller.get().onStartCommand(null, 0, ++startId);
        settle();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());

        return controller == null ? null : (T) controller.get();
    }

    private void start(String name, Intent intent) {
        ServiceController<? extends Service> controller = services.get(name);

        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class),
                        intent
                ).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            services.put(name, controller);
        }

        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private boolean stop(String name) {
        ServiceController<? extends Service> controller = services.remove(name);

        if (controller != null) {
            controller.destroy();
        }

        return controller != null;
    }
}
