/*
 * Implemented by the hosting activity, so fragments can request replacing or adding fragments.
 */
package com.calnotor.fody.fragment;

import android.app.Fragment;

public interface FragmentTransitionHandler {
    public void requestSwitchFragment(Fragment next, boolean addtobackstack);
    public void requestAddFragment(Fragment next);
}
