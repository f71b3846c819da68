/*
 * Exercises the settings screens reached from the drawer: unit choices and the relative pressure
 * offset, the wallpaper picker, the alert switch, the device and about pages, and an older
 * combined settings screen. Each test starts the app through an AppTest helper, moves by drawer
 * index and row text, and acts on views. It then checks both the screen and what was kept, through
 * UnitManager, shared preferences or a second start of the app. Intents the app starts are read
 * back from Robolectric's activity shadow and never run.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.calnotor.fody.fragment.WebviewFragment;
import com.calnotor.fody.fragment.setting.SettingFragment;
import com.calnotor.fody.fragment.setting.UnitSettingFragment;
import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import station.WeatherStation;

/** Settings: units, wallpaper, the alert switch, My Device and My FODY. */
public class SettingsTest extends AppTest {

    /**
     * Drawer entry 3 leads to the settings list; the same entry also leads to the device and about
     * pages used below.
     */
    private static void mySettings(MainActivity activity) {
        drawer(activity, 3);
        tapRow(activity, activity.getString(R.string.my_setting_title));
    }

    /**
     * Gives the resource id the background bitmap came from, so wallpapers can be compared by
     * resource.
     */
    private static int background(MainActivity activity) {
        ImageView view = (ImageView) activity.findViewById(R.id.background);
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void unitsChosenAreStoredAndHomeShowsReadingsInThem() {
        MainActivity activity = pairStationWithSensors();
        mySettings(activity);
        tapRow(activity, activity.getString(R.string.setting_changeunit));
        assertTrue(shown(activity) instanceof UnitSettingFragment);
        // Each button must be selected as soon as it is clicked. Celsius is checked afterwards to
        // be off, so the temperature choices act as a single-choice group.
        for (int button : new int[] {R.id.setting_temp_fahrenheit, R.id.setting_pressure_hectopascal, R.id.setting_pressure_rel,
                R.id.setting_rainfall_inch, R.id.setting_maxmin_record_hourly, R.id.setting_windspeedl_kilometer_per_hour}) {
            activity.findViewById(button).performClick();
            assertTrue(activity.findViewById(button).isSelected());
        }
        assertFalse(activity.findViewById(R.id.setting_temp_celsius).isSelected());
        activity.findViewById(R.id.rel_setter).performClick();
        idle(1);
        NumberPicker picker = (NumberPicker) lastDialog().findViewById(R.id.pickerInteger);
        // The picker value is the wanted pressure less 950: 1020 - 950 = 70, and after the
        // positive answer the setter must show 1020.
        picker.setValue(1020 - 950);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1020", ((TextView) activity.findViewById(R.id.rel_setter)).getText().toString());

        // The manager is initialised again from the application before reading, so the values
        // checked are those the choices left behind.
        UnitManager.initInstance(RuntimeEnvironment.getApplication());
        UnitManager units = UnitManager.getInstance();
        assertEquals(UnitConverter.TemperatureUnit.Fahrenheit, units.getTemperatureUnit());
        assertEquals(UnitConverter.PressureUnit.hectopascal, units.getPressureUnit());
        assertEquals(UnitConverter.PressureStateUnit.rel, units.getPressureStateUnit());
        assertEquals(UnitConverter.RainfallUnit.inch, units.getRainfallUnit());
        assertEquals(UnitConverter.RainFallMaxMinRecordInterval.hourly, units.getRainFallMaxMinRecordInterval());
        assertEquals(UnitConverter.WindSpeedUnit.kilometerPerHour, units.getWindSpeedUnit());
        // The offset is a float, so it is compared within a tolerance of 0.001.
        assertEquals(1020f, units.getPressureRelValue(), 1e-3);

        drawer(activity, 0);
        idle(4);
        // The home console block text is matched in pieces joined by "|", such as value, unit and
        // mode.
        String console = LiveDataTest.blockTexts(activity, 0);
        assertTrue(console, console.contains("70.7|°F"));
        assertTrue(console, console.contains("1020|hPa|rel"));
        // the relative pressure follows the absolute one by the offset set
        station.reading(WeatherStation.CONSOLE).pressure = 1016;
        idle(4);
        console = LiveDataTest.blockTexts(activity, 0);
        // When the reading moves to 1016, the relative value becomes 1023, so the offset kept is 7
        // hPa.
        assertTrue(console, console.contains("1023|hPa|rel"));
    }

    @Test
    public void theWallpaperChosenIsSavedAndShownAfterARestart() {
        MainActivity activity = laterStart();
        // Before any choice, the default wallpaper is bg1.
        assertEquals(R.drawable.bg1_1920, background(activity));
        mySettings(activity);
        tapRow(activity, activity.getString(R.string.setting_changewallpaper));
        // Two taps on the right arrow move from the first wallpaper to the third, which the later
        // assertions expect.
        activity.findViewById(R.id.right).performClick();
        activity.findViewById(R.id.right).performClick();
        idle(1);
        // Pausing and resuming before saving checks that the picked wallpaper and the visible Save
        // button survive the activity going to the background.
        pauseAndResume(activity);
        TextView save = (TextView) activity.findViewById(R.id.right_text);
        assertEquals(activity.getString(R.string.save), save.getText().toString());
        assertTrue(save.isShown());
        save.performClick();
        assertEquals(R.drawable.bg3_1920, background(activity));
        // A second start shows the saved wallpaper too, so the choice is persisted and not just
        // drawn.
        assertEquals(R.drawable.bg3_1920, background(laterStart()));
    }

    @Test
    public void theAlertSwitchStoresItsState() {
        MainActivity activity = laterStart();
        mySettings(activity);
        Switch alerts = (Switch) activity.findViewById(R.id.sswitch);
        // The alert switch starts unchecked.
        assertFalse(alerts.isChecked());
        alerts.setChecked(true);
        // The preference file and key names must match the app's spelling exactly for this read to
        // find the stored value.
        assertTrue(activity.getSharedPreferences("notifiction_preference", Context.MODE_PRIVATE)
                .getBoolean("notifiction_preference_key", false));
    }

    @Test
    public void myDeviceShowsTheVersionAndOpensTheTutorial() {
        MainActivity activity = laterStart();
        drawer(activity, 3);
        tapRow(activity, activity.getString(R.string.my_device_title));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.text_image_footer)).getText().toString());
        tapRow(activity, "view tutorial");
        // The tutorial is a separate activity, so only the target class of the next started intent
        // is checked.
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myFodyOpensItsPagesMailShareAndRating() {
        MainActivity activity = laterStart();
        drawer(activity, 3);
        tapRow(activity, activity.getString(R.string.my_fody_title));
        tapRow(activity, "Support");
        // Support opens inside the app in a WebView fragment; the address checked is the last one
        // that WebView loaded.
        assertTrue(shown(activity) instanceof WebviewFragment);
        assertEquals("http://www.weatherstation.example/support",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.mywebview)).getLastLoadedUrl());
        // Back returns to the list so the following rows can be tapped.
        activity.onBackPressed();
        idle(1);
        tapRow(activity, "Contact FODY");
        // The mail and share rows start a chooser, so the intent of interest is the one in its
        // EXTRA_INTENT extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@weatherstation.example", mail.getData().getSchemeSpecificPart());
        assertEquals("mailto", mail.getData().getScheme());
        tapRow(activity, "Share With Friends");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Purchase FODY"));
        tapRow(activity, "Give FODY Rating");
        // Activity checks are off here, so the market intent counts as started even though no app
        // resolves it.
        assertEquals("market://details?id=com.calnotor.fody", shadowOf(activity).getNextStartedActivity().getData().toString());

        // a phone with no store app but a browser opens the store's web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent page = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.calnotor.fody"));
        // Only the web page intent resolves now, and with checks on, the unresolved market intent
        // fails; the rating row must then fall back to the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        tapRow(activity, "Give FODY Rating");
        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theOlderSettingScreenBindsItsViews() {
        MainActivity activity = laterStart();
        // The older screen is opened directly through moveToFragment, since no menu row is used to
        // reach it here.
        activity.moveToFragment(SettingFragment.newInstance());
        idle(1);
        // The title of section 7 ends with the version number.
        assertTrue(((TextView) activity.findViewById(R.id.settingSectionTitle7)).getText().toString().endsWith("1.0"));
        // rainfall3 is selected by default, and clicking rainfall1 must deselect it.
        assertTrue(activity.findViewById(R.id.setting_rainfall3).isSelected());
        activity.findViewById(R.id.setting_rainfall1).performClick();
        assertTrue(activity.findViewById(R.id.setting_rainfall1).isSelected());
        assertFalse(activity.findViewById(R.id.setting_rainfall3).isSelected());
        // The device row forwards to the newer unit settings screen.
        activity.findViewById(R.id.settingDevice).performClick();
        idle(1);
        assertTrue(shown(activity) instanceof UnitSettingFragment);
    }
}
