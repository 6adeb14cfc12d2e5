/*
 * Tests the pre-roll that plays before the stream: an audio ad with its ad fragment, closing that
 * ad, a video ad in its own activity, no ad at all, skipping off Wi-Fi, a pre-roll by URL limited
 * by a minutes setting, and a simple pre-roll. Each path must end with the stream playing, and the
 * server's request log shows which confirmation URLs were hit and how often.
 */
package com.talvetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.corelibrary.R;
import com.talvetix.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

public class PreRollTest extends HostedTest {

	private static final String ROCK = "http://streams.example/rock";

	/** Starts a player with the pre-roll, without autostart, and presses play */
	private ExampleActivity pressPlay(String preRollId, int setting) {
		// Both ad URLs get 1000 ms with no preparation delay, so an ad ends quickly and playback
		// moves on to the stream.
		for (String audio : Arrays.asList("http://ads.example/audio/5.mp3", "http://ads.example/audio/full.mp3"))
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Host.player = PlayerFragment.newInstance(ExampleActivity.APP_ID, false, preRollId, setting);
		ExampleActivity activity = start(Host.class);
		waitFor(() -> activity.calls.contains("onStreamSelected Rock FM"));
		activity.findViewById(R.id.playerPlayButton).performClick();
		return activity;
	}

	private static PlayerAdFragment ad(ExampleActivity activity) {
		return (PlayerAdFragment)activity.getPlayerFragment().getChildFragmentManager().findFragmentByTag("ad");
	}

	@Test
	public void audioPreRollWithAdPlaysThenConfirmsAndPlaysTheStream() {
		ExampleActivity activity = pressPlay("5", 0);
		waitForStream("http://ads.example/audio/5.mp3");
		assertNotNull(ad(activity));
		waitForStream(ROCK);
		// There must be exactly one confirmation request, and it must be the one for pre-roll 5.
		waitFor(() -> requested("/confirm/") == 1 && requested("/confirm/5") == 1);
		assertTrue(ad(activity) == null || !ad(activity).isAdded());
	}

	@Test
	public void closingTheAdEndsThePreRoll() {
		ExampleActivity activity = pressPlay("5", 0);
		waitFor(() -> ad(activity) != null && ad(activity).getView() != null);
		((ViewGroup)ad(activity).getView()).getChildAt(1).performClick();
		waitForStream(ROCK);
		waitFor(() -> requested("/confirm/5") == 1);
	}

	@Test
	public void videoPreRollResultConfirmsAndPlaysTheStream() {
		ExampleActivity activity = pressPlay("6", 0);
		// A one-slot array lets the lambda keep the started intent for use after the wait.
		ShadowActivity.IntentForResult[] video = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (video[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		assertEquals(VideoPlayerActivity.class.getName(), video[0].intent.getComponent().getClassName());
		assertEquals("http://ads.example/video/6.mp4", video[0].intent.getDataString());

		// Even a cancelled video result confirms the pre-roll and starts the stream.
		shadowOf(activity).receiveResult(video[0].intent, Activity.RESULT_CANCELED, null);
		waitForStream(ROCK);
		waitFor(() -> requested("/confirm/6") == 1);
	}

	@Test
	public void videoPlayerFinishesWithAResultWhenTheVideoEnds() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ads.example/video/6.mp4"));
		Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		VideoView video = (VideoView)((ViewGroup)player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://ads.example/video/6.mp4", shadowOf(video).getVideoURIString());
		// Calling the completion listener directly plays the end of the video, and the activity
		// then finishes with RESULT_OK.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
	}

	@Test
	public void noPreRollPlaysTheStream() {
		pressPlay("7", 0);
		waitForStream(ROCK);
		device.run(300);
		// Pre-roll 7 gives no ad, so no confirmation is requested, even after extra device time.
		assertEquals(0, requested("/confirm/"));
	}

	@Test
	public void fullPreRollIsSkippedOffWifi() {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		pressPlay("5", 0);
		waitForStream("http://streams.example/rock-mobile");
	}

	@Test
	public void preRollByUrlWaitsForTheSettingsMinutes() {
		// The setting of 10 limits how often the pre-roll plays: stopping and playing again right
		// away still leaves exactly one confirmation.
		ExampleActivity activity = pressPlay("http://ads.example/prerolls/full", 10);
		waitForStream("http://ads.example/audio/full.mp3");
		// This kind of pre-roll plays its audio without an ad fragment.
		assertNull(ad(activity));
		waitForStream(ROCK);
		waitFor(() -> requested("/confirm/full") == 1);

		activity.findViewById(R.id.playerPlayButton).performClick();
		activity.findViewById(R.id.playerPlayButton).performClick();
		waitForStream(ROCK);
		device.run(300);
		assertEquals(1, requested("/confirm/full"));
	}

	@Test
	public void simplePreRollPlaysTheStreamWithItsConfirmation() {
		ExampleActivity activity = start(ExampleActivity.class);
		waitForStream(ROCK);
		((android.widget.Spinner)activity.findViewById(R.id.playerStreamSpinner)).setSelection(2);
		waitForStream("http://streams.example/news");
		waitFor(() -> requested("/confirm/news") == 1);
		// The count is taken after the first play, so a second play that fetched the simple
		// pre-roll again would change it.
		long preRolls = requested("/simple/news");

		activity.findViewById(R.id.playerPlayButton).performClick();
		activity.findViewById(R.id.playerPlayButton).performClick();
		waitForStream("http://streams.example/news");
		device.run(300);
		assertEquals(preRolls, requested("/simple/news"));
		assertEquals(1, requested("/confirm/news"));
	}
}
