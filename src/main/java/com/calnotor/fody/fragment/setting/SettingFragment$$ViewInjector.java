/*
 * Binds the views of an inflated SettingFragment layout to that fragment's fields, and later
 * clears them. inject looks up twenty ids through the ButterKnife Finder, casts each view to its
 * field's widget type and assigns it. reset sets the same twenty fields back to null, so a call to
 * reset undoes an earlier inject. Both methods write the fields directly, which works because they
 * share the fragment's package.
 */
package com.calnotor.fody.fragment.setting;

import android.view.View;

import butterknife.ButterKnife;

import com.calnotor.fody.R;

public class SettingFragment$$ViewInjector {
  /**
   * The string given with each lookup names the target field, so ButterKnife can put it in the
   * error it raises when a required view is absent. Each cast throws ClassCastException if the
   * layout holds a different widget type under that id.
   */
  public static void inject(ButterKnife.Finder finder, final com.calnotor.fody.fragment.setting.SettingFragment target, Object source) {
    // One local is reused for every lookup, because each view is stored in its field straight
    // away.
    View view;
    view = finder.findRequiredView(source, R.id.settingLanguage, "field 'languageSetting'");
    target.languageSetting = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingWallpaper, "field 'wallpaperSetting'");
    target.wallpaperSetting = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingDevice, "field 'deviceSetting'");
    target.deviceSetting = (android.widget.RelativeLayout) view;
    // The id names do not always match the field names: settingSwitch4 feeds alertSetting and
    // settingSectionTitle7 feeds version. Keep this mapping in step with the @InjectView
    // annotations on the fragment.
    view = finder.findRequiredView(source, R.id.settingSwitch4, "field 'alertSetting'");
    target.alertSetting = (android.widget.Switch) view;
    view = finder.findRequiredView(source, R.id.settingPairing, "field 'pairingSetting'");
    target.pairingSetting = (android.widget.RelativeLayout) view;
    // The four rainfall ids, numbered 1 to 4, map in order to daily, weekly, monthly and yearly.
    view = finder.findRequiredView(source, R.id.setting_rainfall1, "field 'rainfall_daily'");
    target.rainfall_daily = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.setting_rainfall2, "field 'rainfall_weekly'");
    target.rainfall_weekly = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.setting_rainfall3, "field 'rainfall_monthly'");
    target.rainfall_monthly = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.setting_rainfall4, "field 'rainfall_yearly'");
    target.rainfall_yearly = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.settingSectionTitle7, "field 'version'");
    target.version = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.settingAbout, "field 'aboutInfo'");
    target.aboutInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingContact, "field 'contactInfo'");
    target.contactInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingInvite, "field 'inviteInfo'");
    target.inviteInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingView, "field 'viewInfo'");
    target.viewInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingRate, "field 'rateInfo'");
    target.rateInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingInfo, "field 'infoInfo'");
    target.infoInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingNew, "field 'newInfo'");
    target.newInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingTerms, "field 'termsInfo'");
    target.termsInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingPrivacy, "field 'privacyInfo'");
    target.privacyInfo = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.settingReset, "field 'reset'");
    target.reset = (android.widget.RelativeLayout) view;
  }

  /**
   * Nulls every field that inject filled, in the same order, so that the fragment keeps no
   * references to the old view hierarchy. If a field is added to inject, it must be added here
   * too.
   */
  public static void reset(com.calnotor.fody.fragment.setting.SettingFragment target) {
    target.languageSetting = null;
    target.wallpaperSetting = null;
    target.deviceSetting = null;
    target.alertSetting = null;
    target.pairingSetting = null;
    target.rainfall_daily = null;
    target.rainfall_weekly = null;
    target.rainfall_monthly = null;
    target.rainfall_yearly = null;
    target.version = null;
    target.aboutInfo = null;
    target.contactInfo = null;
    target.inviteInfo = null;
    target.viewInfo = null;
    target.rateInfo = null;
    target.infoInfo = null;
    target.newInfo = null;
    target.termsInfo = null;
    target.privacyInfo = null;
    target.reset = null;
  }
}
