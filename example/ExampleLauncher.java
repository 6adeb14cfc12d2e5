/*
 * Runs the example as a JUnit test under Robolectric, with nothing asserted; the printed output is
 * the result. The device is created first, so the service binding exists when the fragments bind.
 * The activity is then driven through its lifecycle and six seconds pass for the servers to
 * answer. After the fragments' views are printed, the play button is pressed and 200 ms more pass.
 */
package com.talvetix.example;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvetix.corelibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example: the example activity on a Robolectric device, against the servers that
 * http.proxyHost and http.proxyPort point at. It prints the player's status line as it changes,
 * the streams in the chooser and the navigation buttons, then stops playback.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() {
		ExampleDevice device = new ExampleDevice();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create().start();
		ExampleActivity activity = controller.get();
		// The watcher is attached after start and before postCreate and resume, so every later
		// status change is printed.
		TextView status = activity.findViewById(R.id.playerStatus);
		status.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				System.out.println("Player status: " + text);
			}
		});
		// Completes the lifecycle to a visible activity before any time is let pass.
		controller.postCreate(null).resume().visible();
		device.run(6000);

		Spinner spinner = activity.findViewById(R.id.playerStreamSpinner);
		for (int i = 0; i < spinner.getCount(); i++)
			System.out.println("Stream: " + spinner.getItemAtPosition(i));
		ViewGroup buttons = activity.findViewById(R.id.navigationButtonsLayout);
		for (int i = 0; i < buttons.getChildCount(); i++)
			System.out.println("Navigation button: " + ((TextView)((ViewGroup)buttons.getChildAt(i)).getChildAt(1)).getText());

		// With the stream playing after six seconds, this click stops it, and the 200 ms let the
		// stop reach the service.
		activity.findViewById(R.id.playerPlayButton).performClick();
		device.run(200);
	}
}
