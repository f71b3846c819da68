/*
 * Opens the password entry, password reset and testing screens directly through their factory
 * methods and drives them against the station. Passwords are typed into the realpassword field
 * with append, so each call adds to what is already there, and right_text submits. Alerts are read
 * by their text and closed so the next attempt can show its own. The station's stored password and
 * the commands it received confirm the effect on its side.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.fragment.DownloadTestingFragment;
import com.calnotor.fody.fragment.SensorSetupFragment;
import com.calnotor.fody.fragment.setting.InstructionFragment;
import com.calnotor.fody.fragment.setting.PasswordInputFragment;
import com.calnotor.fody.fragment.setting.PasswordResetFragment;
import com.calnotor.fody.utils.FodyUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The screens no given code opens, opened by their newInstance, against the stand-in station. */
public class PasswordScreensTest extends AppTest {

    /**
     * Starts Home and waits so the station can be scanned, then swaps in the given screen.
     */
    private MainActivity openWithStationScanned(android.app.Fragment screen) {
        MainActivity activity = laterStart();
        idle(2);
        activity.moveToFragment(screen);
        idle(1);
        return activity;
    }

    private static void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.realpassword)).append(text);
    }

    /** Another section opens over the screen, and Back brings the screen's view back. */
    private static void awayAndBack(MainActivity activity) {
        drawer(activity, 1);
        activity.onBackPressed();
        idle(1);
    }

    /**
     * Reads the first box, which the tests expect to hold "a" once digits have been typed.
     */
    private static String firstBox(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.password0)).getText().toString();
    }

    private static void enter(MainActivity activity) {
        activity.findViewById(R.id.right_text).performClick();
        idle(5);
    }

    @Test
    public void theRightPasswordPairsAndAWrongOneIsRefused() {
        station.usePassword("123456");
        MainActivity activity = openWithStationScanned(PasswordInputFragment.newInstance(ADDRESS));
        // Two wrong passwords in a row must each raise the same alert and store no device.
        type(activity, "111111");
        enter(activity);
        assertEquals("Invalid Password.", lastDialogText());
        assertTrue(Device.getAll().isEmpty());
        // closed with Back, the alert still lets the next one show
        lastDialog().cancel();
        idle(1);
        type(activity, "222222");
        enter(activity);
        assertEquals("Invalid Password.", lastDialogText());

        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        idle(3);
        // The right password is typed only after leaving and coming back, so it goes to the
        // rebuilt view. Pairing must then save 123456 on the device.
        awayAndBack(activity);
        type(activity, "123456");
        assertEquals("a", firstBox(activity));
        enter(activity);
        assertTrue(shown(activity) instanceof SensorSetupFragment);
        Device device = Device.getAll().get(0);
        assertTrue(device.isPaired());
        assertEquals("123456", device.password);
    }

    @Test
    public void aForgottenPasswordIsResetOnTheStation() {
        station.usePassword("123456");
        MainActivity activity = openWithStationScanned(PasswordInputFragment.newInstance(ADDRESS));
        activity.findViewById(R.id.forgetpwd_btn).performClick();
        idle(1);
        assertTrue(shown(activity) instanceof PasswordResetFragment);
        awayAndBack(activity);
        assertTrue(shown(activity) instanceof PasswordResetFragment);

        type(activity, "000000");
        assertEquals("a", firstBox(activity));
        type(activity, "000000");
        enter(activity);
        assertEquals("Two passwords are not the same.", lastDialogText());
        answer(android.content.DialogInterface.BUTTON_POSITIVE);

        type(activity, "654321");
        type(activity, "654321");
        // Reset is tapped as soon as the instruction shows, before the service has connected to it
        activity.findViewById(R.id.right_text).performClick();
        // Runs main-looper tasks one at a time until the instruction screen shows, so the second
        // tap lands before later queued work runs. If the screen never shows, this loop never
        // ends.
        while (!(shown(activity) instanceof InstructionFragment)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.findViewById(R.id.right_text).performClick();
        idle(5);
        // The early tap must leave the instruction screen in place.
        assertTrue(shown(activity) instanceof InstructionFragment);

        // Only after the station's reset button is pressed does entering complete. Setup then
        // opens, and both the station and the stored device hold 654321.
        station.pressPasswordReset();
        enter(activity);
        idle(3);
        assertTrue(shown(activity) instanceof SensorSetupFragment);
        assertEquals("654321", station.getPassword());
        assertEquals("654321", Device.getAll().get(0).password);
    }

    @Test
    public void theTestingScreenReadsAndSyncsTimeDeletesAndDownloads() {
        station.holdSensor(0);
        MainActivity activity = pairStation();
        activity.moveToFragment(DownloadTestingFragment.newInstance(ADDRESS));
        idle(2);
        // Clears the commands sent during pairing, so only those from the five buttons, pressed in
        // this order, are checked.
        station.commands().clear();
        for (int button : new int[] {R.id.btn1, R.id.btn4, R.id.btn5, R.id.btn2, R.id.btn6}) {
            activity.findViewById(button).performClick();
            idle(3);
        }
        List<String> sent = new ArrayList<String>();
        for (byte[] command : station.commands()) sent.add(FodyUtils.bytesToHexString(command));
        assertTrue(sent.toString(), sent.contains("B1"));
        // The command right after the first B1 must start with AA. If B1 were the last command,
        // get would throw and fail the test.
        assertTrue(sent.toString(), sent.get(sent.indexOf("B1") + 1).startsWith("AA"));
        assertTrue(sent.toString(), sent.contains("D0"));
        assertTrue(sent.toString(), sent.contains("000101000001"));
    }
}
