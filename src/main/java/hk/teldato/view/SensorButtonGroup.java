package hk.teldato.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calnotor.fody.R;

import java.util.EnumSet;
import java.util.Set;

/**
 * Wraps five CheckBoxes inflated from view_sensor_button_group. In single mode, exactly one box is
 * checked after any click.
 */
public class SensorButtonGroup extends LinearLayout {
	final boolean multipleSelection;
	SelectionChangeListener listener;

	public SensorButtonGroup(Context context) {
		super(context);
		this.multipleSelection = false;
		layout(context);
	}

	public SensorButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 is the first attribute of the DatatypeButtonGroup styleable, and it defaults to
		// single selection. The array is recycled right after it is read.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DatatypeButtonGroup);
		this.multipleSelection = a.getBoolean(0, false);
		a.recycle();
		layout(context);
	}

	public SensorButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DatatypeButtonGroup);
		this.multipleSelection = a.getBoolean(0, false);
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
		// This check runs before any box changes, so a rejected set leaves the current selection
		// intact. An empty set passes only in multiple mode.
		if (!multipleSelection && selectedButtons.size() != 1)
			throw new IllegalSelectionException(
					"only accept selectedButtons where size == 1, if multiple selection is disabled");

		// Clearing every box first makes any button missing from the set end up unchecked.
		for (SensortypeButton buttonType : SensortypeButton.values()) {
			buttonType.button.setChecked(false);
		}
		for (SensortypeButton buttonType : selectedButtons) {
			buttonType.button.setChecked(true);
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
			buttonType.button.setChecked(false);

		}
		
		// Numbers follow declaration order, so 2 checks CHANNEL_1. The single-selection rule is
		// not enforced here.
		if (number == 0)
				SensortypeButton.MAIN_CONSOLE.button.setChecked(true);
		else if (number == 1)
			SensortypeButton.CHANNEL_0.button.setChecked(true);
		else if (number == 2)
			SensortypeButton.CHANNEL_1.button.setChecked(true);
		else if (number == 3)
			SensortypeButton.CHANNEL_2.button.setChecked(true);
		else if (number == 4)
			SensortypeButton.CHANNEL_3.button.setChecked(true);
	}

	public void setSelectedButtonsWithCallback(
			Set<SensortypeButton> selectedButtons) {
		setSelectedButtonsWithoutCallback(selectedButtons);
		// The listener gets the caller's set, not one re-read from the boxes.
		if (listener != null)
			listener.onSelectionChange(selectedButtons);
	}

	private void layout(Context context) {
		inflate(context, R.layout.view_sensor_button_group, this);

		// The button fields live on the enum constants, so every group writes to the same five
		// slots, and the group laid out last owns them.
		SensortypeButton.MAIN_CONSOLE.button = (CheckBox) findViewById(R.id.button0);
		SensortypeButton.CHANNEL_0.button = (CheckBox) findViewById(R.id.button1);
		SensortypeButton.CHANNEL_1.button = (CheckBox) findViewById(R.id.button2);
		SensortypeButton.CHANNEL_2.button = (CheckBox) findViewById(R.id.button3);
		SensortypeButton.CHANNEL_3.button = (CheckBox) findViewById(R.id.button4);

		for (final SensortypeButton buttonType : SensortypeButton.values()) {
			buttonType.button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A CheckBox toggles itself before onClick runs. Clearing all boxes and
					// re-checking this one keeps a clicked, already checked box checked instead of
					// leaving none.
					if (!multipleSelection) {
						for (SensortypeButton buttonType : SensortypeButton
								.values())
							buttonType.button.setChecked(false);

						buttonType.button.setChecked(true);
						if (listener != null)
							listener.onSelectionChange(getSelectedButtons());
					} else {
						buttonType.button.setSelected(!buttonType.button
								.isSelected());
						if (listener != null)
							listener.onSelectionChange(getSelectedButtons());
					}
				}
			});
		}

		// default
		SensortypeButton.MAIN_CONSOLE.button.setChecked(true);
		// MAIN_CONSOLE is checked just above, so a new group starts with one selection, as single
		// mode requires.
		SensortypeButton.CHANNEL_0.button.setEnabled(true);
		SensortypeButton.CHANNEL_1.button.setEnabled(true);
		SensortypeButton.CHANNEL_2.button.setEnabled(true);
		SensortypeButton.CHANNEL_3.button.setEnabled(true);
	}

	public Set<SensortypeButton> getSelectedButtons() {
		// Returns a new EnumSet on each call, in declaration order, and it is empty when nothing
		// is checked.
		Set<SensortypeButton> set = EnumSet.noneOf(SensortypeButton.class);

		for (SensortypeButton buttonType : SensortypeButton.values())
			if (buttonType.button.isChecked())
				set.add(buttonType);

		return set;
	}

	public enum SensortypeButton {
		MAIN_CONSOLE,
		CHANNEL_0,
		CHANNEL_1,
		CHANNEL_2,
		CHANNEL_3;
		public CheckBox button;
	}

	public static interface SelectionChangeListener {
		public void onSelectionChange(Set<SensortypeButton> selectedButtons);
	}

	public class IllegalSelectionException extends RuntimeException {
		public IllegalSelectionException(String detailMessage) {
			super(detailMessage);
		}
	}
}
