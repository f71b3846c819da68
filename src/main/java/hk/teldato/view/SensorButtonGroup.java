/*
 * Shows five checkboxes, one per SensortypeButton value, kept in an EnumMap so every method finds
 * a box by its enum value. Each constructor first fixes the selection mode and then calls
 * layout(), which fills the map, attaches click listeners and checks MAIN_CONSOLE; the other
 * methods rely on that map being filled. Clicks and setSelectedButtonsWithCallback report to the
 * single registered SelectionChangeListener, while the WithoutCallback setters change the checked
 * state silently. getSelectedButtons rebuilds the selection from the boxes' checked state on each
 * call.
 */
package hk.teldato.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calnotor.fody.R;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

public class SensorButtonGroup extends LinearLayout {
	/**
	 * Fixed once a constructor runs; false means a click leaves only the clicked box checked.
	 */
	final boolean multipleSelection;
	/**
	 * May stay null, and then every notification is skipped; setting a new listener replaces the
	 * old one.
	 */
	SelectionChangeListener listener;
	/**
	 * This group's checkbox for each button, set by layout(); each group drives its own views.
	 */
	private final EnumMap<SensortypeButton, CheckBox> buttons = new EnumMap<SensortypeButton, CheckBox>(SensortypeButton.class);

	public SensorButtonGroup(Context context) {
		super(context);
		// Built from code with no attributes, so this group is always single selection.
		this.multipleSelection = false;
		layout(context);
	}

	public SensorButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The isMultipleSelection attribute defaults to single selection. The array is recycled
		// right after it is read.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DatatypeButtonGroup);
		this.multipleSelection = a.getBoolean(R.styleable.DatatypeButtonGroup_isMultipleSelection, false);
		a.recycle();
		layout(context);
	}

	/**
	 * Reads the selection mode the same way as the two-argument constructor, and the style
	 * argument does not change it.
	 */
	public SensorButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DatatypeButtonGroup);
		this.multipleSelection = a.getBoolean(R.styleable.DatatypeButtonGroup_isMultipleSelection, false);
		a.recycle();
		layout(context);
	}

	public void setSelectionChangeListener(SelectionChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * 
	 * @param selectedButtons
	 *            size must be 1 if multiple selection is disabled.
	 */
	public void setSelectedButtonsWithoutCallback(
			Set<SensortypeButton> selectedButtons) {
		// The check runs before any box changes, so a rejected call leaves the old selection
		// intact; in multiple mode an empty set is accepted and simply clears every box.
		if (!multipleSelection && selectedButtons.size() != 1)
			throw new IllegalSelectionException(
					"only accept selectedButtons where size == 1, if multiple selection is disabled");

		// Clearing first makes the result exactly the given set instead of adding it to whatever
		// was checked before.
		for (SensortypeButton buttonType : SensortypeButton.values()) {
			buttons.get(buttonType).setChecked(false);
		}
		for (SensortypeButton buttonType : selectedButtons) {
			buttons.get(buttonType).setChecked(true);
		}
	}
	
	/**
	 * 
	 * @param number
	 *            index of the button to check (0 to 4); any other value
	 *            leaves all buttons unchecked.
	 */
	public void setSelectedButtonsWithoutCallback(int number) {


		for (SensortypeButton buttonType : SensortypeButton.values()) {
			buttons.get(buttonType).setChecked(false);

		}
		
		// The index follows the SensortypeButton declaration order, so 2 checks CHANNEL_1; the
		// selection mode is not checked here.
		if (number == 0)
				buttons.get(SensortypeButton.MAIN_CONSOLE).setChecked(true);
		else if (number == 1)
			buttons.get(SensortypeButton.CHANNEL_0).setChecked(true);
		else if (number == 2)
			buttons.get(SensortypeButton.CHANNEL_1).setChecked(true);
		else if (number == 3)
			buttons.get(SensortypeButton.CHANNEL_2).setChecked(true);
		else if (number == 4)
			buttons.get(SensortypeButton.CHANNEL_3).setChecked(true);
	}

	public void setSelectedButtonsWithCallback(
			Set<SensortypeButton> selectedButtons) {
		// An IllegalSelectionException thrown here skips the listener, which otherwise receives
		// the caller's own set rather than one rebuilt from the boxes.
		setSelectedButtonsWithoutCallback(selectedButtons);
		if (listener != null)
			listener.onSelectionChange(selectedButtons);
	}

	private void layout(Context context) {
		// Inflating into this view attaches the children, so the findViewById calls below find
		// them.
		inflate(context, R.layout.view_sensor_button_group, this);

		// Each group keeps its own five boxes.
		buttons.put(SensortypeButton.MAIN_CONSOLE, (CheckBox) findViewById(R.id.button0));
		buttons.put(SensortypeButton.CHANNEL_0, (CheckBox) findViewById(R.id.button1));
		buttons.put(SensortypeButton.CHANNEL_1, (CheckBox) findViewById(R.id.button2));
		buttons.put(SensortypeButton.CHANNEL_2, (CheckBox) findViewById(R.id.button3));
		buttons.put(SensortypeButton.CHANNEL_3, (CheckBox) findViewById(R.id.button4));

		// The loop variable is final so that each anonymous listener keeps the box it was attached
		// to.
		for (final SensortypeButton buttonType : SensortypeButton.values()) {
			buttons.get(buttonType).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The CheckBox has already toggled itself when onClick runs, so clearing every
					// box and rechecking the clicked one keeps a second click on the checked box
					// from leaving nothing selected.
					if (!multipleSelection) {
						for (SensortypeButton buttonType : SensortypeButton
								.values())
							buttons.get(buttonType).setChecked(false);

						buttons.get(buttonType).setChecked(true);
						if (listener != null)
							listener.onSelectionChange(getSelectedButtons());
					} else {
						buttons.get(buttonType).setSelected(!buttons.get(buttonType)
								.isSelected());
						if (listener != null)
							listener.onSelectionChange(getSelectedButtons());
					}
				}
			});
		}

		// default
		buttons.get(SensortypeButton.MAIN_CONSOLE).setChecked(true);
		// The four channel boxes are enabled here whatever the layout declares.
		buttons.get(SensortypeButton.CHANNEL_0).setEnabled(true);
		buttons.get(SensortypeButton.CHANNEL_1).setEnabled(true);
		buttons.get(SensortypeButton.CHANNEL_2).setEnabled(true);
		buttons.get(SensortypeButton.CHANNEL_3).setEnabled(true);
	}

	/**
	 * Returns a new EnumSet in enum order on each call, so changing it does not affect the boxes.
	 */
	public Set<SensortypeButton> getSelectedButtons() {
		Set<SensortypeButton> set = EnumSet.noneOf(SensortypeButton.class);

		for (SensortypeButton buttonType : SensortypeButton.values())
			if (buttons.get(buttonType).isChecked())
				set.add(buttonType);

		return set;
	}

	/**
	 * The int setter and the iteration in every loop depend on this order.
	 */
	public enum SensortypeButton {
		MAIN_CONSOLE,
		CHANNEL_0,
		CHANNEL_1,
		CHANNEL_2,
		CHANNEL_3;
	}

	/**
	 * This group's checkbox for the button.
	 */
	public CheckBox getButton(SensortypeButton type) {
		return buttons.get(type);
	}

	public static interface SelectionChangeListener {
		public void onSelectionChange(Set<SensortypeButton> selectedButtons);
	}

	/**
	 * Unchecked, and an inner class, so each instance is tied to a group instance.
	 */
	public class IllegalSelectionException extends RuntimeException {
		public IllegalSelectionException(String detailMessage) {
			super(detailMessage);
		}
	}
}
