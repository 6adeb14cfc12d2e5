/*
 * Applies the same waiting rule as PreRollManager, but the stream's pre-roll URL answers in plain
 * text. The trimmed body is the confirmation link. A non-empty link starts the waiting period and
 * goes to the listener, which hears on the main thread in every case.
 */
package com.talvetix.core;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.talvetix.datatype.WebData;

import java.io.IOException;

/**
 * The pre-roll of a single stream: its pre-roll URL answers the confirmation link that the stream
 * plays with.
 */
public class SimplePreRollManager {

	public interface SimplePreRollListener {
		/**
		 * @param confirmationLink The link to request once the stream plays, or null
		 */
		void onPreRollResult(String confirmationLink);
	}

	private final String _preRollUrl;
	private final int _setting;
	private final SimplePreRollListener _listener;
	private long _lastPreRoll = -1;

	/**
	 * @param setting Minutes that must pass after a pre-roll before the next one plays (0: every time)
	 */
	public SimplePreRollManager(String preRollUrl, int setting, SimplePreRollListener listener) {
		_preRollUrl = preRollUrl;
		_setting = setting;
		_listener = listener;
	}

	/**
	 * Calls back on the main thread with the confirmation link, or with null when no pre-roll is
	 * due or the request fails.
	 */
	public void doPreRoll() {
		if (!PreRollManager.isPreRollDue(_lastPreRoll, _setting)) {
			_listener.onPreRollResult(null);
			return;
		}

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// trim drops surrounding whitespace and line breaks, so the body can be used
					// as a link.
					return WebData.read(_preRollUrl).trim();
				}
				catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String confirmationLink) {
				// An empty body and a failed read both give null and leave _lastPreRoll unchanged,
				// so the next call asks again.
				if (TextUtils.isEmpty(confirmationLink))
					confirmationLink = null;
				else
					_lastPreRoll = SystemClock.elapsedRealtime();
				_listener.onPreRollResult(confirmationLink);
			}
		}.execute();
	}
}
