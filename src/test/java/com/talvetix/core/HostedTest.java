/*
 * Base for Robolectric tests that host the fragments in an activity and talk to a local HTTP
 * server. Before each test it starts the server on a free port and points the JVM's HTTP proxy at
 * it. It also clears the recorded requests, resets Host's overrides, reports Wi-Fi and makes a
 * fresh device. After each test it destroys the media service and stops the server. Tests start an
 * activity, move the device on with waitFor and count server hits with requested.
 */
package com.talvetix.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.example.ExampleActivity;
import com.talvetix.example.ExampleDevice;
import com.talvetix.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The fragments hosted in the example activity on a Robolectric device, against a stub server
 * started for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

	/** The example activity with the fragments and navigation answer that a test sets */
	public static class Host extends ExampleActivity {
		/**
		 * These are static so a test can set them before Robolectric creates the activity, and
		 * null keeps the default fragment. startServer resets all three, so a value never carries
		 * over into the next test.
		 */
		static PlayerFragment player;
		static NavigationFragment navigation;
		static boolean acceptSelection;

		@Override
		protected PlayerFragment newPlayerFragment() {
			return player != null ? player : super.newPlayerFragment();
		}

		@Override
		protected NavigationFragment newNavigationFragment() {
			return navigation != null ? navigation : super.newNavigationFragment();
		}

		@Override
		public boolean onNavigationItemSelected(NavigationItem item, boolean reselection) {
			super.onNavigationItemSelected(item, reselection);
			// The base handler still runs, so the selection is recorded in the activity's calls,
			// but the answer returned is the one the test chose.
			return acceptSelection;
		}
	}

	protected HttpServer server;
	protected ExampleDevice device;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0, new File("stubs"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		StubServer.requests.clear();
		Host.player = null;
		Host.navigation = null;
		Host.acceptSelection = true;
		// Wi-Fi is the default. A test that needs a mobile network calls setNetwork again before
		// it starts the activity.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		device = new ExampleDevice();
	}

	@After
	public void stopServer() {
		device.mediaService.onDestroy();
		server.stop(0);
	}

	protected static void setNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	protected <T extends ExampleActivity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Lets the device run until the condition holds; fails after 10 s */
	protected void waitFor(BooleanSupplier condition) {
		boolean met;
		// 500 rounds of device.run(20) make the 10 s limit. The condition is checked before each
		// round, so a condition that already holds runs the device not at all.
		for (int i = 0; !(met = condition.getAsBoolean()) && i < 500; i++)
			device.run(20);
		assertTrue(met);
	}

	/** How many requests the stub server got with the text in their URI */
	protected static long requested(String text) {
		return StubServer.requests.stream().filter(uri -> uri.contains(text)).count();
	}

	protected void waitForStream(String url) {
		waitFor(() -> device.mediaService.isPlaying() && !device.mediaService.isBuffering() && url.equals(device.mediaService.getStreamUrl()));
	}
}
