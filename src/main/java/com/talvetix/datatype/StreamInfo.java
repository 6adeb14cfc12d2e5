/*
 * Value type for one live stream parsed from JSON: a Wi-Fi URL, a mobile URL, an album-art flag
 * and pre-roll settings. It comes with a loader that fetches an app's stream list through
 * WebListLoader.
 */
package com.talvetix.datatype;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One of the app's live streams, as the app-data server lists it.
 */
public class StreamInfo {

	private static final String STREAMS_LINK_FORMAT = "http://appdata.example/app/streams.php?app=%d";

	private final String _name;
	private final String _wifiUrl;
	private final String _mobileUrl;
	private final boolean _showAlbumArt;
	private final String _preRollUrl;
	private final int _preRollSetting;

	StreamInfo(JSONObject json) throws JSONException {
		_name = json.getString("name");
		_wifiUrl = json.getString("url");
		// Without mobileUrl, both answers of getUrl are the Wi-Fi URL.
		_mobileUrl = json.optString("mobileUrl", _wifiUrl);
		_showAlbumArt = json.optBoolean("albumArt");
		// A missing preRollUrl gives null and a missing preRollSetting gives 0, which means a
		// pre-roll every time.
		_preRollUrl = json.optString("preRollUrl", null);
		_preRollSetting = json.optInt("preRollSetting");
	}

	public String getName() {
		return _name;
	}

	/**
	 * @param wifi <code>true</code> on Wi-Fi or ethernet, for the stream's Wi-Fi URL; otherwise its mobile URL
	 */
	public String getUrl(boolean wifi) {
		return wifi ? _wifiUrl : _mobileUrl;
	}

	public boolean showAlbumArt() {
		return _showAlbumArt;
	}

	public String getPreRollUrl() {
		return _preRollUrl;
	}

	public int getPreRollSetting() {
		return _preRollSetting;
	}

	/**
	 * Loads the streams of one app.
	 */
	public static class StreamInfoLoader extends WebListLoader<StreamInfo> {

		public StreamInfoLoader(Context context, int appId) {
			super(context, String.format(Locale.US, STREAMS_LINK_FORMAT, appId));
		}

		@Override
		StreamInfo parse(JSONObject json) throws JSONException {
			return new StreamInfo(json);
		}
	}
}
