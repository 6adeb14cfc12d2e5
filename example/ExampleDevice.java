/*
 * Stands in for the device in Robolectric tests. The constructor makes every MediaPlayer data
 * source report an endless duration, builds a real MediaService and registers its binder, so the
 * app's bindService reaches it. run then advances time. Robolectric only queues startService
 * intents, so run hands each one to onStartCommand itself before it idles the main looper.
 */
package com.talvetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.talvetix.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * The device's part under Robolectric, which stands for the device: a real MediaService answers
 * the fragment's bindService and gets what is sent with startService, and the MediaPlayer shadow
 * takes every URL as an endless live stream (a test may give a URL a finite length with
 * ShadowMediaPlayer.addMediaInfo). Create it before the activity starts.
 */
public class ExampleDevice {

	public final MediaService mediaService;
	private final Application _application = RuntimeEnvironment.getApplication();

	public ExampleDevice() {
		// Integer.MAX_VALUE milliseconds of duration and no preparation delay, so onPrepared
		// follows without waiting and playback never reaches completion.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		mediaService = Robolectric.buildService(MediaService.class).create().get();
		shadowOf(_application).setComponentNameAndServiceForBindService(new ComponentName(_application, MediaService.class),
				mediaService.onBind(null));
	}

	/**
	 * Lets the given time pass on the device and for real, so that background requests answer.
	 */
	public void run(long millis) {
		// Steps of 20 ms: 6000 gives 300 rounds, each draining started intents, idling the looper
		// 20 ms and sleeping 20 ms so network threads get real time. A remainder rounds up: 50
		// gives rounds at 0, 20 and 40.
		for (long passed = 0; passed < millis; passed += 20) {
			Intent started;
			while ((started = shadowOf(_application).getNextStartedService()) != null)
				mediaService.onStartCommand(started, 0, 1);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				// An interrupt ends the run at once.
				return;
			}
		}
	}
}
