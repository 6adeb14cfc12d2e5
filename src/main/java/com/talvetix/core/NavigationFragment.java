package com.talvetix.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.cache.ImageCacheManager;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.NavigationItem.NavigationItemLoader;
import com.talvetix.datatype.NavigationItem.NavigationType;
import com.talvetix.view.ListenableHorizontalScrollView;
import com.talvetix.view.ListenableHorizontalScrollView.ScrollViewListener;

import java.util.List;
import java.util.Locale;

/**
 * Bar of navigation buttons built from the items loaded for one app id. With the no-UI flag it
 * only loads the items and reports the info value and selection to the listener.
 */
public class NavigationFragment extends Fragment implements 
LoaderCallbacks<List<NavigationItem>>, OnClickListener, OnLongClickListener, ScrollViewListener {

	public interface NavigationListener {
		public boolean onNavigationItemSelected(NavigationItem item, boolean reselection);
		public void onNavigationItemsLoaded(boolean visible, String infoValue);
	}

	private boolean _allowRepeatSelection = false;
	private static final String ARG_APP_ID = "appId";
	private static final String ARG_COLOR = "color";
	private static final String ARG_NO_UI = "noUI";
	private static final String IMAGE_LINK_FORMAT = "http://appdata.example/app/grabimg.php?app=%d&nav=%s&sel=no";
	public static final String TEMPLATE_VERSION = "com.jacapps.v3template.version";
	public static final String MEDIA_LIBRARY_VERSION = "com.jacapps.medialibrary.version";

	private NavigationListener _listener;
	private List<NavigationItem> _items;
	private LinearLayout _navButtonsLayout;
	private View _navArrowLeft;
	private View _navArrowRight;
	private String _infoValue;
	private int _appId = 0;
	private int _color = 0;
	private boolean _noUi = false;
	private Handler _handler = new Handler();
	private int _currentSelection = 0;
	private ImageCacheManager _imageCacheManager;

	/**
	 * Use this factory method to create a new instance.
	 * @param appId the app id
	 * @return A FragmentInstance for the NavigationBar.
	 */
	public static NavigationFragment newInstance(int appId) {
		return newInstance(appId, 0);
	}

	/**
	 * Returns a no-ui instance of the fragment
	 * @param appId the app id
	 * @return A no-ui FragmentInstance for the NavigationBar.
	 */
	public static NavigationFragment newNoUiInstance(int appId) {
		return newInstance(appId, 0, true);
	}

	/**
	 * Use this factory method to create a new instance.
	 * @param appId the app id
	 * @param color Background color for the Fragment's View (e.g. 0xFF000000 is black)
	 * @return A FragmentInstance for the NavigationBar.
	 */
	public static NavigationFragment newInstance(int appId, int color) {
		return newInstance(appId, color, false);
	}

	/**
	 * Use this factory method to create a new instance.
	 * @param appId the app id
	 * @param color Background color for the Fragment's View (e.g. 0xFF000000 is black)
	 * @param noUi True for a no UI instance, otherwise false (loads navigation items only).
	 * @return A FragmentInstance for the NavigationBar.
	 */
	public static NavigationFragment newInstance(int appId, int color, boolean noUi) {
		NavigationFragment fragment = new NavigationFragment();
		Bundle args = new Bundle(3);
		args.putInt(ARG_APP_ID, appId);
		args.putInt(ARG_COLOR, color);
		args.putBoolean(ARG_NO_UI, noUi);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The hosting activity must implement both interfaces. A failing cast is rethrown with
			// a message naming both.
			_listener = (NavigationListener) activity;
			_imageCacheManager = ((IAppFeatureProvider)activity).getImageCacheManager();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider and NavigationFragment.NavigationListener.");
		}
		// The arguments exist only when the fragment comes from one of the newInstance factories.
		Bundle args = getArguments();
		_appId = args.getInt(ARG_APP_ID);
		_color = args.getInt(ARG_COLOR);
		_noUi = args.getBoolean(ARG_NO_UI);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A no-UI instance returns no view, so the arrow and button views stay null. Every UI path
		// below therefore checks _noUi first.
		View view = null;
		if (!_noUi) {
			view = inflater.inflate(R.layout.fragment_navigation, container, false);
			_navArrowLeft = view.findViewById(R.id.navArrowLeft);
			_navArrowRight = view.findViewById(R.id.navArrowRight);
			_navButtonsLayout = (LinearLayout) view.findViewById(R.id.navigationButtonsLayout);
			ListenableHorizontalScrollView scrollView = (ListenableHorizontalScrollView) view.findViewById(R.id.navigationScroller);
			scrollView.setScrollViewListener(this);
			// Zero means "keep the layout's background", so fully transparent black cannot be
			// requested.
			if (_color != 0) {
				view.setBackgroundColor(_color);
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<NavigationItem>> onCreateLoader(int id, Bundle args) {
		return new NavigationItemLoader(getActivity(), _appId);
	}

	@Override
	public void onLoadFinished(Loader<List<NavigationItem>> loader, List<NavigationItem> items) {
		_items = items;
		updateNavButtons();
		// updateNavButtons runs first so that _infoValue is filled in before the listener reads
		// it.
		_listener.onNavigationItemsLoaded((items != null && items.size() > 0), _infoValue);
	}

	@Override
	public void onLoaderReset(Loader<List<NavigationItem>> loader) {
		_items = null;
		updateNavButtons();
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		// Tapping the current item does nothing unless repeat selection is allowed. The highlight
		// only moves when the listener accepts the item.
		if (_allowRepeatSelection || _currentSelection != index) {
			if (_listener.onNavigationItemSelected(_items.get(index), false)) {
				updateSelection(index);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean consumed = false;
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = (info.applicationInfo.metaData != null ? info.applicationInfo.metaData : Bundle.EMPTY);
			// getInt yields 0 for a missing key or meta-data, which prints as T00 or M00.
			int templateVersion = metaData.getInt(TEMPLATE_VERSION);
			int libraryVersion = metaData.getInt(MEDIA_LIBRARY_VERSION);
			String version = String.format(Locale.US, "Version %s (%d/T%02d_M%02d)", info.versionName, info.versionCode, templateVersion, libraryVersion);
			Toast.makeText(getActivity(), version, Toast.LENGTH_LONG).show();
			consumed = true;
		} catch (NameNotFoundException e) {
		}
		return consumed;
	}

	@Override
	public void onScrollChanged(ListenableHorizontalScrollView scrollView, int scrollLeft, int scrollTop, int oldLeft, int oldTop) {
		int insideWidth = scrollView.getChildAt(0).getWidth();
		int outsideWidth = scrollView.getWidth();
		// Arrows are only adjusted when the buttons are wider than the scroller. The right end is
		// reached at scrollLeft == insideWidth - outsideWidth.
		if (insideWidth > outsideWidth) {
			if (scrollLeft == 0) {
				_navArrowLeft.setVisibility(View.INVISIBLE);
				_navArrowRight.setVisibility(View.VISIBLE);
			} else if (scrollLeft == insideWidth - outsideWidth) {
				_navArrowLeft.setVisibility(View.VISIBLE);
				_navArrowRight.setVisibility(View.INVISIBLE);
			} else {
				_navArrowLeft.setVisibility(View.VISIBLE);
				_navArrowRight.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets whether touching the current selection will result in a call to the
	 * {@link NavigationListener#onNavigationItemSelected(NavigationItem, boolean)
	 * onNavigationItemSelected(NavigationItem)} callback. Defaults to <code>false</code>.
	 * @param allowRepeatSelection <code>true</code> to allow repeated selection.
	 */
	public void setAllowRepeatSelection(boolean allowRepeatSelection) {
		_allowRepeatSelection = allowRepeatSelection;
	}

	/**
	 * @return <code>true</code> if the currently selected item is a home item
	 */
	public boolean isHomeSelected() {
		// The first HOMELISTEN item decides. Without one, index 0 counts as home. Requires loaded
		// items.
		boolean result = true;
		for (int i = 0; i < _items.size(); i++) {
			NavigationItem item = _items.get(i);
			if (item.getType() == NavigationType.HOMELISTEN) {
				if (_currentSelection != i) {
					result = false;
				}
				return result;
			}
		}
		if (_currentSelection != 0) {
			result = false;
		}
		return result;
	}

	/**
	 * Selects the home item
	 */
	public void selectHome() {
		selectHome(true);
	}

	/**
	 * Selects the home item
	 * @param notify <code>true</code> to notify the listener when no home item is found
	 * and the first item is used instead
	 */
	public void selectHome(boolean notify) {
		for (int i = 0; i < _items.size(); i++) {
			NavigationItem item = _items.get(i);
			if (item.getType() == NavigationType.HOMELISTEN) {
				if (_currentSelection != i) {
					updateSelection(i);
				}
				return;
			}
		}
		// With no home item the first item is used, and the listener may then be told about it.
		// When a home item exists the listener is never notified.
		if (_currentSelection != 0) {
			updateSelection(0);
		}
		if (notify) {
			_listener.onNavigationItemSelected(_items.get(0), false);
		}
	}

	/**
	 * The selection is updated if the listener handles the selected item and
	 * the selected item is not a hidden alarm.
	 * @param type The {@link NavigationType} to select
	 * @return <code>true</code> if an item was found for the type.
	 */
	public boolean selectFirstItemOfType(NavigationType type) {
		boolean result = false;
		if (_items != null) {
			for (int i = 0; i < _items.size(); i++) {
				NavigationItem item = _items.get(i);
				// Only the first item of the type is considered. The result is true even when it
				// was already selected or the listener refused it.
				if (item.getType() == type) {
					if (_currentSelection != i) {
						if (_listener.onNavigationItemSelected(item, false)) {
							// A hidden alarm has no button, so the highlight stays where it is.
							if (!_noUi && type == NavigationType.ALARM_LDR &&
									item.getValue().startsWith("hidden|")) {
								// Hidden alarm - not current
							} else {
								updateSelection(i);
							}
						}
					}
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * "Fun" seems to be the best way to describe it.
	 */
	public void showFunAnimation() {
		if (!_noUi) {
			final HorizontalScrollView scrollView = (HorizontalScrollView) _navButtonsLayout.getParent();
			scrollView.pageScroll(View.FOCUS_RIGHT);
			// Pages right, then after 750 ms scrolls smoothly back to the start.
			_handler.postDelayed(new Runnable() {
				public void run() {
					scrollView.smoothScrollTo(0, 0);
				}
			}, 750);
		}
	}

	/**
	 * Gets the specified item's value (for a no-ui instance).
	 * @param index The index of the {@link NavigationItem}
	 * @return The item's value or <code>null</code> if no item exists at the
	 * specified index.
	 */
	public String getItemValue(int index) {
		String value = null;
		// Returns null until items are loaded or when the index is past the end.
		if (_items != null && _items.size() > index) {
			value = _items.get(index).getValue();
		}
		return value;
	}

	private void updateNavButtons() {
		// Reset on every rebuild. When several OPENINFOPG items exist, the last one wins.
		_infoValue = null;
		if (_noUi) {
			if (_items == null || _items.size() == 0) {
				// These early returns also skip the posted selectHome below, so it never runs on a
				// null or empty list.
				return;
			} // else
			for (NavigationItem item : _items) {
				if (item.getType() == NavigationType.OPENINFOPG) {
					_infoValue = item.getValue();
				}
			}
		} else {
			_navButtonsLayout.removeAllViews();
			if (_items == null || _items.size() == 0) {
				_navArrowLeft.setVisibility(View.INVISIBLE);
				_navArrowRight.setVisibility(View.INVISIBLE);
				return;
			} // else

			// BACKGROUNDPLACE items and alarms whose value starts with "hidden|" get no button and
			// do not count toward the width split.
			int hiddenItemCount = 0;
			for (NavigationItem item : _items) {
				if (item.getType() == NavigationType.BACKGROUNDPLACE ||
						(item.getType() == NavigationType.ALARM_LDR &&
							item.getValue().startsWith("hidden|"))) {
					hiddenItemCount++;
				}
			}

			Activity activity = getActivity();
			Resources res = getResources();
			String packageName = activity.getPackageName();
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Integer inches: 1080 px at 480 dpi gives 2, so 5 buttons. 1600 px at 160 dpi gives
			// 10, so (7*10)/5 = 14 buttons.
			int totalInches = metrics.widthPixels / metrics.densityDpi;
			int buttons = (totalInches > 4 ? (7*totalInches)/5 : 5);
			// When every visible item fits on screen, they share the full width and no arrows are
			// needed. Otherwise the bar starts scrolled left, so only the right arrow shows.
			if (_items.size() - hiddenItemCount <= buttons) {
				buttons = _items.size() - hiddenItemCount;
				_navArrowLeft.setVisibility(View.INVISIBLE);
				_navArrowRight.setVisibility(View.INVISIBLE);
			} else {
				_navArrowLeft.setVisibility(View.INVISIBLE);
				_navArrowRight.setVisibility(View.VISIBLE);
			}
			// With every item hidden no button is made, so no width is needed.
			int buttonWidth = (buttons > 0 ? metrics.widthPixels/buttons : 0);
			// dp to px with rounding, e.g. 41 dp at density 1.5 gives (int) 62.0 = 62 px.
			int padding = (int) (5 * metrics.density + 0.5);
			int bottomPadding = (int) (2 * metrics.density + 0.5);
			int imageHeight = (int) (41 * metrics.density + 0.5);
			// Each id range grows by one per button, so the three ranges stay apart for up to 1000
			// buttons.
			int textId = 5000;
			int imageId = 6000;
			int layoutId = 10000;

			for (int i = 0; i < _items.size(); i++) {
				NavigationItem item = _items.get(i);
				if (item.getType() == NavigationType.BACKGROUNDPLACE) {
					continue;
				}
				if (item.getType() == NavigationType.OPENINFOPG) {
					_infoValue = item.getValue();
				} else if (item.getType() == NavigationType.ALARM_LDR &&
						item.getValue().startsWith("hidden|")) {
					continue;
				}

				LinearLayout btnContainer = new LinearLayout(activity);
				btnContainer.setOrientation(LinearLayout.VERTICAL);
				TextView textView = new TextView(activity);
				textView.setTextColor(Color.WHITE);
				textView.setPadding(padding, 0, padding, bottomPadding);
				textView.setMinimumWidth(buttonWidth);
				// Turns the two-character sequence backslash-n in the name into a real line break.
				textView.setText(item.getName().replace("\\n", "\n"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				textView.setGravity(Gravity.CENTER);
				textView.setClickable(false);
				textView.setSingleLine(true);
				textView.setMaxLines(1);
				textView.setId(textId++);
				ImageButton image = new ImageButton(activity);
				image.setScaleType(ScaleType.FIT_CENTER);
				image.setAdjustViewBounds(true);
				image.setMaxHeight(imageHeight);
				image.setMinimumHeight(imageHeight);
				image.setBackgroundResource(0);
				// Tags hold the index into _items, not the child position, because skipped items
				// leave gaps. onClick and updateSelection rely on this.
				image.setTag(i);
				image.setOnClickListener(this);
				if (item.getType() == NavigationType.OPENINFOPG) {
					// Only the info button shows the version toast on long click.
					image.setOnLongClickListener(this);
				}
				image.setId(imageId++);
				if (item.shouldUseAlternateImage()) {
					String imageUrl = String.format(Locale.US, IMAGE_LINK_FORMAT, _appId, item.getId());
					// Fetched again in case the provider had no cache manager at attach time.
					if (_imageCacheManager == null) {
						_imageCacheManager = ((IAppFeatureProvider)getActivity()).getImageCacheManager();
					}
					if (_imageCacheManager != null) {
						_imageCacheManager.loadImage(imageUrl, image, DisplayMetrics.DENSITY_DEFAULT);
					}
				} else {
					String imageName = item.getImageName();
					if (imageName != null && imageName.length() > 0) {
						int resId = res.getIdentifier(imageName, "drawable", packageName);
						// getIdentifier returns 0 for an unknown name, leaving the button without
						// an image.
						if (resId != 0) {
							image.setImageResource(resId);
						}
					}
				}
				btnContainer.addView(image);
				btnContainer.addView(textView);
				btnContainer.setTag(i);
				btnContainer.setId(layoutId++);
				if (i == _currentSelection) {
					btnContainer.setBackgroundResource(R.drawable.navigation_item_background_selected);
				}
				_navButtonsLayout.addView(btnContainer);
			}
		}
		// Posted so that it runs after the current rebuild and callback have returned.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				selectHome();
			}
		});
	}

	private void updateSelection(int index) {
		if (!_noUi) {
			for (int i = 0; i < _navButtonsLayout.getChildCount(); i++) {
				View child = _navButtonsLayout.getChildAt(i);
				// Compares tags (item indices). Only the new and previous buttons change
				// background.
				int itemIndex = (Integer)child.getTag();
				if (itemIndex == index) {
					child.setBackgroundResource(R.drawable.navigation_item_background_selected);
				} else if (itemIndex == _currentSelection) {
					child.setBackgroundResource(0);
				}
			}
		}
		// Tracked in no-UI mode too, so isHomeSelected and selectFirstItemOfType work without
		// views.
		_currentSelection = index;
	}

}
