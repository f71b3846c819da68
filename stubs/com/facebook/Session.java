/*
 * Stand-in for the Facebook SDK 3.x session (Facebook's sign-in service cannot be reached here): a
 * session opens when asked, as for a user who signs in and grants what is asked, and tells its
 * callback on the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static Session active;
    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;
        final List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public OpenRequest setRequestCode(int requestCode) {
            // The code is ignored here, while the SDK uses it for the sign-in activity's result.
            return this;
        }
    }

    public static class NewPermissionsRequest {
        StatusCallback callback;
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public static boolean isPublishPermission(String permission) {
        // The SDK also counts a few named permissions, such as ads_management, as publish ones.
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage"));
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void openForPublish(OpenRequest request) {
        open(request.permissions, request.callback);
    }

    public void openForRead(OpenRequest request) {
        open(request.permissions, request.callback);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        // The SDK refuses new permissions for a session that is not open; here they are granted
        // and the session opens again.
        open(request.permissions, request.callback);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        open(request.permissions, request.callback);
    }

    /** The user signs in and grants the permissions. */
    private void open(List<String> granted, final StatusCallback callback) {
        state = SessionState.OPENING;
        permissions.addAll(granted);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                state = SessionState.OPENED;
                if (callback != null) callback.call(Session.this, state, null);
            }
        });
    }

    public void close() {
        // The status callback is not told of the close, unlike in the SDK.
        state = SessionState.CLOSED;
    }

    public void closeAndClearTokenInformation() {
        permissions.clear();
        close();
    }
}
