/*
 * Shows the data export screen for one stored device. The device row is loaded by the id passed in
 * the launching intent and handed to a DataExportFragment, and the screen background is set from
 * the saved wallpaper choice.
 */
package com.calnotor.fody;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.fragment.DataExportFragment;
import com.calnotor.fody.fragment.WallpaperFragment;

/**
 * DataexportActivity帮助导出数据
 * 
 * @see android.app.Activity
 */
public class DataexportActivity extends BaseActivity {
    Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dataexport);
        restoreActionBar();

        // A missing extra yields id 0, which is passed to Device.load unchanged.
        long id = getIntent().getLongExtra("device", 0);
        device = Device.load(Device.class, id);

        // On recreation the fragment manager restores the fragment it already holds, so adding it
        // only on a fresh start keeps a second copy out of the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, DataExportFragment.newInstance(device))
                    .commit();
        }
        // init wallpaper
        int resId = getSharedPreferences("wallpaper_preference", Context.MODE_PRIVATE)
                .getInt("wallpaper_preference_key", 0);
        ImageView bg = (ImageView) findViewById(R.id.background);
        // The stored value is an index into the backgrounds array; it is 0 when no choice was ever
        // saved.
        bg.setImageResource(WallpaperFragment.backgrounds[resId]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restore action bar of this activity.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.custom_actionbar);

        TextView title = (TextView) findViewById(R.id.barTitle);
        title.setText(R.string.dataexport);

        // The shared custom bar layout has a checkbox at drawer_icon, which this screen hides.
        CheckBox checkboxButton = (CheckBox) findViewById(R.id.drawer_icon);
        checkboxButton.setVisibility(View.GONE);
    }
}
