/*
 * Tests the player fragment end to end against the local server: loading the stream list, play and
 * stop with status text and notification, choosing a stream, volume, Shoutcast and Live365 titles,
 * hosted and temporary audio, URLs that depend on the network, and the no-UI instance. Each test
 * picks a player through Host.player or the activity's default, drives it with clicks or fragment
 * calls, and waits on the media service or on the activity's recorded calls.
 * ShadowMediaPlayer.addMediaInfo gives a URL its duration and preparation delay before the player
 * is created.
 */
package com.talvetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvetix.corelibrary.R;
import com.talvetix.example.ExampleActivity;
import com.talvetix.media.MediaService;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

public class PlayerFragmentTest extends HostedTest {

	/**
	 * This is the stream the example activity plays by default; on a mobile network it plays
	 * rock-mobile instead.
	 */
	private static final String ROCK = "http://streams.example/rock";

	/** An LDR player's parent */
	public static class LdrHost extends Host implements PlayerFragment.LdrPlayerListener2 {
		/**
		 * Each callback only records its name, so tests look for these strings in the activity's
		 * calls.
		 */
		@Override
		public void onHostedAudioComplete() {
			print("onHostedAudioComplete");
		}

		@Override
		public void onHostedAudioUserPause() {
			print("onHostedAudioUserPause");
		}

		@Override
		public void onHostedAudioUserResume() {
			print("onHostedAudioUserResume");
		}

		@Override
		public void onStreamBuffering() {
			print("onStreamBuffering");
		}

		@Override
		public void onStreamPlaying() {
			print("onStreamPlaying");
		}

		@Override
		public void onStreamStopped() {
			print("onStreamStopped");
		}
	}

	private static String status(ExampleActivity activity) {
		return ((TextView)activity.findViewById(R.id.playerStatus)).getText().toString();
	}

	private ExampleActivity startManual() {
		// With false the player stays idle until asked, as appControlsPlayback shows. Waiting for
		// the stream selection makes sure the list has loaded before anything is clicked.
		Host.player = PlayerFragment.newInstance(ExampleActivity.APP_ID, false);
		ExampleActivity activity = start(Host.class);
		waitFor(() -> activity.calls.contains("onStreamSelected Rock FM"));
		return activity;
	}

	@Test
	public void streamsLoadIntoTheChooser() {
		ExampleActivity activity = start(ExampleActivity.class);
		waitFor(() -> activity.calls.contains("onPlayerStreamsLoaded true"));
		Spinner spinner = activity.findViewById(R.id.playerStreamSpinner);
		assertEquals(3, spinner.getCount());
		assertEquals("News Talk", spinner.getItemAtPosition(2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playerChooseStreamButton).getVisibility());
	}

	@Test
	public void noStreamsHideTheChooser() {
		// App 9 has no streams, so the load reports false, the chooser button is gone and nothing
		// plays, even though the flag is true.
		Host.player = PlayerFragment.newInstance(9, true);
		ExampleActivity activity = start(Host.class);
		waitFor(() -> activity.calls.contains("onPlayerStreamsLoaded false"));
		assertEquals(View.GONE, activity.findViewById(R.id.playerChooseStreamButton).getVisibility());
		assertFalse(device.mediaService.isPlaying());
	}

	@Test
	public void playButtonPlaysAndStops() {
		// A duration of Integer.MAX_VALUE ms keeps the stream from completing, and the 500 ms
		// preparation delay leaves time to see the buffering status.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ROCK), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 500));
		ExampleActivity activity = startManual();
		View playButton = activity.findViewById(R.id.playerPlayButton);
		NotificationManager notifications = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

		playButton.performClick();
		device.run(100);
		// 100 ms is shorter than the 500 ms preparation delay, so the status still reads
		// Buffering….
		assertEquals("Buffering…", status(activity));
		waitForStream(ROCK);
		waitFor(() -> status(activity).startsWith("Band "));
		assertTrue(playButton.isSelected());
		assertEquals(1, shadowOf(notifications).size());

		playButton.performClick();
		device.run(100);
		assertEquals("Press play to listen", status(activity));
		assertFalse(device.mediaService.isPlaying());
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(activity.calls.containsAll(java.util.Arrays.asList("tagEvent Play", "tagEvent Stop")));
	}

	@Test
	public void choosingAStreamPlaysIt() {
		ExampleActivity activity = start(ExampleActivity.class);
		waitForStream(ROCK);
		activity.findViewById(R.id.playerChooseStreamButton).performClick();
		((Spinner)activity.findViewById(R.id.playerStreamSpinner)).setSelection(1);
		waitForStream("http://www.live365.com/play/jazzlive");
		assertTrue(activity.calls.contains("onStreamSelected Jazz Live"));
	}

	@Test
	public void volumeSliderFollowsAndSetsTheMusicVolume() {
		ExampleActivity activity = start(ExampleActivity.class);
		AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		SeekBar slider = activity.findViewById(R.id.playerVolumeBar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		activity.getPlayerFragment().updateVolumeDisplay();
		assertEquals(4, slider.getProgress());

		// Only changes marked as coming from the user reach the audio manager, so the change to 7
		// made with false leaves the volume at 2.
		activity.getPlayerFragment().onProgressChanged(slider, 2, true);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.getPlayerFragment().onProgressChanged(slider, 7, false);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void shoutcastTitlesShowInTheStatusLine() {
		Host.player = PlayerFragment.newInstance(ExampleActivity.APP_ID, 0, true, null, 0, true);
		ExampleActivity activity = start(Host.class);
		waitFor(() -> status(activity).equals("Band One - First Song"));
		Spanned text = (Spanned)((TextView)activity.findViewById(R.id.playerStatus)).getText();
		// The bold span starts at index 10 of "Band One - First Song", which is the space after
		// the dash, just before "First Song".
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals(10, text.getSpanStart(bold));
		// The next title appears once the server's title interval has passed, and getLastMetaData
		// returns it as plain text.
		waitFor(() -> status(activity).equals("Band Two - Second Song"));
		assertEquals("Band Two - Second Song", activity.getPlayerFragment().getLastMetaData());
	}

	@Test
	public void albumArtStreamsReportTheirTitles() {
		// On app 2 titles go to onShowNowPlaying. In these tests the number after # follows the
		// chosen stream position: 0 here, and 1 after selecting position 1.
		Host.player = PlayerFragment.newInstance(2, true);
		ExampleActivity activity = start(Host.class);
		waitFor(() -> activity.calls.contains("onShowNowPlaying Solo Artist - Solo Song #0"));
		activity.getPlayerFragment().stopPlayback();
		device.run(100);
		assertEquals("onHideNowPlaying", activity.calls.get(activity.calls.size() - 1));
	}

	@Test
	public void live365FeedIsPolledWhilePlaying() {
		ExampleActivity activity = start(ExampleActivity.class);
		waitForStream(ROCK);
		((Spinner)activity.findViewById(R.id.playerStreamSpinner)).setSelection(1);
		waitFor(() -> status(activity).equals("Blue Train - John Doe Quartet"));
		// Idling the main looper for 30 s lets the feed refresh fire. The server hands out the
		// feed records in turn, so the second poll gets the next title.
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		waitFor(() -> status(activity).equals("So What - Jane Roe Trio"));

		activity.findViewById(R.id.playerPlayButton).performClick();
		// The poll count is taken right after stopping. Any poll during the next 31 s of looper
		// time and 500 ms of device time would break the equality.
		long polls = requested("/nowplaying/jazzlive");
		shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
		device.run(500);
		assertEquals(polls, requested("/nowplaying/jazzlive"));
		assertEquals("Press play to listen", status(activity));
	}

	@Test
	public void live365AlbumArtStreamsReportThroughTheListener() {
		Host.player = PlayerFragment.newInstance(2, true);
		ExampleActivity activity = start(Host.class);
		waitForStream("http://streams.example/solo");
		((Spinner)activity.findViewById(R.id.playerStreamSpinner)).setSelection(1);
		waitFor(() -> activity.calls.contains("onShowNowPlaying Blue Train / John Doe Quartet / http://art.example/blue.jpg #1"));
	}

	@Test
	public void hostedAudioPausesResumesAndReturnsToTheLiveStream() {
		String show = "http://audio.example/show.mp3";
		// A 3000 ms duration with no preparation delay lets the hosted audio finish on its own,
		// after which the player goes back to the live stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(show), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ExampleActivity activity = start(LdrHost.class);
		waitForStream(ROCK);
		View playButton = activity.findViewById(R.id.playerPlayButton);

		// With true the audio plays as a podcast and isStreaming is false; with false, as in the
		// next test, it plays as a live stream until playNormalStream.
		activity.getPlayerFragment().playTemporaryStream(show, "The Show", true);
		waitForStream(show);
		assertEquals(MediaService.StreamType.PODCAST, device.mediaService.getStreamType());
		assertEquals("Playing The Show", status(activity));
		assertFalse(activity.getPlayerFragment().isStreaming());

		playButton.performClick();
		assertFalse(device.mediaService.isPlaying());
		playButton.performClick();
		assertTrue(device.mediaService.isPlaying());
		waitFor(() -> activity.calls.contains("onHostedAudioComplete"));
		waitForStream(ROCK);
		// containsAll ignores order, so this only proves that each callback happened at least
		// once.
		assertTrue(activity.calls.containsAll(java.util.Arrays.asList("onStreamBuffering", "onStreamPlaying",
				"onHostedAudioUserPause", "onStreamStopped", "onHostedAudioUserResume")));
	}

	@Test
	public void temporaryLiveStreamGivesWayToTheNormalStream() {
		ExampleActivity activity = start(LdrHost.class);
		waitForStream(ROCK);
		activity.getPlayerFragment().playTemporaryStream("http://streams.example/news", "Special", false);
		waitForStream("http://streams.example/news");
		assertEquals(MediaService.StreamType.LIVE_STREAM, device.mediaService.getStreamType());
		activity.getPlayerFragment().playNormalStream();
		waitForStream(ROCK);
	}

	@Test
	public void appControlsPlayback() {
		ExampleActivity activity = startManual();
		PlayerFragment player = activity.getPlayerFragment();
		assertFalse(player.isStreaming());
		player.startPlayback();
		waitForStream(ROCK);
		waitFor(() -> player.getLastMetaData() != null);
		assertTrue(player.isStreaming());
		assertEquals("Rock FM", player.getCurrentStream().getName());
		player.stopPlayback();
		// stopPlayback clears isStreaming at once, without running the device.
		assertFalse(player.isStreaming());
	}

	@Test
	public void mobileNetworksPlayTheMobileUrl() {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		start(ExampleActivity.class);
		waitForStream("http://streams.example/rock-mobile");
	}

	@Test
	public void noUiPlayerPlaysAndReports() {
		// With this overload and a final true, the fragment has no view, yet it still plays and
		// reports the selected stream.
		Host.player = PlayerFragment.newInstance(ExampleActivity.APP_ID, 0, true, null, 0, false, true);
		ExampleActivity activity = start(Host.class);
		waitForStream(ROCK);
		assertNull(activity.getPlayerFragment().getView());
		assertTrue(activity.getPlayerFragment().isStreaming());
		assertTrue(activity.calls.contains("onStreamSelected Rock FM"));
	}

	@Test
	public void longPressOnTheLogoShowsTheVersion() {
		ExampleActivity activity = start(ExampleActivity.class);
		assertTrue(activity.findViewById(R.id.playerLogo).performLongClick());
		assertEquals("Version 1.0 (1/T03_M07)", ShadowToast.getTextOfLatestToast());
	}
}
