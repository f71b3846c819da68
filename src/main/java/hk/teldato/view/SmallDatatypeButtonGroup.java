package hk.teldato.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Sensor;

import java.util.EnumSet;
import java.util.Set;

/**
 * Same behaviour as SensorButtonGroup, applied to five data-type CheckBoxes. setType can hide
 * three of them.
 */
public class SmallDatatypeButtonGroup extends LinearLayout {
	final boolean multipleSelection;
	SelectionChangeListener listener;
	
	public SmallDatatypeButtonGroup(Context context) {
		super(context);
		this.multipleSelection = false;
		layout(context);
	}
	
	public SmallDatatypeButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 of the DatatypeButtonGroup styleable decides the mode, and a missing attribute
		// means single selection.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DatatypeButtonGroup);
		this.multipleSelection = a.getBoolean(0, false);
		a.recycle();
		layout(context);
	}

	public SmallDatatypeButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DatatypeButtonGroup);
		this.multipleSelection = a.getBoolean(0, false);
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
		// A rejected set throws before any box changes. An empty set passes only in multiple mode.
		if(!multipleSelection && selectedButtons.size()!=1)
			throw new IllegalSelectionException("only accept selectedButtons where size == 1, if multiple selection is disabled");
		
		for(DatatypeButton buttonType : DatatypeButton.values()){
			buttonType.button.setChecked(false);
		}
		for(DatatypeButton buttonType : selectedButtons){
			buttonType.button.setChecked(true);
		}
	}
	
	/**
	 * 
	 * @param number index of the button to check (0 to 4); any other value leaves all buttons unchecked.
	 */
	public void setSelectedButtonsWithoutCallback(int number){
		
		
		for(DatatypeButton buttonType : DatatypeButton.values()){
			buttonType.button.setChecked(false);
		}
		// Numbers follow declaration order, so 3 checks rain. The multiple-selection flag is not
		// consulted.
		if(number==0)
			DatatypeButton.temp.button.setChecked(true);
		else if(number==1)
			DatatypeButton.humid.button.setChecked(true);
		else if(number==2)
			DatatypeButton.gust.button.setChecked(true);
		else if(number==3)
			DatatypeButton.rain.button.setChecked(true);
		else if(number==4)
			DatatypeButton.pressure.button.setChecked(true);
	}
	
	public void setSelectedButtonsWithCallback(Set<DatatypeButton> selectedButtons){
		setSelectedButtonsWithoutCallback(selectedButtons);
		// The listener receives the set passed in, not the boxes' state.
		if(listener!=null)
			listener.onSelectionChange(selectedButtons);
	}
	
	private void layout(Context context){
		inflate(context, R.layout.view_smalldatatype_button_group, this);
		
		// These slots are static per constant, so the most recently laid out group owns them.
		DatatypeButton.temp.button = (CheckBox)findViewById(R.id.tempdata);
		DatatypeButton.humid.button = (CheckBox)findViewById(R.id.humiddata);
		DatatypeButton.gust.button = (CheckBox)findViewById(R.id.gustdata);
		DatatypeButton.rain.button = (CheckBox)findViewById(R.id.raindata);
		DatatypeButton.pressure.button = (CheckBox)findViewById(R.id.pressuredata);
		
		for (final DatatypeButton buttonType : DatatypeButton.values()){
			buttonType.button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!multipleSelection){
						// The clicked box has already toggled itself, so clearing all and
						// re-checking it keeps exactly one checked.
						for(DatatypeButton buttonType : DatatypeButton.values()) buttonType.button.setChecked(false);
						buttonType.button.setChecked(true);
						if(listener!=null) listener.onSelectionChange(getSelectedButtons());
					}
					else{
						// getSelectedButtons reads the checked state, which the click itself
						// already flipped. This line changes only the selected state.
						buttonType.button.setSelected(!buttonType.button.isSelected());
						if(listener!=null) listener.onSelectionChange(getSelectedButtons());
					}
				}
			});
		}
		
		// default
		DatatypeButton.temp.button.setChecked(true);
		// temp is checked just above, so the group starts with one selection.
		DatatypeButton.humid.button.setEnabled(true);
		DatatypeButton.gust.button.setEnabled(true);
		DatatypeButton.rain.button.setEnabled(true);
		DatatypeButton.pressure.button.setEnabled(true);
	}
	
	public Set<DatatypeButton> getSelectedButtons(){
		Set<DatatypeButton> set = EnumSet.noneOf(DatatypeButton.class);
		
		for(DatatypeButton buttonType : DatatypeButton.values())
			if(buttonType.button.isChecked())
				set.add(buttonType);
		
		return set;
	}
	
	public enum DatatypeButton{
		temp,
		humid,
		gust,
		rain,
		pressure; 
		
		private CheckBox button;
		
	}
	
	public static interface SelectionChangeListener{
		public void onSelectionChange(Set<DatatypeButton> selectedButtons);
	}
	
	public class IllegalSelectionException extends RuntimeException{
		public IllegalSelectionException(String detailMessage){ super(detailMessage);}
	}
	
	/**
	 * A channelValue of 14 shows only pressure, 0 shows gust and rain, and any other value hides
	 * all three. Only visibility changes, so a GONE button that is checked still appears in
	 * getSelectedButtons. temp and humid are never touched.
	 */
	public void setType(Sensor sensor){
		if(sensor.channelValue==14){
			DatatypeButton.pressure.button.setVisibility(View.VISIBLE);
			DatatypeButton.gust.button.setVisibility(View.GONE);
			DatatypeButton.rain.button.setVisibility(View.GONE);
		}
		else if(sensor.channelValue==0){
			DatatypeButton.pressure.button.setVisibility(View.GONE);
			DatatypeButton.gust.button.setVisibility(View.VISIBLE);
			DatatypeButton.rain.button.setVisibility(View.VISIBLE);
		}
		else{
			DatatypeButton.pressure.button.setVisibility(View.GONE);
			DatatypeButton.gust.button.setVisibility(View.GONE);
			DatatypeButton.rain.button.setVisibility(View.GONE);
		}
	}
}
