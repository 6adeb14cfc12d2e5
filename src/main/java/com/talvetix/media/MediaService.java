/*
 * Bound, in-process playback service. playStream tears down what plays, creates a MediaPlayer that
 * prepares asynchronously, and can start a MetadataReader thread on a second connection to the
 * same URL for stream titles. The reader posts titles through _handler so they apply on the thread
 * that built the service, and every state change is broadcast to the registered listeners. release
 * is the silent teardown shared by playStream and finish, and finish adds the onStopped broadcast,
 * so listeners never hear a stop when one stream replaces another. The notification follows
 * isPlaying and the flag from the last start intent.
 */
package com.talvetix.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.talvetix.datatype.WebData;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays live streams and hosted audio in the background with MediaPlayer, reads the Shoutcast
 * titles of live streams, and tells its listeners what happens. Bind it in process with
 * {@link LocalBinder}; start it with the extra "showNotification" to keep a notification while
 * something plays.
 */
public class MediaService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Set by playStream and cleared by finish after the listeners have heard onStopped.
	 */
	public enum StreamType { LIVE_STREAM, PODCAST }

	public class LocalBinder extends Binder {
		public MediaService getService() {
			return MediaService.this;
		}
	}

	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "playback";
	/**
	 * Non-greedy, so only the text up to the first quote-semicolon is taken: StreamTitle='A -
	 * B';StreamUrl=''; gives A - B.
	 */
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	private final IBinder _binder = new LocalBinder();
	/**
	 * Copy-on-write, so a listener may register or unregister itself inside a callback without
	 * disturbing the loop that is calling it.
	 */
	private final List<MediaServiceListener> _listeners = new CopyOnWriteArrayList<MediaServiceListener>();
	/**
	 * Created with the looper of the thread that builds the service, so posted titles run there.
	 */
	private final Handler _handler = new Handler();

	private MediaPlayer _player;
	private MetadataReader _metadataReader;
	private String _streamUrl;
	private String _confirmationLink;
	private String _metadata;
	private StreamType _streamType;
	/**
	 * _buffering holds from playStream until onPrepared and _paused from pause until resume;
	 * release clears both.
	 */
	private boolean _buffering;
	private boolean _paused;
	private boolean _completed;
	private boolean _showNotification;

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent overwrites the flag, so a later intent without the extra turns the
		// notification off at the next update; a null intent keeps the last value.
		if (intent != null)
			_showNotification = intent.getBooleanExtra("showNotification", false);
		// START_NOT_STICKY: if the process is killed, the system does not restart the service on
		// its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public void registerListener(MediaServiceListener listener) {
		// Duplicates are ignored, so each listener hears every event once.
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void unregisterListener(MediaServiceListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Stops what plays and plays the URL.
	 * @param readMetadata <code>true</code> for live streams and pre-roll audio, whose Shoutcast titles are read
	 */
	public void playStream(String url, StreamType type, boolean readMetadata) {
		playStream(url, null, type, readMetadata);
	}

	/**
	 * Stops what plays and plays the URL, requesting the confirmation link once it plays.
	 */
	public void playStream(String url, String confirmationLink, StreamType type, boolean readMetadata) {
		// release, not finish, so listeners see onBuffering for the new stream and no stop for the
		// old one.
		release();
		_streamUrl = url;
		_confirmationLink = confirmationLink;
		_streamType = type;
		// Clearing the title keeps the previous stream's title off the new one.
		_metadata = null;
		_completed = false;
		_buffering = true;

		// Sent before the new player exists, so isPlaying and isBuffering still answer false
		// inside this callback.
		for (MediaServiceListener listener : _listeners)
			listener.onBuffering();

		_player = new MediaPlayer();
		_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_player.setOnPreparedListener(this);
		_player.setOnCompletionListener(this);
		_player.setOnErrorListener(this);
		_player.setOnBufferingUpdateListener(this);
		try {
			_player.setDataSource(url);
			_player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			finish(false);
			return;
		}

		// The reader opens its own connection while the player is still preparing.
		if (readMetadata) {
			_metadataReader = new MetadataReader(url);
			_metadataReader.start();
		}
	}

	public void pause() {
		// Ignored while buffering, before onPrepared has started the player, and when already
		// paused.
		if (_player != null && !_buffering && !_paused) {
			_player.pause();
			_paused = true;
			updateNotification();
			for (MediaServiceListener listener : _listeners)
				listener.onPaused();
		}
	}

	public void resume() {
		// Listeners hear onPlaying again with the current title, the same event as after
		// preparation.
		if (_player != null && _paused) {
			_player.start();
			_paused = false;
			updateNotification();
			for (MediaServiceListener listener : _listeners)
				listener.onPlaying(_metadata);
		}
	}

	public void stop() {
		finish(false);
	}

	/**
	 * @return <code>true</code> while a stream is buffering or playing
	 */
	public boolean isPlaying() {
		// A buffering stream counts as playing; while a player exists, only pause makes this
		// false.
		return _player != null && !_paused;
	}

	public boolean isBuffering() {
		return _player != null && _buffering;
	}

	public StreamType getStreamType() {
		return _streamType;
	}

	public String getStreamUrl() {
		return _streamUrl;
	}

	/**
	 * @return The newest Shoutcast title of the stream, or null
	 */
	public String getMetadata() {
		return _metadata;
	}

	/**
	 * @return <code>true</code> when the last stop was the end of the audio
	 */
	public boolean wasCompleted() {
		// finish sets it and a new playStream clears it.
		return _completed;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The confirmation link is pinged here, once per playStream, as the prepared stream begins
		// to play.
		_player.start();
		_buffering = false;
		if (_confirmationLink != null)
			WebData.ping(_confirmationLink);
		// Nothing updated the notification during buffering, so it first appears now.
		updateNotification();
		for (MediaServiceListener listener : _listeners)
			listener.onPlaying(_metadata);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		for (MediaServiceListener listener : _listeners)
			listener.onBufferingUpdate(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finish(true);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		finish(false);
		// true tells MediaPlayer the error is handled, so onCompletion does not follow.
		return true;
	}

	/**
	 * Stops playback and tells the listeners, which may still ask what played.
	 */
	private void finish(boolean completed) {
		// release runs first so that isPlaying answers false inside onStopped, while _streamType
		// stays set until every listener has heard.
		release();
		// True only from onCompletion; stop and errors pass false.
		_completed = completed;
		for (MediaServiceListener listener : _listeners)
			listener.onStopped();
		_streamType = null;
	}

	/**
	 * Stops playback without telling the listeners.
	 */
	private void release() {
		// cancel also disconnects, so a reader blocked in a read gets an IOException and ends.
		if (_metadataReader != null) {
			_metadataReader.cancel();
			_metadataReader = null;
		}
		if (_player != null) {
			_player.release();
			_player = null;
		}
		_buffering = false;
		_paused = false;
		// With no player isPlaying is false, so this removes any notification.
		updateNotification();
	}

	private void updateNotification() {
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Also removed while paused, since isPlaying is false then.
		if (!_showNotification || !isPlaying()) {
			manager.cancel(NOTIFICATION_ID);
			return;
		}

		Notification.Builder builder;
		// From API 26 a notification needs a channel; creating an existing channel again keeps its
		// settings, so this runs on every update.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Playback",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		}
		else
			builder = new Notification.Builder(this);
		// The title is the stream title once one was read, otherwise the URL; setOngoing keeps the
		// user from swiping it away.
		manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(_metadata != null ? _metadata : _streamUrl)
				.setContentText(_streamUrl)
				.setOngoing(true)
				.build());
	}

	/**
	 * Reads the Shoutcast (ICY) metadata blocks of a stream for as long as it plays.
	 */
	private class MetadataReader extends Thread {

		private final String _url;
		/**
		 * Volatile because cancel runs on another thread than run. If cancel comes before run has
		 * opened the connection, only the flag stops the loop.
		 */
		private volatile HttpURLConnection _connection;
		private volatile boolean _cancelled;

		MetadataReader(String url) {
			_url = url;
		}

		void cancel() {
			_cancelled = true;
			if (_connection != null)
				_connection.disconnect();
		}

		@Override
		public void run() {
			try {
				_connection = (HttpURLConnection)new URL(_url).openConnection();
				// Asks the server to interleave metadata. icy-metaint in the answer is the count
				// of audio bytes between blocks; a missing header gives 0 and the loop never runs.
				_connection.setRequestProperty("Icy-MetaData", "1");
				int metaInterval = _connection.getHeaderFieldInt("icy-metaint", 0);
				DataInputStream in = new DataInputStream(_connection.getInputStream());
				byte[] audio = new byte[metaInterval];
				while (metaInterval > 0 && !_cancelled) {
					in.readFully(audio);
					// Each block starts with one length byte counted in 16-byte units: a byte of 2
					// means 32 bytes of text follow, and 0 means an empty block with no title.
					byte[] block = new byte[in.readUnsignedByte() * 16];
					in.readFully(block);
					// Blocks usually repeat the same title; onTitle drops the repeats.
					Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
					if (matcher.find())
						onTitle(matcher.group(1));
				}
			}
			catch (IOException | RuntimeException e) {
				// The stream ended, or was stopped while connecting
			}
			finally {
				// Ends the second connection whichever way the loop stopped.
				if (_connection != null)
					_connection.disconnect();
			}
		}

		private void onTitle(final String title) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					// Ignored when this reader was replaced or cancelled since, which release
					// marks by clearing _metadataReader, and when the title is unchanged.
					if (_metadataReader != MetadataReader.this || title.equals(_metadata))
						return;
					_metadata = title;
					// While buffering the title is only stored, and onPrepared then reports it
					// with onPlaying.
					if (!_buffering) {
						updateNotification();
						for (MediaServiceListener listener : _listeners)
							listener.onPlaying(title);
					}
				}
			});
		}
	}
}
