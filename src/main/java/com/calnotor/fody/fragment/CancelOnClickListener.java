/*
 * Dialog button listener that cancels the dialog it belongs to, whichever button it is attached
 * to.
 */
package com.calnotor.fody.fragment;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {
	final Object outer;
	
	CancelOnClickListener(Object outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}

}
