/* Stand-in for the Facebook SDK 3.x FacebookDialog (Facebook's service cannot be reached here): the types the app names. */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {
    public static class PendingCall {
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }
}
