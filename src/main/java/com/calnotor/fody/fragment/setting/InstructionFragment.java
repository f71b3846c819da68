/*
 * Runs a device password reset as a small state machine driven by local broadcasts. onCreate reads
 * the address, the new password and the useglobal flag from the arguments and registers mReceiver,
 * and onServiceConnected looks up the Device. Tapping the shared action-bar text either starts
 * direct mode on a device that is not connected or sends a password right away, and it shows a
 * progress dialog. Broadcasts then move the flow on: "direct mode started" sends the check
 * password once, the first "password right" writes the new password, and the second pairs and
 * saves the device and opens sensor setup. Failures show a single alert whose OK button clears the
 * flags.
 */
package com.calnotor.fody.fragment.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.fragment.BaseFragment;
import com.calnotor.fody.fragment.SensorSetupFragment;
import com.calnotor.fody.model.UIConstants;
import com.calnotor.fody.service.PasswordTask;

public class InstructionFragment extends BaseFragment {
	String password;
	Device device;
	ProgressDialog ringProgressDialog;
	/**
	 * Stays false until the write request is sent, which separates the first "password right" (the
	 * check passed) from the second (the write was confirmed).
	 */
	boolean writepwd;
	/**
	 * Keeps the flow from switching to sensor setup more than once.
	 */
	boolean fragmentopened = false;
	/**
	 * Lets the check password go out only once per attempt, even if "direct mode started" arrives
	 * again.
	 */
	boolean globalsent = false;
	TextView next;
	LocalBroadcastManager manager;
	public static final String PASSWORD_STR = "password";// the global password
	public static final String USEGLOBAL = "use global";// whether use password
														// above to reset, or
														// use the inner system
														// password

	boolean useglobal;
	private String address;
	/**
	 * Several failure actions can arrive for one attempt, and this flag lets only the first one
	 * show an alert.
	 */
	boolean hasshowalert = false;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The filter only admits the listed actions, so action is never null here.
			if (action.equals("direct mode started")) {
				if (!globalsent) {
					if (useglobal) {
						// In global mode the device is checked with the password from the
						// arguments. Otherwise it is checked with the password stored on the
						// device.
						service.sendPassword(address, password, PasswordTask.SEND_GLOBAL_PASSWORD);
					} else {
						service.sendPassword(address, device.password);
					}

					globalsent = true;
				}

			} else if (action.equals("password right")) {

				// First acceptance: the check passed, so the new password is written. The receiver
				// then waits for a second "password right" that confirms the write.
				if (!writepwd) {
					service.sendPassword(address, password, PasswordTask.WRITE_PASSWORD);
					writepwd = true;
					ringProgressDialog.dismiss();
				} else {
					// The write is confirmed, so the receiver stops listening and later broadcasts
					// cannot act on this flow again.
					manager.unregisterReceiver(mReceiver);
					if (!fragmentopened) {
						// The new password is saved on the device only after the device has
						// confirmed the write, and only then does the screen switch.
						device.pair();
						device.password = password;
						device.save();
						switchFragment(
								SensorSetupFragment.newInstance(address),
								false);
						fragmentopened = true;
					}

				}
			} else if (action.equals("password wrong")
					|| action.equals("direct mode failed")
					|| action.equals("direct mode timed out")
					|| action.equals("password time out")) {
				// Example: "password wrong" followed by "password time out" shows one alert,
				// because the second arrival finds hasshowalert already true.
				if (!hasshowalert) {
					hasshowalert = true;
					ringProgressDialog.dismiss();
					showAlert();
				}
			} else if (action.equals("bluetooth failure")) {
				if (!hasshowalert) {
					hasshowalert = true;
					ringProgressDialog.dismiss();
					showAlert(true);
				}
			}

		}
	};

	/**
	 * Packs the address, the new password and the mode into the arguments, which onCreate and
	 * onServiceConnected read back.
	 */
	public static InstructionFragment newInstance(String addr, String password,
			boolean useglobal) {
		InstructionFragment instr = new InstructionFragment();
		Bundle args = new Bundle();
		args.putString(UIConstants.ADDRESS_KEY, addr);
		args.putString(PASSWORD_STR, password);
		args.putBoolean(USEGLOBAL, useglobal);
		instr.setArguments(args);
		return instr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, password stays null and a tap only shows the toast.
		if (getArguments() != null) {
			address = getArguments().getString(UIConstants.ADDRESS_KEY);
			password = getArguments().getString(PASSWORD_STR);
			useglobal = getArguments().getBoolean(USEGLOBAL);
		}
		// The receiver is registered in onCreate, so broadcasts are handled even before the view
		// is shown.
		manager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter(
				"direct mode started");
		intentFilter.addAction("password right");
		intentFilter.addAction("password wrong");
		intentFilter.addAction("password time out");
		intentFilter.addAction("direct mode failed");
		intentFilter
				.addAction("direct mode timed out");
		intentFilter.addAction("bluetooth failure");
		manager.registerReceiver(mReceiver, intentFilter);

		((MainActivity) getActivity())
				.setActionBarTitle(getString(R.string.reset_password_title));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.resetpwd_instr, container, false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The right_text view belongs to the activity and is shared, so onResume shows it and
		// rewires it, and onPause hides it again.
		next = (TextView) (((MainActivity) getActivity())
				.findViewById(R.id.right_text));
		next.setText(R.string.reset);
		next.setVisibility(View.VISIBLE);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// device is set only once the service connects. Until then, or without a password,
				// a tap just shows a toast.
				if (password != null && device != null) {
					// A disconnected device first enters direct mode, and the flow continues in
					// the receiver. A connected device gets the password at once.
					if (device.getState() != Device.DeviceState.CONNECTED) {
						service.startDirectMode(address);
					} else {
						if (useglobal) {
							service.sendPassword(address, password, PasswordTask.SEND_GLOBAL_PASSWORD);
						} else {
							service.sendPassword(address, device.password, PasswordTask.WRITE_PASSWORD);
						}

					}
					// A new dialog is shown on each tap. The receiver or onPause dismisses it, and
					// the user can cancel it with back.
					ringProgressDialog = ProgressDialog.show(getActivity(),
							"Please wait ...", "Connecting ...", true);
					ringProgressDialog.setCancelable(true);
				} else {
					Toast.makeText(
							getActivity(),
							"still not connected , please wait a second and try a again!",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		next = (TextView) (((MainActivity) getActivity())
				.findViewById(R.id.right_text));
		next.setVisibility(View.GONE);
		// Still null if reset was never tapped.
		if (ringProgressDialog != null) {
			ringProgressDialog.dismiss();

		}

	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		// Relies on the arguments set by newInstance. Without them getArguments() is null and this
		// line throws.
		address = getArguments().getString(UIConstants.ADDRESS_KEY);
		device = service.getDevice(address);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		manager.unregisterReceiver(mReceiver);
	}

	public void showAlert() {
		showAlert(false);
	}

	/**
	 * Passing false shows the generic reset failure text, and passing true shows the Bluetooth
	 * failure string resource.
	 */
	public void showAlert(boolean isBluetoothFailure) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (!isBluetoothFailure) {
			builder.setMessage("Password reset fail.");
		} else {
			builder.setMessage(R.string.bluetooth_failure);
		}

		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Clearing the flags lets a retry send the password again, check it before
						// writing it, and show a new alert.
						globalsent = false;
						writepwd = false;
						hasshowalert = false;

						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

}
