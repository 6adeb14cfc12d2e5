/*
 * AsyncTaskLoader base that fetches a JSON array and builds one item per object with the
 * subclass's parse. It keeps the last delivered list, so a restarted loader hands that back
 * without a new request.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a JSON array from the app-data server and turns each object into an item. The result is
 * null when the list can't be read or parsed.
 */
abstract class WebListLoader<T> extends AsyncTaskLoader<List<T>> {

	private final String _link;
	private List<T> _items;

	WebListLoader(Context context, String link) {
		super(context);
		_link = link;
	}

	abstract T parse(JSONObject json) throws JSONException;

	@Override
	protected void onStartLoading() {
		// A failed load delivers null, which clears _items, so the next start retries.
		if (_items != null)
			deliverResult(_items);
		else
			forceLoad();
	}

	@Override
	public List<T> loadInBackground() {
		try {
			JSONArray array = new JSONArray(WebData.read(_link));
			List<T> items = new ArrayList<T>(array.length());
			for (int i = 0; i < array.length(); i++)
				items.add(parse(array.getJSONObject(i)));
			return items;
		}
		catch (IOException | JSONException | IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void deliverResult(List<T> items) {
		_items = items;
		super.deliverResult(items);
	}
}
