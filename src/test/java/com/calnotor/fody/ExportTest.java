/*
 * Walks the CSV export screen from Home, setting dates through its date picker dialogs and reading
 * the alert that each export attempt raises. Invalid ranges must be refused with one of two
 * messages. A valid two-day range, kept across recreation, must write report.csv to the app's
 * external files directory and offer it through a share chooser.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** Exporting the hourly records of a device as CSV. */
public class ExportTest extends AppTest {

    /**
     * Opens the picker for the given field, sets the year, month and day from the Calendar, and
     * confirms. Calendar's zero-based month matches what DatePickerDialog expects.
     */
    private static void pick(DataexportActivity activity, int field, Calendar date) {
        activity.findViewById(field).performClick();
        idle(1);
        DatePickerDialog picker = (DatePickerDialog) lastDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static String done(DataexportActivity activity) {
        activity.findViewById(R.id.right_text).performClick();
        settle(10);
        return lastDialogText();
    }

    /**
     * A negative count moves back in time, and Calendar carries over into months and years, so
     * -800 lands a little more than two years earlier.
     */
    private static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    @Test
    public void theExportChecksItsDatesThenWritesAndSharesTheCsv() throws Exception {
        MainActivity home = downloaded();
        answer(DialogInterface.BUTTON_POSITIVE);
        home.findViewById(R.id.export).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DataexportActivity.class.getName(), intent.getComponent().getClassName());
        DataexportActivity activity = launch(DataexportActivity.class, intent);
        idle(1);
        String cannot = activity.getString(R.string.cannotexport);

        // Each pick changes only one end of the range, so each refusal depends on the dates left
        // by the picks before it.
        pick(activity, R.id.data_export_end, daysFromNow(3));
        assertEquals(cannot, done(activity));
        pick(activity, R.id.data_export_end, daysFromNow(-5));
        assertEquals(cannot, done(activity));
        pick(activity, R.id.data_export_start, daysFromNow(-30));
        assertEquals(cannot, done(activity));
        // 800 days is more than two years of 730 or 731 days, and this gets its own message
        // instead of the general refusal.
        pick(activity, R.id.data_export_start, daysFromNow(-800));
        pick(activity, R.id.data_export_end, daysFromNow(0));
        assertEquals(activity.getString(R.string.cannotexport_exceedtwoyear), done(activity));

        pick(activity, R.id.data_export_start, daysFromNow(-2));
        // recreated by the system, the screen keeps the device and the dates picked
        activity = recreate(activity);
        done(activity);
        File csv = new File(activity.getExternalFilesDir(null), "report.csv");
        assertTrue(csv.exists());
        List<String> rows = Files.readAllLines(csv.toPath());
        // The CSV needs at least 48 rows and a header starting with Tempus; the rows are the
        // failure message, so a failure shows the file's contents.
        assertTrue(rows.toString(), rows.size() >= 48);
        assertTrue(rows.get(0), rows.get(0).startsWith("Tempus"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}
