/*
 * Full-screen VideoView activity that plays the URI from its starting intent and reports the
 * outcome to the caller's onActivityResult.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video pre-roll at the intent's URI and finishes with a result when it ends or fails.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// RESULT_OK only for a video that played to its end.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Returning true marks the error as handled, so VideoView shows no error dialog and
		// onCompletion does not follow.
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}
}
