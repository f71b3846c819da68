/* Stand-in for the Facebook SDK's legacy dialog API (Facebook's service cannot be reached here): a dialog that is never shown. */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {
    public interface DialogListener {
    }

    public Facebook(String appId) {
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
    }
}
