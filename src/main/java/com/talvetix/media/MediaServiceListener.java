/*
 * Callbacks through which playback state reaches a listener: buffering and its progress, playing
 * with the current title, paused and stopped.
 */
package com.talvetix.media;

/**
 * Hears what the {@link MediaService} plays. Calls come on the main thread.
 */
public interface MediaServiceListener {
	void onBuffering();

	void onBufferingUpdate(int percent);

	/**
	 * @param meta The newest Shoutcast title of the stream, or null
	 */
	void onPlaying(String meta);

	void onPaused();

	void onStopped();
}
