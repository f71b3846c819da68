/*
 * Shows five data-type checkboxes (temp, humid, gust, rain, pressure) with the same selection
 * rules as the sensor group, plus setType, which shows or hides some boxes to suit a sensor's
 * channel. The constructors fix the selection mode and call layout(), which fills the EnumMap
 * declared lower in the class, attaches the click handlers and checks temp. Clicks and
 * setSelectedButtonsWithCallback notify the listener, while the WithoutCallback setters only
 * change the checked state. getSelectedButtons reads the checked state back from the boxes.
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

public class SmallDatatypeButtonGroup extends LinearLayout {
	/**
	 * Set once by a constructor; false makes each click leave exactly one box checked.
	 */
	final boolean multipleSelection;
	/**
	 * Null is allowed and just means no notifications are sent.
	 */
	SelectionChangeListener listener;
	
	public SmallDatatypeButtonGroup(Context context) {
		super(context);
		// Without attributes this group always uses single selection.
		this.multipleSelection = false;
		layout(context);
	}
	
	public SmallDatatypeButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The isMultipleSelection attribute decides the mode, and a missing attribute means single
		// selection.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DatatypeButtonGroup);
		this.multipleSelection = a.getBoolean(R.styleable.DatatypeButtonGroup_isMultipleSelection, false);
		a.recycle();
		layout(context);
	}

	/**
	 * The defStyle argument goes only to the superclass; the mode comes from the attribute as in
	 * the two-argument constructor.
	 */
	public SmallDatatypeButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DatatypeButtonGroup);
		this.multipleSelection = a.getBoolean(R.styleable.DatatypeButtonGroup_isMultipleSelection, false);
		a.recycle();
		layout(context);
	}
	
	public void setSelectionChangeListener(SelectionChangeListener listener){
		this.listener=listener;
	}
	
	/**
	 * 
	 * @param selectedButtons size must be 1 if multiple selection is disabled.
	 */
	public void setSelectedButtonsWithoutCallback(Set<DatatypeButton> selectedButtons){
		// Rejecting before any change keeps the previous selection if the size is wrong; multiple
		// mode accepts any size, including zero.
		if(!multipleSelection && selectedButtons.size()!=1)
			throw new IllegalSelectionException("only accept selectedButtons where size == 1, if multiple selection is disabled");
		
		// Unchecking every box first makes the final state equal the given set exactly.
		for(DatatypeButton buttonType : DatatypeButton.values()){
			buttons.get(buttonType).setChecked(false);
		}
		for(DatatypeButton buttonType : selectedButtons){
			buttons.get(buttonType).setChecked(true);
		}
	}
	
	/**
	 * 
	 * @param number index of the button to check (0 to 4); any other value leaves all buttons unchecked.
	 */
	public void setSelectedButtonsWithoutCallback(int number){
		
		
		for(DatatypeButton buttonType : DatatypeButton.values()){
			buttons.get(buttonType).setChecked(false);
		}
		// Numbers follow DatatypeButton order, so 3 checks rain; this path ignores the selection
		// mode.
		if(number==0)
			buttons.get(DatatypeButton.temp).setChecked(true);
		else if(number==1)
			buttons.get(DatatypeButton.humid).setChecked(true);
		else if(number==2)
			buttons.get(DatatypeButton.gust).setChecked(true);
		else if(number==3)
			buttons.get(DatatypeButton.rain).setChecked(true);
		else if(number==4)
			buttons.get(DatatypeButton.pressure).setChecked(true);
	}
	
	public void setSelectedButtonsWithCallback(Set<DatatypeButton> selectedButtons){
		// If validation throws, the listener is not called; on success it gets the caller's set as
		// passed.
		setSelectedButtonsWithoutCallback(selectedButtons);
		if(listener!=null)
			listener.onSelectionChange(selectedButtons);
	}
	
	private void layout(Context context){
		// The buttons map is declared after the methods, but Java runs field initializers before
		// the constructor body, so it already exists here.
		inflate(context, R.layout.view_smalldatatype_button_group, this);
		
		// Each group keeps its own five boxes.
		buttons.put(DatatypeButton.temp, (CheckBox) findViewById(R.id.tempdata));
		buttons.put(DatatypeButton.humid, (CheckBox) findViewById(R.id.humiddata));
		buttons.put(DatatypeButton.gust, (CheckBox) findViewById(R.id.gustdata));
		buttons.put(DatatypeButton.rain, (CheckBox) findViewById(R.id.raindata));
		buttons.put(DatatypeButton.pressure, (CheckBox) findViewById(R.id.pressuredata));
		
		// Each listener captures its own final buttonType, which names the box it handles.
		for (final DatatypeButton buttonType : DatatypeButton.values()){
			buttons.get(buttonType).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The CheckBox toggles itself before onClick, so clearing all and rechecking
					// the clicked box means a repeated click keeps it checked rather than emptying
					// the selection.
					if(!multipleSelection){
						for(DatatypeButton buttonType : DatatypeButton.values()) buttons.get(buttonType).setChecked(false);
						buttons.get(buttonType).setChecked(true);
						if(listener!=null) listener.onSelectionChange(getSelectedButtons());
					}
					else{
						buttons.get(buttonType).setSelected(!buttons.get(buttonType).isSelected());
						if(listener!=null) listener.onSelectionChange(getSelectedButtons());
					}
				}
			});
		}
		
		// default
		buttons.get(DatatypeButton.temp).setChecked(true);
		// These four boxes are enabled explicitly regardless of the inflated layout.
		buttons.get(DatatypeButton.humid).setEnabled(true);
		buttons.get(DatatypeButton.gust).setEnabled(true);
		buttons.get(DatatypeButton.rain).setEnabled(true);
		buttons.get(DatatypeButton.pressure).setEnabled(true);
	}
	
	/**
	 * Builds a fresh EnumSet on each call, ordered by declaration, detached from the boxes.
	 */
	public Set<DatatypeButton> getSelectedButtons(){
		Set<DatatypeButton> set = EnumSet.noneOf(DatatypeButton.class);
		
		for(DatatypeButton buttonType : DatatypeButton.values())
			if(buttons.get(buttonType).isChecked())
				set.add(buttonType);
		
		return set;
	}
	
	/**
	 * Declaration order defines the indices used by the int setter.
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
	
	public static interface SelectionChangeListener{
		public void onSelectionChange(Set<DatatypeButton> selectedButtons);
	}
	
	public class IllegalSelectionException extends RuntimeException{
		public IllegalSelectionException(String detailMessage){ super(detailMessage);}
	}
	
	/**
	 * Only pressure, gust and rain change visibility here; temp and humid stay as they are. Hiding
	 * a box does not uncheck it, so getSelectedButtons may still include a hidden one.
	 */
	public void setType(Sensor sensor){
		// Indoor shows pressure and hides the wind and rain boxes; channel 0 does the reverse.
		if(sensor.channelValue==SensorData.DATA_TYPE_INDOOR){
			buttons.get(DatatypeButton.pressure).setVisibility(View.VISIBLE);
			buttons.get(DatatypeButton.gust).setVisibility(View.GONE);
			buttons.get(DatatypeButton.rain).setVisibility(View.GONE);
		}
		else if(sensor.channelValue==SensorData.DATA_TYPE_CH_0){
			buttons.get(DatatypeButton.pressure).setVisibility(View.GONE);
			buttons.get(DatatypeButton.gust).setVisibility(View.VISIBLE);
			buttons.get(DatatypeButton.rain).setVisibility(View.VISIBLE);
		}
		else{
			// Any other channel value hides all three boxes, leaving only temp and humid.
			buttons.get(DatatypeButton.pressure).setVisibility(View.GONE);
			buttons.get(DatatypeButton.gust).setVisibility(View.GONE);
			buttons.get(DatatypeButton.rain).setVisibility(View.GONE);
		}
	}
}
