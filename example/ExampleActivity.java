/*
 * Builds its layout in code, with two frames stacked vertically: a NavigationFragment in the upper
 * one and a PlayerFragment in the lower one. The activity is both fragments' listener and their
 * IAppFeatureProvider. Every callback goes through print, which writes it to standard output and
 * appends it to the public calls list, so a test can read back the callbacks in the order they
 * came. The fragments are found again by their tags, and one ImageCacheManager lives as long as
 * the activity.
 */
package com.talvetix.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvetix.cache.ImageCacheManager;
import com.talvetix.core.IAppFeatureProvider;
import com.talvetix.core.NavigationFragment;
import com.talvetix.core.PlayerFragment;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.StreamInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's activity, as an app uses the library: the navigation bar above the player. It prints
 * each callback of the two fragments.
 */
public class ExampleActivity extends FragmentActivity implements PlayerFragment.PlayerListener,
		NavigationFragment.NavigationListener, IAppFeatureProvider {

	/**
	 * Passed unchanged to both fragments' newInstance factories.
	 */
	public static final int APP_ID = 1;
	/**
	 * View ids of the two frames; they must differ so that each add in onCreate lands in its own
	 * container.
	 */
	private static final int NAVIGATION_CONTAINER = 1;
	private static final int PLAYER_CONTAINER = 2;

	/** Each callback, in order, as printed */
	public final List<String> calls = new ArrayList<String>();
	private final ImageCacheManager _imageCacheManager = new ImageCacheManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout navigationContainer = new FrameLayout(this);
		navigationContainer.setId(NAVIGATION_CONTAINER);
		root.addView(navigationContainer);
		FrameLayout playerContainer = new FrameLayout(this);
		playerContainer.setId(PLAYER_CONTAINER);
		root.addView(playerContainer);
		setContentView(root);

		// Only on a fresh start: after recreation the fragment manager restores both fragments
		// into the same container ids, and adding them again would stack a second copy. The tags
		// must match the ones the two getters look up.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(NAVIGATION_CONTAINER, newNavigationFragment(), "navigation")
					.add(PLAYER_CONTAINER, newPlayerFragment(), "player")
					.commit();
		}
	}

	/**
	 * Overridable, so a subclass can hand in differently built fragments; called only when
	 * onCreate adds fresh fragments.
	 */
	protected NavigationFragment newNavigationFragment() {
		return NavigationFragment.newInstance(APP_ID);
	}

	protected PlayerFragment newPlayerFragment() {
		return PlayerFragment.newInstance(APP_ID, true);
	}

	/**
	 * Returns null until the commit from onCreate has run, because commit is carried out later on
	 * the main thread.
	 */
	public NavigationFragment getNavigationFragment() {
		return (NavigationFragment)getSupportFragmentManager().findFragmentByTag("navigation");
	}

	public PlayerFragment getPlayerFragment() {
		return (PlayerFragment)getSupportFragmentManager().findFragmentByTag("player");
	}

	protected void print(String call) {
		System.out.println("Callback: " + call);
		calls.add(call);
	}

	@Override
	public ImageCacheManager getImageCacheManager() {
		return _imageCacheManager;
	}

	@Override
	public void onPlayerStreamsLoaded(boolean hasStreams) {
		print("onPlayerStreamsLoaded " + hasStreams);
	}

	@Override
	public void onShowNowPlaying(String metaData, int streamIndex) {
		print("onShowNowPlaying " + metaData + " #" + streamIndex);
	}

	@Override
	public void onShowNowPlaying(String title, String artist, String albumArtLink, int streamIndex) {
		print("onShowNowPlaying " + title + " / " + artist + " / " + albumArtLink + " #" + streamIndex);
	}

	@Override
	public void onHideNowPlaying() {
		print("onHideNowPlaying");
	}

	@Override
	public void onStreamSelected(StreamInfo stream) {
		print("onStreamSelected " + stream.getName());
	}

	/**
	 * Resolves the resource id to its text, so an id with no string resource throws
	 * Resources.NotFoundException.
	 */
	@Override
	public void tagEvent(int event_stringRes) {
		print("tagEvent " + getString(event_stringRes));
	}

	/**
	 * Prints every selection, reselections included, and always answers true.
	 */
	@Override
	public boolean onNavigationItemSelected(NavigationItem item, boolean reselection) {
		print("onNavigationItemSelected " + item.getName());
		return true;
	}

	@Override
	public void onNavigationItemsLoaded(boolean visible, String infoValue) {
		print("onNavigationItemsLoaded " + visible + " " + infoValue);
	}
}
