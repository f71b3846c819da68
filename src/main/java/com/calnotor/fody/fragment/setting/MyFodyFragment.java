/*
 * Support and info screen with six text rows. Three of them open web pages in WebviewFragment, and
 * the others open an email chooser, a text share chooser and the store listing, which falls back
 * to the web page. It also defines PopupView, an overlay that covers the fragment's root view,
 * takes every touch and closes on back. showPopUpMenu and hidePopUpMenu add it and remove it, and
 * popupView tracks whether it is showing.
 */
package com.calnotor.fody.fragment.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.fragment.WebviewFragment;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Setting fragment with support, contact, sharing, rating and legal items.
 */
public class MyFodyFragment extends AbsSettingFragment {
	/**
	 * Page addresses given to WebviewFragment. ShareWithFriends_link is also used in the share
	 * text and as the rating fallback.
	 */
	String Support_link = "http://www.weatherstation.example/support";
	String LegalAndPrivacy_link = "http://www.weatherstation.example/toc";
	String AboutFody_link = "http://www.weatherstation.example/about";
	String ShareWithFriends_link = "https://play.google.com/store/apps/details?id=com.calnotor.fody";
	PopupView popupView;

	/**
	 * Creates my fody fragment.
	 * 
	 * @return {@link MyFodyFragment}.
	 */
	public static MyFodyFragment newInstance() {
		return new MyFodyFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((MainActivity) getActivity())
				.setActionBarTitle(getString(R.string.my_fody_title));
		return view;
	}

	@Override
	protected List<? extends SettingItem> getSettingItems(Context context) {
		return Lists.newArrayList(
				new TextSettingItem(context, "Support",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switchFragment(WebviewFragment
										.newInstance(Support_link));
							}
						}),
				new TextSettingItem(context, "Contact FODY",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// ACTION_SENDTO with a mailto URI limits the match to email apps,
								// and the chooser lets the user pick one.
								Intent emailIntent = new Intent(
										Intent.ACTION_SENDTO, Uri.fromParts(
												"mailto", "support@weatherstation.example", null));
								startActivity(Intent
										.createChooser(emailIntent, "Send email..."));

							}
						}),
				new TextSettingItem(context, "Share With Friends",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent
										.putExtra(Intent.EXTRA_TEXT,
												"Purchase FODY Tempus Weather Station " + ShareWithFriends_link);
								sendIntent.setType("text/plain");

								String title = "";
								Intent chooser = Intent.createChooser(
										sendIntent, title);
								startActivity(chooser);
							}
						}),
				new TextSettingItem(context, "Give FODY Rating",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Resolves only when some app handles the market scheme. Otherwise
								// the store's web page opens instead.
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.calnotor.fody"));
								// Example: if no app handles the market scheme, startActivity
								// throws ActivityNotFoundException and the store page opens
								// through ACTION_VIEW on the web link.
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ShareWithFriends_link)));
								}
							}
						}),
				new TextSettingItem(context, "Legal & Privacy",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switchFragment(WebviewFragment
										.newInstance(LegalAndPrivacy_link));
							}
						}),
				new TextSettingItem(context, "About FODY",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switchFragment(WebviewFragment
										.newInstance(AboutFody_link));
							}
						}));
	}

	@Override
	protected int getImageResource() {
		return R.drawable.fody_logo;
	}

	private void showPopUpMenu() {
		// This assumes the root of the base layout is a RelativeLayout, or the cast throws.
		// getView() is null once the view is destroyed, and then nothing is added.
		RelativeLayout parentView = (RelativeLayout) getView();
		if (parentView != null) {
			popupView = new PopupView(getActivity());
			parentView.addView(popupView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			// The overlay must hold focus to get key events, which dispatchKeyEventPreIme needs in
			// order to catch back.
			popupView.setFocusableInTouchMode(true);
			popupView.requestFocus();
		}
	}

	public class PopupView extends FrameLayout {
		public PopupView(final Context context) {
			super(context);
			// Inflating with this as the root attaches the popup layout inside the frame.
			View.inflate(context, R.layout.popup_my_fody, this);

			findViewById(R.id.button_issue_report).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							Toast.makeText(context, "issue",
									Toast.LENGTH_SHORT).show();

						}
					});
			findViewById(R.id.button_suggestion).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							Toast.makeText(context, "suggestion",
									Toast.LENGTH_SHORT).show();

						}
					});

		}

		// Swallow touches so they don't reach the views underneath
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {

			boolean handled = false;
			// Back removes the overlay and consumes the event. When the up event comes after the
			// down, hidePopUpMenu finds popupView null and does nothing.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				hidePopUpMenu();
				handled = true;
			}

			// Any key other than back goes to default handling.
			return handled ? handled : super
					.dispatchKeyEventPreIme(event);
		}
	}

	private void hidePopUpMenu() {
		RelativeLayout parentView = (RelativeLayout) getView();
		// popupView is cleared after removal, so repeated calls do nothing.
		if (parentView != null && popupView != null) {
			parentView.removeView(popupView);
			popupView = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
