/*
 * Click handler for a dialog button that cancels whichever dialog sent the click.
 */
package com.calnotor.fody.fragment;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener
		{

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
