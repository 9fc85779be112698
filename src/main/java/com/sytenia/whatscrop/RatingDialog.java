/*
 * Builds and shows a rating prompt from an inflated layout, styled with two fonts loaded from
 * assets. Each of the three choices cancels the dialog and finishes the host activity. Picking a
 * rating and tapping the not-interested area both save a "locked" boolean in the default shared
 * preferences, and a rating also opens the store details page for this package. The maybe-later
 * area closes without saving anything. The listeners read the dialog field, which is only assigned
 * after they are attached, so they work only once showRatingDialog has created the dialog.
 */
package com.sytenia.whatscrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RatingDialog {

	Activity activity;
	/**
	 * Assigned near the end of showRatingDialog; the listeners read it only when they fire, after
	 * creation.
	 */
	AlertDialog dialog;

	public RatingDialog(Activity mactivity) {
		this.activity = mactivity;
	}

	
	public Dialog showRatingDialog() {
		
		
		View v = View.inflate(activity, R.layout.rating_view, null);
		RatingBar ratingBar = v.findViewById(R.id.ratingBar1);
		RelativeLayout notInlay = v.findViewById(R.id.notInlay);

		Typeface font = Typeface.createFromAsset(activity.getAssets(),
				"alex.ttf");
		Typeface fontlight = Typeface.createFromAsset(activity.getAssets(),
				"alexlight.ttf");

		TextView textView = v.findViewById(R.id.message);
		TextView notInterested = v
				.findViewById(R.id.notInterested);
		TextView maybeLater = v.findViewById(R.id.maybelater);
		TextView headerTextView = v.findViewById(R.id.header);
		headerTextView.setTypeface(fontlight);
		textView.setTypeface(font);
		notInterested.setTypeface(fontlight);
		maybeLater.setTypeface(fontlight);
		RelativeLayout maybeLaterLayout = v
				.findViewById(R.id.maybelay);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(v);
		builder.setCancelable(true);

		// Any rating locks the prompt and opens the store page
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Rounds the float rating, so 3.5 becomes 4; the result is only printed and never
				// affects the outcome.
				int intValue = Math.round(rating);
				System.out.println("this is barvale :" + intValue);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("locked", true);
				// commit writes synchronously, so the flag is stored before the activity finishes.
				editor.commit();

				dialog.cancel();
				String appPackageName = activity.getPackageName();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The market scheme URI points at the store listing for the running package's id.
				intent.setData(Uri.parse("market://details?id="
						+ appPackageName));
				activity.startActivity(intent);

				activity.finish();
			}
		});

		ratingBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		
		notInlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("locked", true);
				editor.commit();

				dialog.cancel();
				activity.finish();
			}
		});
		
		maybeLaterLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the other two choices, this stores no flag in preferences.
				dialog.cancel();	
				activity.finish();
			}
		});

		dialog = builder.create();
		dialog.show();
		return dialog;

	}

}
