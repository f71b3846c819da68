/*
 * Checks SensorButtonGroup in single and multiple selection: its inflated children and ids, the
 * listener call on a click, that a second click keeps the button checked, and that a two-button
 * selection is refused in single mode without changing the current one. Multiple selection is
 * switched on through the isMultipleSelection attribute passed to the constructor.
 */
package hk.teldato.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.calnotor.fody.R;

import hk.teldato.view.SensorButtonGroup.SensortypeButton;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sensor buttons, inflated from their layout with the ids the given R.java holds. */
@RunWith(RobolectricTestRunner.class)
public class SensorButtonGroupTest {

    @Test
    public void singleSelectionKeepsExactlyOneButtonChecked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        SensorButtonGroup group = new SensorButtonGroup(activity, null);
        parent.addView(group);
        // Nine children are inflated, and CHANNEL_1 is the view whose id is R.id.button2, so
        // button ids do not follow channel numbers.
        assertEquals(9, group.getChildCount());
        assertEquals(R.id.button2, group.getButton(SensortypeButton.CHANNEL_1).getId());
        assertEquals(EnumSet.of(SensortypeButton.MAIN_CONSOLE), group.getSelectedButtons());

        AtomicReference<Set<SensortypeButton>> told = new AtomicReference<>();
        // told::set records the set handed to the listener, so it can be compared with
        // getSelectedButtons after the click.
        group.setSelectionChangeListener(told::set);
        group.getButton(SensortypeButton.CHANNEL_1).performClick();
        assertEquals(EnumSet.of(SensortypeButton.CHANNEL_1), group.getSelectedButtons());
        assertEquals(EnumSet.of(SensortypeButton.CHANNEL_1), told.get());

        // A second click on the selected button must leave it checked and MAIN_CONSOLE still
        // unchecked.
        group.getButton(SensortypeButton.CHANNEL_1).performClick();
        assertTrue(group.getButton(SensortypeButton.CHANNEL_1).isChecked());
        assertFalse(group.getButton(SensortypeButton.MAIN_CONSOLE).isChecked());

        // Selection by number: 4 selects CHANNEL_3 here.
        group.setSelectedButtonsWithoutCallback(4);
        assertEquals(EnumSet.of(SensortypeButton.CHANNEL_3), group.getSelectedButtons());
        try {
            // Two buttons in single mode throw IllegalSelectionException, and the catch checks
            // that the earlier CHANNEL_3 selection is unchanged.
            group.setSelectedButtonsWithoutCallback(EnumSet.of(SensortypeButton.CHANNEL_0, SensortypeButton.CHANNEL_2));
            throw new AssertionError("two buttons accepted in single mode");
        } catch (SensorButtonGroup.IllegalSelectionException expected) {
            assertEquals(EnumSet.of(SensortypeButton.CHANNEL_3), group.getSelectedButtons());
        }
    }

    @Test
    public void theLayoutAttributeTurnsOnMultipleSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With isMultipleSelection set to true, the same two-button selection is accepted.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.isMultipleSelection, "true").build();
        SensorButtonGroup group = new SensorButtonGroup(activity, attrs);
        group.setSelectedButtonsWithoutCallback(EnumSet.of(SensortypeButton.CHANNEL_0, SensortypeButton.CHANNEL_2));
        assertEquals(EnumSet.of(SensortypeButton.CHANNEL_0, SensortypeButton.CHANNEL_2), group.getSelectedButtons());
    }
}
