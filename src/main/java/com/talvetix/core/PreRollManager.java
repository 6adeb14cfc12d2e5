/*
 * Decides what plays before a stream. When the last pre-roll is too recent it skips the server;
 * otherwise it fetches a JSON answer in an AsyncTask and calls exactly one listener method on the
 * main thread. Only an audio or video answer starts the waiting period, so an empty, failed or
 * unknown answer leaves the next request due. confirm pings the link that came with the pre-roll.
 */
package com.talvetix.core;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.talvetix.datatype.WebData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * Asks the pre-roll server what plays before the stream: an audio pre-roll (with an optional
 * display ad), a video pre-roll, or none.
 */
public class PreRollManager {

	private static final String PREROLL_LINK_FORMAT = "http://appdata.example/app/preroll.php?id=%s";

	public interface PreRollListener {
		void playNoPreRoll();

		void playAudioPreRoll(String audioUrl, String displayUrl, String confirmationLink);

		void playVideoPreRoll(String videoUrl, String confirmationLink);
	}

	private final String _link;
	private final int _setting;
	private final PreRollListener _listener;
	/**
	 * Time of the last audio or video pre-roll on the elapsedRealtime clock, or -1 before the
	 * first; that clock keeps counting in deep sleep and ignores wall-clock changes.
	 */
	private long _lastPreRoll = -1;

	/**
	 * @param isUrl    <code>true</code> when idOrUrl is the pre-roll server's URL, otherwise a pre-roll id
	 * @param setting  Minutes that must pass after a pre-roll before the next one plays (0: every time)
	 */
	public PreRollManager(boolean isUrl, String idOrUrl, int setting, PreRollListener listener) {
		// Otherwise the id is placed into the pre-roll link format.
		_link = isUrl ? idOrUrl : String.format(Locale.US, PREROLL_LINK_FORMAT, idOrUrl);
		_setting = setting;
		_listener = listener;
	}

	/**
	 * @return <code>true</code> when no pre-roll played yet, or the setting's minutes have passed since the last
	 */
	static boolean isPreRollDue(long lastPreRoll, int setting) {
		// Setting 30 with the last pre-roll 29 minutes ago gives 1740000 ms, under 1800000, so
		// none is due. The long multiplier keeps large settings from overflowing int.
		return lastPreRoll < 0 || SystemClock.elapsedRealtime() - lastPreRoll >= setting * 60000L;
	}

	/**
	 * Calls back on the main thread with the pre-roll to play, or playNoPreRoll().
	 */
	public void doPreRoll() {
		if (!isPreRollDue(_lastPreRoll, _setting)) {
			_listener.playNoPreRoll();
			return;
		}

		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					return new JSONObject(WebData.read(_link));
				}
				catch (IOException | JSONException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject answer) {
				// A failed read or parse gives a null answer, which is handled like a missing
				// type.
				String type = answer != null ? answer.optString("type") : "";
				if ("audio".equals(type)) {
					_lastPreRoll = SystemClock.elapsedRealtime();
					// url falls back to an empty string when absent, while display and confirm
					// fall back to null.
					_listener.playAudioPreRoll(answer.optString("url"), answer.optString("display", null),
							answer.optString("confirm", null));
				}
				else if ("video".equals(type)) {
					_lastPreRoll = SystemClock.elapsedRealtime();
					_listener.playVideoPreRoll(answer.optString("url"), answer.optString("confirm", null));
				}
				else
					_listener.playNoPreRoll();
			}
		}.execute();
	}

	/**
	 * Tells the pre-roll server that the pre-roll played.
	 */
	public void confirm(String confirmationLink) {
		// A null link, which comes from an answer with no confirm field, sends nothing.
		if (confirmationLink != null)
			WebData.ping(confirmationLink);
	}
}
