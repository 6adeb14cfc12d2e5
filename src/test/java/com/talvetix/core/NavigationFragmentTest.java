/*
 * Tests the navigation bar fragment against the server's nav records: how the button row is built,
 * how the highlight moves depending on the host's answer, home and type selection, the scroll
 * arrows, an instance with no view, and the version toast. Most tests go through startLoaded,
 * which waits for the load callback and then runs the device another 100 ms.
 */
package com.talvetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import com.talvetix.corelibrary.R;
import com.talvetix.datatype.NavigationItem.NavigationType;
import com.talvetix.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class NavigationFragmentTest extends HostedTest {

	private ExampleActivity startLoaded() {
		ExampleActivity activity = start(Host.class);
		waitFor(() -> activity.calls.contains("onNavigationItemsLoaded true about.html"));
		// The extra 100 ms lets work queued behind the load callback run before the test looks at
		// the bar.
		device.run(100);
		return activity;
	}

	private static ViewGroup button(ExampleActivity activity, int position) {
		// Each child of the buttons layout is a group whose first child is the tappable
		// ImageButton, so tests click getChildAt(0) of it.
		return (ViewGroup)((ViewGroup)activity.findViewById(R.id.navigationButtonsLayout)).getChildAt(position);
	}

	/** The positions of the highlighted buttons, as a string */
	private static String highlighted(ExampleActivity activity) {
		String result = "";
		// Only the first three buttons are checked, and a button counts as highlighted when it has
		// a background; if buttons 0 and 2 were highlighted, the result would be "02".
		for (int i = 0; i < 3; i++)
			if (button(activity, i).getBackground() != null)
				result += i;
		return result;
	}

	@Test
	public void barIsBuiltFromTheLoadedItems() {
		ExampleActivity activity = startLoaded();
		ViewGroup buttons = activity.findViewById(R.id.navigationButtonsLayout);
		assertEquals(3, buttons.getChildCount());
		// The tag differs from the index: the third button carries 3.
		assertEquals(3, buttons.getChildAt(2).getTag());
		assertEquals("0", highlighted(activity));
		assertTrue(activity.getNavigationFragment().isHomeSelected());
		assertEquals(shadowOf(((ImageButton)button(activity, 0).getChildAt(0)).getDrawable()).getCreatedFromResId(), R.drawable.nav_icon);

		ImageButton serverImage = (ImageButton)button(activity, 2).getChildAt(0);
		// The third button's image arrives later, so the test waits for its drawable to become a
		// BitmapDrawable before it checks the density of 160.
		waitFor(() -> serverImage.getDrawable() instanceof BitmapDrawable);
		assertEquals(160, ((BitmapDrawable)serverImage.getDrawable()).getBitmap().getDensity());
	}

	@Test
	public void barWithOnlyHiddenItemsHasNoButtons() {
		// With app 2 every item is hidden, so loading still reports true with a null value and
		// builds no buttons.
		Host.navigation = NavigationFragment.newInstance(2);
		ExampleActivity activity = start(Host.class);
		waitFor(() -> activity.calls.contains("onNavigationItemsLoaded true null"));
		assertEquals(0, ((ViewGroup)activity.findViewById(R.id.navigationButtonsLayout)).getChildCount());
	}

	@Test
	public void tapsMoveTheHighlightWhenTheListenerAccepts() {
		ExampleActivity activity = startLoaded();
		button(activity, 1).getChildAt(0).performClick();
		assertEquals("1", highlighted(activity));
		assertTrue(activity.calls.contains("onNavigationItemSelected Info"));

		// When the host refuses, the tap still reaches the listener, but the highlight stays on
		// button 1.
		Host.acceptSelection = false;
		button(activity, 2).getChildAt(0).performClick();
		assertEquals("1", highlighted(activity));
		assertTrue(activity.calls.contains("onNavigationItemSelected Alarm"));

		// A tap on the button that is already selected adds no call until repeat selection is
		// allowed; after that, the same tap adds exactly one call.
		int calls = activity.calls.size();
		button(activity, 1).getChildAt(0).performClick();
		assertEquals(calls, activity.calls.size());
		activity.getNavigationFragment().setAllowRepeatSelection(true);
		button(activity, 1).getChildAt(0).performClick();
		assertEquals(calls + 1, activity.calls.size());
	}

	@Test
	public void homeAndTypeSelection() {
		ExampleActivity activity = startLoaded();
		NavigationFragment navigation = activity.getNavigationFragment();
		button(activity, 1).getChildAt(0).performClick();
		assertFalse(navigation.isHomeSelected());
		navigation.selectHome();
		assertTrue(navigation.isHomeSelected());
		assertEquals("0", highlighted(activity));

		// Selecting by type reaches the listener with the Wake item but leaves the highlight on
		// button 0. A position past the last item gives null.
		assertTrue(navigation.selectFirstItemOfType(NavigationType.ALARM_LDR));
		assertTrue(activity.calls.contains("onNavigationItemSelected Wake"));
		assertEquals("0", highlighted(activity));
		assertEquals("about.html", navigation.getItemValue(1));
		assertNull(navigation.getItemValue(5));
	}

	@Test
	public void arrowsFollowTheScroll() {
		ExampleActivity activity = startLoaded();
		HorizontalScrollView scroller = activity.findViewById(R.id.navigationScroller);
		View left = activity.findViewById(R.id.navArrowLeft);
		View right = activity.findViewById(R.id.navArrowRight);
		// end is the furthest scroll offset, the content width minus the viewport width. It must
		// be above 1 so that offset 1 lies strictly between the two ends.
		int end = scroller.getChildAt(0).getWidth() - scroller.getWidth();
		assertTrue(end > 1);

		scroller.scrollTo(end, 0);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());
		scroller.scrollTo(1, 0);
		assertEquals(View.VISIBLE, right.getVisibility());
		scroller.scrollTo(0, 0);
		assertEquals(View.INVISIBLE, left.getVisibility());

		// Smooth scrolls move as the bar is drawn
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		activity.getNavigationFragment().showFunAnimation();
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		activity.getWindow().getDecorView().draw(canvas);
		assertEquals(end, scroller.getScrollX());
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		activity.getWindow().getDecorView().draw(canvas);
		assertEquals(0, scroller.getScrollX());
	}

	@Test
	public void noUiInstanceLoadsItems() {
		// The no-UI instance has no view but still loads the items, and selecting by type moves
		// the selection off home.
		Host.navigation = NavigationFragment.newNoUiInstance(ExampleActivity.APP_ID);
		ExampleActivity activity = startLoaded();
		NavigationFragment navigation = activity.getNavigationFragment();
		assertNull(navigation.getView());
		assertEquals("07:30", navigation.getItemValue(3));
		assertTrue(navigation.isHomeSelected());
		assertTrue(navigation.selectFirstItemOfType(NavigationType.ALARM_LDR));
		assertFalse(navigation.isHomeSelected());
	}

	@Test
	public void longPressOnInfoShowsTheVersion() {
		ExampleActivity activity = startLoaded();
		assertTrue(button(activity, 1).getChildAt(0).performLongClick());
		assertEquals("Version 1.0 (1/T03_M07)", ShadowToast.getTextOfLatestToast());
		// Only the Info button handles a long press; the home button returns false, so its long
		// click is not consumed.
		assertFalse(button(activity, 0).getChildAt(0).performLongClick());
	}
}
