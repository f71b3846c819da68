/*
 * Stand-in for the parts of Android that Robolectric, the host here, leaves out: it runs no
 * service on its own, has no media store, and its media player plays only media it has been told
 * of. AppHost creates
 * the app's services as the system would when MainActivity starts and binds them, hands their
 * binders to bindService, lets every sound play for a second, and brings up the stand-ins for
 * Twitter's and Facebook's services afresh.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;

import com.calnotor.fody.service.FodyNotificationCenter;
import com.calnotor.fody.service.FodyService;

import hk.teldato.ble.full.ILBLEManagerService;

import com.facebook.Request;
import com.facebook.Session;

import twitter.TwitterService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public final class AppHost {
    private static final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();

    private AppHost() {
    }

    /** Creates the BLE manager, FodyService and the notification center, each bindable by its class. */
    public static FodyService startServices(Application app) {
        TwitterService.start();
        MediaStoreProvider.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Session.setActiveSession(null);
        Request.uploads().clear();
        Request.setServiceAvailable(true);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Android creates a bound service and calls onBind only when a client first binds; here
        // both happen at once, before any client binds.
        bindable(app, ILBLEManagerService.class);
        FodyService service = bindable(app, FodyService.class);
        Intent center = new Intent(app, FodyNotificationCenter.class);
        running.add(Robolectric.buildService(FodyNotificationCenter.class, center).create().startCommand(0, 1));
        return service;
    }

    /** Ends the services, newest first, as when the app's process ends. */
    public static void stopServices() {
        // When a process ends, Android runs no onDestroy; here each service's onDestroy runs.
        for (int i = running.size() - 1; i >= 0; i--) {
            running.get(i).destroy();
        }
        running.clear();
    }

    private static <T extends Service> T bindable(Application app, Class<T> type) {
        Intent intent = new Intent(app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        running.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        return controller.get();
    }
}
