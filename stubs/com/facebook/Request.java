/*
 * Stand-in for the Facebook SDK 3.x Graph request (Facebook's Graph service cannot be reached
 * here): a request made from an open session is kept in uploads(), where a run can read what was
 * posted, and answered on the main looper; one made without an open session, or while the
 * service is down, gets an error.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Request {
    private static final List<Request> UPLOADS = new ArrayList<Request>();
    private static boolean serviceUp = true;
    private final Session session;
    private final Bundle parameters;
    private final Callback callback;
    private final Bitmap photo;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this(session, graphPath, parameters, method, callback, null);
    }

    /**
     * graphPath and method are dropped here, so only the parameters and photo are kept, while the
     * SDK sends them to that Graph path.
     */
    private Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback, Bitmap photo) {
        this.session = session;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
        this.photo = photo;
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        return new Request(session, "me/photos", new Bundle(), HttpMethod.POST, callback, image);
    }

    /** Takes Facebook's service down or brings it back. */
    public static void setServiceAvailable(boolean available) {
        serviceUp = available;
    }

    /** What the stand-in service received, oldest first. */
    public static List<Request> uploads() {
        return UPLOADS;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public Object executeAsync() {
        final boolean accepted = serviceUp && session != null && session.isOpened();
        if (accepted) UPLOADS.add(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(new Response(accepted ? null : "no open session"));
            }
        });
        // Returns null, where the SDK returns the RequestAsyncTask it started.
        return null;
    }
}
