/*
 * Horizontal group of five checkboxes, one per time span, that reports which spans are checked to
 * a listener. When attributes are given, each constructor reads the isMultipleSelection attribute
 * from the DatatypeButtonGroup styleable to set the selection mode. It then calls layout() to
 * inflate the boxes, map them by span and wire a click handler on each. Clicks and the setSelected
 * methods change the boxes, and getSelectedButtons reads them back in enum order.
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

public class RangeButtonGroup extends LinearLayout {
	/**
	 * Order here fixes both the getSelectedButtons ordering and the 0 to 4 indexes of the int
	 * setter: 0 is oneday and 4 is oneyear.
	 */
	public enum RangeButton{
		oneday,
		oneweek,
		onemonth,
		threemonth,  
		oneyear;
	}
	
	/**
	 * This group's checkbox for each button, set by layout(); each group drives its own views.
	 */
	private final EnumMap<RangeButton, CheckBox> buttons = new EnumMap<RangeButton, CheckBox>(RangeButton.class);
	
	public interface SelectionChangeListener{
		void onSelectionChange(Set<RangeButton> selectedType);
	}
	
	public class IllegalSelectionException extends RuntimeException{
		public IllegalSelectionException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * When false, a click always leaves exactly one span checked, and Set arguments must hold
	 * exactly one span.
	 */
	final boolean multipleSelection;
	SelectionChangeListener listener;
	
	public RangeButtonGroup(Context context) {
		super(context);
		multipleSelection = false;
		layout(context);
	}

	public RangeButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes come from the DatatypeButtonGroup styleable; when the attribute is absent,
		// the group uses single selection.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DatatypeButtonGroup);
		multipleSelection = a.getBoolean(R.styleable.DatatypeButtonGroup_isMultipleSelection, false);
		a.recycle();
		layout(context);
	}
	
	public RangeButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DatatypeButtonGroup);
		multipleSelection = a.getBoolean(R.styleable.DatatypeButtonGroup_isMultipleSelection, false);
		a.recycle();
		layout(context);
	}
	
	public void setSelectionChangeListener(SelectionChangeListener listener){
		this.listener = listener;
	}
	
	/**
	 * set the selected buttons and blocks onSelectionChange callback
	 * @param selectedButtons 
	 */
	public void setSelectedButtonsWithoutCallback(Set<RangeButton> selectedButtons){
		// In single mode an empty or two-span set throws before any box changes. Multiple mode
		// accepts any set, including an empty one that unchecks all boxes.
		if (multipleSelection == false && selectedButtons.size() != 1){
			throw new IllegalSelectionException("only accept selectedButtons where size == 1, if multiple selection is disabled");
		}
		
		for (RangeButton buttonType:RangeButton.values()){
			buttons.get(buttonType).setChecked(false);
		}
		
		for (RangeButton buttonType:selectedButtons){
			buttons.get(buttonType).setChecked(true);
		}			
	}
	
	/**
	 * Numbers outside 0..4 leave no span checked, and no listener is called.
	 */
	public void setSelectedButtonsWithoutCallback(int number){
		for (RangeButton buttonType:RangeButton.values()){
			buttons.get(buttonType).setChecked(false);
		}
		if (number == 0){
			buttons.get(RangeButton.oneday).setChecked(true);
		}else if (number == 1){
			buttons.get(RangeButton.oneweek).setChecked(true);
		}else if (number == 2){
			buttons.get(RangeButton.onemonth).setChecked(true);
		}else if (number == 3){
			buttons.get(RangeButton.threemonth).setChecked(true);
		}else if (number == 4){
			buttons.get(RangeButton.oneyear).setChecked(true);
		}		
	}

	
	/**
	 * set the selected buttons and call onSelectionChange callback
	 * @param selectedButtons 
	 */
	public void setSelectedButtonsWithCallback(Set<RangeButton> selectedButtons){
		// The listener gets the same set object the caller passed, not a read-back of the boxes.
		setSelectedButtonsWithoutCallback(selectedButtons);
		if (listener != null)
			listener.onSelectionChange(selectedButtons);
	}
	
	/**
	 * layout and initialize component
	 * @param context
	 */
	private void layout(Context context){
	    // The layout must be inflated into this group before the findViewById lookups can find the
	    // boxes.
	    inflate(context, R.layout.view_range_button_group, this);
	    
	    buttons.put(RangeButton.oneday, (CheckBox) findViewById(R.id.oneday));
	    buttons.put(RangeButton.oneweek, (CheckBox) findViewById(R.id.oneweek));
	    buttons.put(RangeButton.onemonth, (CheckBox) findViewById(R.id.onemonth));
	    buttons.put(RangeButton.threemonth, (CheckBox) findViewById(R.id.threemonth));
	    buttons.put(RangeButton.oneyear, (CheckBox) findViewById(R.id.oneyear));
	    
		for (final RangeButton buttonType:RangeButton.values()){
			// wire onclick listener for each buttonType
			buttons.get(buttonType).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
		        	// Re-clicking the checked span keeps it checked, since the handler clears all
		        	// boxes and then checks this one.
		        	if (multipleSelection == false){
		        		// single selection is enabled
		        		// first, disable the selection of everyone
		        		for (RangeButton buttonType:RangeButton.values()){
		        			buttons.get(buttonType).setChecked(false);
		        		}
		        		
		        		// then, select the button which triggered this event
		        		buttons.get(buttonType).setChecked(true);
		        		
		        		// finally, call the listener
		        		if (listener != null)
		        			listener.onSelectionChange(getSelectedButtons());
		        	}else{
		        		// multiple selection is enabled
		        		// simply toggle it;
		        		buttons.get(buttonType).setSelected(!buttons.get(buttonType).isSelected());
		        		
		        		// finally, call the listener
		        		if (listener != null)
		        			listener.onSelectionChange(getSelectedButtons());
		        	}
				}
			});
		}	    
		// oneday starts checked, so a fresh group reports {oneday} until a click or setter changes
		// it.
		buttons.get(RangeButton.oneday).setChecked(true);
		buttons.get(RangeButton.oneweek).setEnabled(true);
		buttons.get(RangeButton.onemonth).setEnabled(true);
		buttons.get(RangeButton.threemonth).setEnabled(true);
		buttons.get(RangeButton.oneyear).setEnabled(true);
	}
	
    /**
     * 
     * @return a set of selected buttons
     */
	public Set<RangeButton> getSelectedButtons() {
		// EnumSet iteration follows enum order, whichever box was checked first.
		Set<RangeButton> selectedGranularity = EnumSet.noneOf(RangeButton.class);
		
		for (RangeButton g:RangeButton.values()){
			if (buttons.get(g).isChecked()){
				selectedGranularity.add(g);
			}
		}		
		
		return selectedGranularity;
	}
	
}
