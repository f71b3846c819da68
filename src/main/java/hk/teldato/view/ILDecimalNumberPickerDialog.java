/*
 * Alert dialog that picks a signed decimal number with two number pickers, one for the integer
 * part and one for the fraction digits. The integer picker holds offsets from integerMin and shows
 * the real integers as labels. getValue adds integerMin back and joins the fraction, subtracting
 * it for negative integers. setRange rounds the bounds, fills both pickers and records the
 * fraction limits at each end. The integer picker's change listener then applies those limits when
 * the user moves onto or off an end row. integerMin stays 0 until setRange runs.
 */
package hk.teldato.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calnotor.fody.R;

@SuppressWarnings("deprecation")
public class ILDecimalNumberPickerDialog extends AlertDialog {
	private static final String TAG = "NumberPickerDialog";
	private NumberPicker mIntegerPicker;
	private NumberPicker mDecimalPicker;
	private TextView dot;
	/**
	 * 10 to the power of the fraction digits, e.g. 100 for two digits; fraction values run 0 to
	 * decimalNum-1.
	 */
	private int decimalNum;
	private int integerMin;
	private int decimalSize;
	/**
	 * Fraction digits of max and min as non-negative counts of 1/decimalNum, set by setRange; e.g.
	 * a min of -2.5 with one digit gives decimalMin 5.
	 */
	private int decimalMax;
	private int decimalMin;
	
	/**
	 * Set once an edge limit has narrowed the fraction picker and never cleared, so every later
	 * move to a middle row restores the full 0 to decimalNum-1 range.
	 */
	boolean decimalDirty = false;
	public ILDecimalNumberPickerDialog(Context context, int decimalDigits) {
		super(context);
		this.decimalSize = decimalDigits;
		decimalNum = (int) Math.pow(10, decimalDigits);
		setup(context);
	}

	private void setup(Context context) {
		// set the view of this dialog
		LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.picker_decimal, null);
		mIntegerPicker = (NumberPicker) view.findViewById(R.id.pickerInteger);
		dot = (TextView) view.findViewById(R.id.dot);
		mIntegerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				boolean dirty = false;
				// reset and handle min and max values
				if(newVal == picker.getMaxValue()){
					if (integerMin + newVal < 0){
						mDecimalPicker.setMinValue(decimalMax);
						mDecimalPicker.setMaxValue(decimalNum-1);
					}else{
						mDecimalPicker.setMaxValue(decimalMax);
						mDecimalPicker.setMinValue(0);	
					}
					dirty = true;
					decimalDirty = true;
				}
				if(newVal == picker.getMinValue()){
					if (integerMin + newVal < 0){
						mDecimalPicker.setMaxValue(decimalMin);
						mDecimalPicker.setMinValue(0);
					}else{
						mDecimalPicker.setMinValue(decimalMin);
						mDecimalPicker.setMaxValue(decimalNum-1);	
					}
					dirty = true;
					decimalDirty = true;
				}
				if (dirty == false & decimalDirty == true){
					mDecimalPicker.setMinValue(0);
					mDecimalPicker.setMaxValue(decimalNum-1);
				}	
			}});
		// Placeholder range of 0..100 until setRange replaces it.
		mIntegerPicker.setMaxValue(100);
		mIntegerPicker.setMinValue(0);
		
		
		mDecimalPicker = (NumberPicker) view.findViewById(R.id.pickerDecimal);
		if(decimalSize == 0){
			// remove decimal if decimal size is zero
			mDecimalPicker.setVisibility(View.GONE);
			dot.setVisibility(View.GONE);
		}else{
			mDecimalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				}
			});
			mDecimalPicker.setMaxValue(decimalNum-1);
			mDecimalPicker.setMinValue(0);
		}
		setView(view);
	}
	
	/**
	 * set range of the picker
	 * @param min (inclusive)
	 * @param max (inclusive)
	 */
	public void setRange(float min, float max, float defaultVal){
		// round to the configured decimal places
		min = Math.round(min * decimalNum) / (float)decimalNum;
		max = Math.round(max * decimalNum) / (float)decimalNum;
		defaultVal = Math.round(defaultVal * decimalNum) / (float)decimalNum;
		
		// sanity check
		if (min > max)
			throw new IllegalArgumentException("min > max");
		// Checks run on the rounded values, so with one digit a default of 3.74 against a max of
		// 3.7 becomes 3.7 and passes.
		if (defaultVal < min || defaultVal > max)
			throw new IllegalArgumentException("defaultVal out of range");

		// set integer picker and array
		integerMin = (int) min;
		int integerMax = (int) max;
		// Example: min -2.5 and max 3.7 give integerMin -2 (the cast truncates toward zero) and
		// integerMax 3, so rows 0..5 are labelled -2..3.
		mIntegerPicker.setMaxValue(integerMax - integerMin);
		mIntegerPicker.setMinValue(0);
		String [] values = new String[integerMax - integerMin +1];
		for (int i=integerMin; i<integerMax+1; i++){
			values[i-integerMin] = String.valueOf(i);
		}		
		mIntegerPicker.setDisplayedValues(values);
		
		// For max 3.7 and decimalNum 10, decimalMax is round(|10 * 0.7|) = 7.
		decimalMax = Math.round(Math.abs(decimalNum * (max - (int)max)));
		decimalMin = Math.round(Math.abs(decimalNum * (min - (int)min)));
		mDecimalPicker.setMaxValue(decimalNum -1);
		mDecimalPicker.setMinValue(0);

		// prepare defaultVal
		int integerVal = (int)defaultVal - integerMin ;
		// The fraction is kept without its sign, as getValue adds it back for a negative integer.
		int decimalVal = Math.round(Math.abs(decimalNum * (defaultVal - (int)defaultVal)));
		
		// setValue does not fire the change listener, so the edge limits for the default value are
		// applied here, as the listener applies them: a negative edge row bounds its fraction from
		// the other side.
		if (((int)defaultVal) == integerMin){
			if (integerMin < 0)
				mDecimalPicker.setMaxValue(decimalMin);
			else
				mDecimalPicker.setMinValue(decimalMin);
			decimalDirty = true;
		}
		if (((int)defaultVal) == integerMax){
			if (integerMax < 0)
				mDecimalPicker.setMinValue(decimalMax);
			else
				mDecimalPicker.setMaxValue(decimalMax);
			decimalDirty = true;
		}
		// A default of 1.2 in that range lands on row 3 with fraction 2.
		mIntegerPicker.setValue(integerVal);
		if (decimalSize > 0){
			// prepare decimal
			mDecimalPicker.setValue(decimalVal);
			mDecimalPicker.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					// Zero-pads the fraction to decimalSize digits, so 5 shows as 05 when two
					// digits are used.
					return String.format("%0"+decimalSize+"d", value);
				}
			});
		}
	}
	
	public float getValue(){
		mIntegerPicker.clearFocus();
		mDecimalPicker.clearFocus();
		// Row 0 with fraction 5 and integerMin -2 yields -2 - 0.5 = -2.5; row 5 with fraction 7
		// yields 3 + 0.7 = 3.7.
		int integer = mIntegerPicker.getValue() + integerMin;
		float result;
		if(integer < 0)
			result = integer - (float)mDecimalPicker.getValue()/decimalNum;
		else
			result = integer + (float)mDecimalPicker.getValue()/decimalNum;
		return result;
	}
}
