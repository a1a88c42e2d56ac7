/*
 * Part of the host's stand-ins: the host's part that Robolectric lacks (../shared/JOBS.md).
 * External storage mounted, the manifest's permissions granted, the media store stand-in
 * registered, bindService and startService delivered to the app's real services, and the main
 * looper run while the app's threads work.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;

import com.garnovex.video.service.DownloadService;
import com.garnovex.video.service.TaskService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    int startId = 0;

    public AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(media);
        for (Class<? extends Service> cls : java.util.List.of(TaskService.class, DownloadService.class)) {
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(cls).onBind(intent));
        }
    }

    /** the app's service of that class, created the first time */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) controller(cls.getName()).get();
    }

    ServiceController<? extends Service> controller(String cls) {
        return services.computeIfAbsent(cls, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** hands each intent the app passed to startService to its service */
    public void deliverStartedServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            controller(i.getComponent().getClassName()).withIntent(i).startCommand(0, ++startId);
        }
    }

    /**
     * Runs the main looper, its clock following the real one, and delivers started services
     * until done says so; false when timeoutMs passes first.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
