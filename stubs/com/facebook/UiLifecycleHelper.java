/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper (Facebook's sign-in service cannot be
 * reached here): sessions of the stand-in open without a sign-in activity, so no activity result
 * is waited for and there is nothing to keep.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    /**
     * The callback is never called, while the SDK's helper calls it on session changes.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
