/*
 * Part of the host stand-in (see AppHost): Robolectric delivers onServiceConnected even to a
 * connection that was unbound before the delivery ran. On Android an unbound connection is
 * forgotten and hears nothing more; with this shadow it is so here too.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BindingShadow extends ShadowContextImpl {
    private static final Map<ServiceConnection, Guard> guards = new WeakHashMap<ServiceConnection, Guard>();

    /** Passes the callbacks on until the connection is unbound. */
    private static final class Guard implements ServiceConnection {
        final ServiceConnection connection;
        boolean forgotten;

        Guard(ServiceConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!forgotten) connection.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (!forgotten) connection.onServiceDisconnected(name);
        }
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Guard guard;
        synchronized (guards) {
            guard = new Guard(connection);
            guards.put(connection, guard);
        }
        return super.bindService(intent, guard, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Guard guard;
        synchronized (guards) {
            guard = guards.remove(connection);
        }
        if (guard == null) {
            super.unbindService(connection);
            return;
        }
        guard.forgotten = true;
        super.unbindService(guard);
    }
}
