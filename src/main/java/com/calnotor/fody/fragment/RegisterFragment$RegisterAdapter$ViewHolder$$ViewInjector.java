/*
 * Binds the two views of a register-list row holder. inject looks up each required view by
 * resource id in the source through the finder, then casts it into the matching field of the
 * target. reset sets both fields back to null.
 */
package com.calnotor.fody.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calnotor.fody.R;

public class RegisterFragment$RegisterAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.calnotor.fody.fragment.RegisterFragment.RegisterAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.deviceNameTv, "field 'deviceNameTv'");
    target.deviceNameTv = (TextView) view;
    view = finder.findRequiredView(source, R.id.stateIndicator, "field 'stateIndicator'");
    target.stateIndicator = (ImageView) view;
  }

  public static void reset(com.calnotor.fody.fragment.RegisterFragment.RegisterAdapter.ViewHolder target) {
    target.deviceNameTv = null;
    target.stateIndicator = null;
  }
}
