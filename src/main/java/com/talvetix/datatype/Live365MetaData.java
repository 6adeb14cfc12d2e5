/*
 * Immutable now-playing snapshot parsed from a JSON feed, plus a task that reads and parses the
 * feed off the main thread; the caller receives the result in its own onPostExecute.
 */
package com.talvetix.datatype;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Now playing data from the Live365 feed of a stream.
 */
public class Live365MetaData {

	private final String _title;
	private final String _artist;
	private final String _albumArtLink;
	private final int _refresh;

	Live365MetaData(JSONObject json) throws JSONException {
		// title, artist and refresh are required, so a feed missing any of them throws
		// JSONException and the task gives null; only albumArt may be absent, which gives null.
		_title = json.getString("title");
		_artist = json.getString("artist");
		_albumArtLink = json.optString("albumArt", null);
		_refresh = json.getInt("refresh");
	}

	public String getTitle() {
		return _title;
	}

	public String getArtist() {
		return _artist;
	}

	public String getAlbumArtLink() {
		return _albumArtLink;
	}

	/**
	 * @return Seconds until the feed should be read again
	 */
	public int getRefresh() {
		return _refresh;
	}

	/**
	 * Reads the feed at the link given to execute(). The result is null when the feed can't be
	 * read or parsed.
	 */
	public static class Live365MetaDataTask extends AsyncTask<String, Void, Live365MetaData> {

		@Override
		protected Live365MetaData doInBackground(String... links) {
			try {
				return new Live365MetaData(new JSONObject(WebData.read(links[0])));
			}
			catch (IOException | JSONException e) {
				return null;
			}
		}
	}
}
