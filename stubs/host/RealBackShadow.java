/*
 * Part of the host stand-in (see AppHost): Robolectric's own Activity shadow answers Back by
 * finishing the activity at once. With this shadow Back does what Android does: it pops the
 * activity's fragment back stack first, and finishes the activity only when that is empty.
 */
package host;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class RealBackShadow extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        // Unlike Android 12 and later, a root launcher activity is finished here instead of being
        // moved to the back.
        activity.finish();
    }
}
