/*
 * Horizontal group of five checkboxes, one per data type, that reports the checked set to a
 * listener. Each constructor fixes single or multiple selection and then calls layout(), which
 * inflates the checkboxes, stores them by type in the map and wires a click handler to each.
 * Clicks and the setSelected methods change the checkboxes. getSelectedButtons reads them back in
 * enum order, and setType shows or hides the gust, rain and pressure boxes for a sensor's channel.
 */
package hk.teldato.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.model.SensorData;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

public class DatatypeButtonGroup extends LinearLayout {
	/**
	 * Declaration order sets the order of getSelectedButtons results and matches the 0 to 4 index
	 * taken by setSelectedButtonsWithoutCallback(int).
	 */
	public enum DatatypeButton{
		temp,
		humid,
		gust,
		rain,
		pressure;
	}
	
	/**
	 * This group's checkbox for each button, set by layout(); each group drives its own views.
	 */
	private final EnumMap<DatatypeButton, CheckBox> buttons = new EnumMap<DatatypeButton, CheckBox>(DatatypeButton.class);
	
	/**
	 * Receives the set of checked types after a click or after setSelectedButtonsWithCallback.
	 */
	public interface SelectionChangeListener{
		void onSelectionChange(Set<DatatypeButton> selectedType);
	}
	
	public class IllegalSelectionException extends RuntimeException{
		public IllegalSelectionException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Fixed at construction. When false, a click always leaves exactly one box checked, and Set
	 * arguments must hold exactly one type.
	 */
	final boolean multipleSelection;
	/**
	 * May stay null; each callback site checks it first.
	 */
	SelectionChangeListener listener;
	
	public DatatypeButtonGroup(Context context) {
		super(context);
		multipleSelection = false;
		layout(context);
	}

	public DatatypeButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DatatypeButtonGroup);
		// When the isMultipleSelection attribute is absent, the group uses single selection.
		multipleSelection = a.getBoolean(R.styleable.DatatypeButtonGroup_isMultipleSelection, false);
		a.recycle();
		layout(context);
	}
	
	public DatatypeButtonGroup(Context context, AttributeSet attrs, int defStyle) {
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
	public void setSelectedButtonsWithoutCallback(Set<DatatypeButton> selectedButtons){
		// With single selection, an empty set or {temp, rain} throws before any box is touched.
		// With multiple selection an empty set is accepted and clears every box.
		if (multipleSelection == false && selectedButtons.size() != 1){
			throw new IllegalSelectionException("only accept selectedButtons where size == 1, if multiple selection is disabled");
		}
		
		// Clearing all boxes first makes the result match the given set exactly, instead of adding
		// to the current checks.
		for (DatatypeButton buttonType:DatatypeButton.values()){
			buttons.get(buttonType).setChecked(false);
		}
		
		for (DatatypeButton buttonType:selectedButtons){
			buttons.get(buttonType).setChecked(true);
		}			
	}
	
	/**
	 * Maps 0 to 4 onto temp through pressure in enum order. Any other number, such as 5 or -1,
	 * leaves every box unchecked, and no listener is called.
	 */
	public void setSelectedButtonsWithoutCallback(int number){
		for (DatatypeButton buttonType:DatatypeButton.values()){
			buttons.get(buttonType).setChecked(false);
		}
		if (number == 0){
			buttons.get(DatatypeButton.temp).setChecked(true);
		}else if (number == 1){
			buttons.get(DatatypeButton.humid).setChecked(true);
		}else if (number == 2){
			buttons.get(DatatypeButton.gust).setChecked(true);
		}else if (number == 3){
			buttons.get(DatatypeButton.rain).setChecked(true);
		}else if (number == 4){
			buttons.get(DatatypeButton.pressure).setChecked(true);
		}		
	}

	
	/**
	 * set the selected buttons and call onSelectionChange callback
	 * @param selectedButtons 
	 */
	public void setSelectedButtonsWithCallback(Set<DatatypeButton> selectedButtons){
		// The listener receives the caller's set as passed, not a read-back of the boxes.
		setSelectedButtonsWithoutCallback(selectedButtons);
		if (listener != null)
			listener.onSelectionChange(selectedButtons);
	}
	
	/**
	 * layout and initialize component
	 * @param context
	 */
	private void layout(Context context){
	    // Inflation must come before the lookups below, since findViewById searches this group's
	    // children.
	    inflate(context, R.layout.view_datatype_button_group, this);
	    
	    buttons.put(DatatypeButton.temp, (CheckBox) findViewById(R.id.tempdata));
	    buttons.put(DatatypeButton.humid, (CheckBox) findViewById(R.id.humiddata));
	    buttons.put(DatatypeButton.gust, (CheckBox) findViewById(R.id.gustdata));
	    buttons.put(DatatypeButton.rain, (CheckBox) findViewById(R.id.raindata));
	    buttons.put(DatatypeButton.pressure, (CheckBox) findViewById(R.id.pressuredata));

		for (final DatatypeButton buttonType:DatatypeButton.values()){
			// wire onclick listener for each buttonType
			buttons.get(buttonType).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
		        	// Clicking the box that is already checked leaves it checked, because the
		        	// handler clears all boxes and then checks this one again.
		        	if (multipleSelection == false){
		        		// single selection is enabled
		        		// first, disable the selection of everyone
		        		for (DatatypeButton buttonType:DatatypeButton.values()){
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
	    // Starts with temp checked, so getSelectedButtons returns {temp} until a click or setter
	    // changes it.
	    buttons.get(DatatypeButton.temp).setChecked(true);
	    buttons.get(DatatypeButton.humid).setEnabled(true);
	    buttons.get(DatatypeButton.gust).setEnabled(true);
	    buttons.get(DatatypeButton.rain).setEnabled(true);
	    buttons.get(DatatypeButton.pressure).setEnabled(true);
	}
	
    /**
     * 
     * @return a set of selected buttons
     */
	public Set<DatatypeButton> getSelectedButtons() {
		// EnumSet keeps enum order, so checks on humid and temp come back as {temp, humid}.
		Set<DatatypeButton> selectedTypes = EnumSet.noneOf(DatatypeButton.class);
		
		for (DatatypeButton buttonType:DatatypeButton.values()){
			if (buttons.get(buttonType).isChecked()){
				selectedTypes.add(buttonType);
			}
		}		
		
		return selectedTypes;
	}
	
	public void setType(Sensor sensor){
		// INVISIBLE keeps a box's space in the row while GONE removes it. For an indoor sensor,
		// pressure shows, gust keeps its space and rain drops out. Only visibility changes: a
		// hidden box keeps its checked state and still counts in getSelectedButtons.
		if(sensor.channelValue == SensorData.DATA_TYPE_INDOOR){			
			buttons.get(DatatypeButton.pressure).setVisibility(VISIBLE);
			buttons.get(DatatypeButton.gust).setVisibility(INVISIBLE);
			buttons.get(DatatypeButton.rain).setVisibility(GONE);
		}else if(sensor.channelValue == SensorData.DATA_TYPE_CH_0){
			buttons.get(DatatypeButton.pressure).setVisibility(GONE);
			buttons.get(DatatypeButton.gust).setVisibility(VISIBLE);
			buttons.get(DatatypeButton.rain).setVisibility(VISIBLE);
		}else{
			buttons.get(DatatypeButton.pressure).setVisibility(GONE);
			buttons.get(DatatypeButton.gust).setVisibility(INVISIBLE);
			buttons.get(DatatypeButton.rain).setVisibility(INVISIBLE);
		}
	}
	
}
