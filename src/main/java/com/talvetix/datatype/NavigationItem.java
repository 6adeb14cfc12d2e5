/*
 * Value type for one navigation entry parsed from a JSON object, plus a loader that fetches an
 * app's list of entries through WebListLoader. The constructor is package-private, so entries are
 * built only through parsing, by the loader's parse hook.
 */
package com.talvetix.datatype;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One button of the app's navigation bar, as the app-data server lists it.
 */
public class NavigationItem {

	private static final String NAVIGATION_LINK_FORMAT = "http://appdata.example/app/navigation.php?app=%d";

	public enum NavigationType {
		HOMELISTEN, OPENINFOPG, BACKGROUNDPLACE, ALARM_LDR
	}

	private final String _id;
	private final String _name;
	private final NavigationType _type;
	private final String _value;
	private final String _imageName;
	private final boolean _useAlternateImage;

	NavigationItem(JSONObject json) throws JSONException {
		_id = json.getString("id");
		_name = json.getString("name");
		// valueOf throws IllegalArgumentException for any name outside the enum, including a name
		// in another letter case. WebListLoader catches that, and the whole list then loads as
		// null.
		_type = NavigationType.valueOf(json.getString("type"));
		// value falls back to an empty string and image to null; alternateImage defaults to false.
		_value = json.optString("value");
		_imageName = json.optString("image", null);
		_useAlternateImage = json.optBoolean("alternateImage");
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public NavigationType getType() {
		return _type;
	}

	public String getValue() {
		return _value;
	}

	public String getImageName() {
		return _imageName;
	}

	/**
	 * @return <code>true</code> when the button's image comes from the server rather than a drawable
	 */
	public boolean shouldUseAlternateImage() {
		return _useAlternateImage;
	}

	/**
	 * Loads the navigation items of one app.
	 */
	public static class NavigationItemLoader extends WebListLoader<NavigationItem> {

		public NavigationItemLoader(Context context, int appId) {
			super(context, String.format(Locale.US, NAVIGATION_LINK_FORMAT, appId));
		}

		@Override
		NavigationItem parse(JSONObject json) throws JSONException {
			return new NavigationItem(json);
		}
	}
}
