package com.calnotor.fody.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calnotor.fody.db.Sensor;

/**
 * Opens a list of values 0 to 100. The index of the option clicked in the previous dialog is
 * passed on as the alert type index.
 */
class OutdoorTypeListener implements DialogInterface.OnClickListener {
	Sensor channel;
	Sensor sensor;
	final AlertSetupFragment fragment;
	
	OutdoorTypeListener(AlertSetupFragment frag){
		fragment = frag;
	}
	
	public void onClick(DialogInterface dialog, int sensorIndex){
        CharSequence value[] = new CharSequence[101];
        
        // Item i displays i, so the clicked index is also the value.
        for(int i=0; i<value.length; i++){	  //for loop generates numbers to be in the list
         value[i]="" + i;
        }
 
//////dialog box///////
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
 
        // set the list of values
        alertDialogBuilder.setItems(value, new OutdoorValueListener(this, sensorIndex));
 
        // create alert dialog
        alertDialogBuilder.show();
	}
}
