package com.talvetix.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.Live365MetaData;
import com.talvetix.datatype.StreamInfo;
import com.talvetix.media.MediaService;
import com.talvetix.media.MediaServiceListener;

import java.util.List;
import java.util.Locale;

/**
 * The PlayerFragment controls what streams are played. To use:
 *
 * <ul>
 *     <li>Include a Fragment of this class in your Activity using the appropriate factory method</li>
 *     <li>Have the Activity implement {@link com.talvetix.core.PlayerFragment.PlayerListener}</li>
 *     <li>Call {@link com.talvetix.core.PlayerFragment#setAutoStart(boolean)} to start playing a stream on start</li>
 *     <li>Call {@link com.talvetix.core.PlayerFragment#stopPlayback()} to stop playback</li>
 *     <li>Call {@link com.talvetix.core.PlayerFragment#startPlayback()} to resume playback (if it was stopped)</li>
 * </ul>
 *
 */
public class PlayerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		SeekBar.OnSeekBarChangeListener, LoaderManager.LoaderCallbacks<List<StreamInfo>>, MediaServiceListener,
		PreRollManager.PreRollListener, SimplePreRollManager.SimplePreRollListener,
		PlayerAdFragment.PlayerAdFragmentListener {

	public static final String TEMPLATE_VERSION = "com.jacapps.v3template.version";
	public static final String MEDIA_LIBRARY_VERSION = "com.jacapps.medialibrary.version";

	/**
	 * Interface describing what methods the containing Activity should implement to get callbacks from this Fragment.
	 */
	public interface PlayerListener {
		/**
		 * Called when the stream list data is loaded on first being displayed.
		 */
		void onPlayerStreamsLoaded(boolean hasStreams);

		/**
		 * Called when the contents of the Now Playing area may need to be updated. Usually when a
		 * new song starts playing or when a stream is selected or deselected.
		 * @param metaData      The now playing information to display.
		 * @param streamIndex   The index of the current stream
		 */
		void onShowNowPlaying(String metaData, int streamIndex);

		/**
		 * Called when the contents of the Now Playing area may need to be updated. Usually when a
		 * new song starts playing or when a stream is selected or deselected.
		 * @param title         The title of the now playing song.
		 * @param artist        The artist of the now playing song.
		 * @param albumArtLink  A URL to this songs Album Art, if available.
		 * @param streamIndex   The index of the current stream
		 */
		void onShowNowPlaying(String title, String artist, String albumArtLink, int streamIndex);

		/**
		 * Called when the Now Playing area should be cleared or hidden.
		 */
		void onHideNowPlaying();

		/**
		 * Called when a stream is selected
		 * @param stream    The currently selected stream
		 */
		void onStreamSelected(StreamInfo stream);

		/**
		 * If Localytics is available, forward the call to tagEvent with the a String resource
		 * representing the event name.
		 * @param event_stringRes   The String resource representing the event name.
		 */
		void tagEvent(int event_stringRes);
	}

	/**
	 * Listener for parents that also play hosted audio.
	 */
	public interface LdrPlayerListener extends PlayerListener {
		/**
		 * The hosted audio has been played to completion.
		 */
		void onHostedAudioComplete();

		/**
		 * The user has chosen to pause hosted audio.
		 */
		void onHostedAudioUserPause();

		/**
		 * The user has chosen to resume hosted audio.
		 */
		void onHostedAudioUserResume();
	}

	public interface LdrPlayerListener2 extends LdrPlayerListener {
		/**
		 * The stream has started loading.
		 */
		void onStreamBuffering();

		/**
		 * The stream is playing.
		 */
		void onStreamPlaying();

		/**
		 * The stream has stopped.
		 */
		void onStreamStopped();
	}



	////////////////////////
	//Class Strings
	////////////////////////
	private static final String ARG_APP_ID = "appId";
	private static final String ARG_COLOR = "color";
	private static final String ARG_AUTO_START = "autoStart";
	private static final String ARG_PREROLL_ID = "preRollId";
	private static final String ARG_PREROLL_SETTING = "preRollSetting";
	private static final String ARG_BOLD_SONG_NAME = "boldSongName";
	private static final String ARG_NO_UI = "noUi";
	private static final int REQUEST_VIDEO = 15;

	////////////////////////
	//Members
	////////////////////////
	private PlayerListener _listener;
	private AudioManager _audioManager;
	private ConnectivityManager _connectivityManager;
	private MediaService _mediaService;

	private ImageButton _playButton;
	private ImageButton _chooseStreamButton;
	private Spinner _streamSpinner;
	private TextView _statusText;
	private SeekBar _volumeSlider;

	private String _lastMetaData;
	private String _customMetaFeedLink;
	private PlayerAdFragment _adFragment;

	private List<StreamInfo> _streams;
	private int _appId = 0;
	private int _color = 0;

	private String _temporaryStreamUrl;
	private String _temporaryStreamName;
	private boolean _temporaryWasPlaying;
	private boolean _temporaryStreamIsFile;
	private boolean _firstLoad = true;
	private boolean _isInPreRoll = false;
	private int _currentStreamIndex = 0;

	private PreRollManager _preRollManager;
	private SimplePreRollManager _simplePreRollManager;
	private String _confirmationLink;

	//Options Members
	private boolean _shouldAutoStart = false;
	private boolean _boldSongName = false;
	private boolean _noUi = false;

	//Are we inside an LDR Player? Cached value for the listener
	private boolean _isLdrPlayer = false;

	private Handler _handler = new Handler();

	/**
	 * Instantiate this Fragment and pass it the supplied arguments.
	 * @param appId         Application Id used to load streams
	 * @param shouldAutoStart   Auto start playback on connect
	 */
	public static PlayerFragment newInstance(int appId, boolean shouldAutoStart) {
		return newInstance(appId, 0, shouldAutoStart, null, 0, false, false);
	}

	/**
	 * Instantiate this Fragment and pass it the supplied arguments.
	 * @param appId         Application Id used to load streams
	 * @param color         Background Color of the fragment
	 * @param shouldAutoStart   Auto start playback on connect
	 */
	public static PlayerFragment newInstance(int appId, int color, boolean shouldAutoStart) {
		return newInstance(appId, color, shouldAutoStart, null, 0, false, false);
	}

	/**
	 * Instantiate this Fragment and pass it the supplied arguments.
	 * @param appId         Application Id used to load streams and pre-rolls
	 * @param shouldAutoStart   Auto start playback on connect
	 * @param preRollId     Pre-Roll id, or a URL if not numeric
	 * @param preRollSetting Pre-Roll setting passed to the pre-roll manager
	 */
	public static PlayerFragment newInstance(int appId, boolean shouldAutoStart, String preRollId, int preRollSetting) {
		return newInstance(appId, 0, shouldAutoStart, preRollId, preRollSetting, false, false);
	}

	/**
	 * Instantiate this Fragment and pass it the supplied arguments.
	 * @param appId         Application Id used to load streams and pre-rolls
	 * @param color         Background Color of the fragment
	 * @param shouldAutoStart   Auto start playback on connect
	 * @param preRollId     Pre-Roll id, or a URL if not numeric
	 * @param preRollSetting Pre-Roll setting passed to the pre-roll manager
	 */
	public static PlayerFragment newInstance(int appId, int color, boolean shouldAutoStart, String preRollId, int preRollSetting) {
		return newInstance(appId, color, shouldAutoStart, preRollId, preRollSetting, false, false);
	}

	/**
	 * Instantiate this Fragment and pass it the supplied arguments.
	 * @param appId         Application Id used to load streams and pre-rolls
	 * @param color         Background Color of the fragment
	 * @param shouldAutoStart   Auto start playback on connect
	 * @param preRollId     Pre-Roll id, or a URL if not numeric
	 * @param preRollSetting Pre-Roll setting passed to the pre-roll manager
	 * @param boldSongName      If true, bold the part of the Now Playing text after the dash
	 */
	public static PlayerFragment newInstance(int appId, int color, boolean shouldAutoStart, String preRollId,
			int preRollSetting, boolean boldSongName) {
		return newInstance(appId, color, shouldAutoStart, preRollId, preRollSetting, boldSongName, false);
	}


	/**
	 * Instantiate this Fragment and pass it the supplied arguments.
	 * @param appId         Application Id used to load streams and pre-rolls
	 * @param color         Background Color of the fragment
	 * @param shouldAutoStart   Auto start playback on connect
	 * @param preRollId     Pre-Roll id, or a URL if not numeric
	 * @param preRollSetting Pre-Roll setting passed to the pre-roll manager
	 * @param boldSongName      If true, bold the part of the Now Playing text after the dash
	 * @param noUi              If true, don't display any UI.
	 */
	public static PlayerFragment newInstance(int appId, int color, boolean shouldAutoStart, String preRollId,
			int preRollSetting, boolean boldSongName, boolean noUi) {
		PlayerFragment fragment = new PlayerFragment();

		// The capacity matches the seven arguments stored below.
		Bundle args = new Bundle(7);
		args.putInt(ARG_APP_ID, appId);
		args.putInt(ARG_COLOR, color);
		args.putBoolean(ARG_AUTO_START, shouldAutoStart);
		args.putString(ARG_PREROLL_ID, preRollId);
		args.putInt(ARG_PREROLL_SETTING, preRollSetting);
		args.putBoolean(ARG_BOLD_SONG_NAME, boldSongName);
		args.putBoolean(ARG_NO_UI, noUi);
		fragment.setArguments(args);

		return fragment;
	}

	public PlayerFragment() {}



	////////////////////////
	// LIFECYCLE METHODS
	////////////////////////

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		//Try to get a reference to the listener
		try {
			_listener = (PlayerListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implemenet PlayerFragment.PlayerListener.");
		}

		_audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		_connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		//Load arguments
		Bundle args = getArguments();
		_appId = args.getInt(ARG_APP_ID);
		_color = args.getInt(ARG_COLOR);
		_boldSongName = args.getBoolean(ARG_BOLD_SONG_NAME);
		_noUi = args.getBoolean(ARG_NO_UI);

		//Get an instance of the pre-roll manager
		_shouldAutoStart = args.getBoolean(ARG_AUTO_START);
		String preRollId = args.getString(ARG_PREROLL_ID);
		if (!TextUtils.isEmpty(preRollId)) {
			// Any non-digit character makes the value a URL. A digits-only value is treated as a
			// pre-roll id.
			boolean isUrl = !TextUtils.isDigitsOnly(preRollId);
			_preRollManager = new PreRollManager(isUrl, preRollId, args.getInt(ARG_PREROLL_SETTING), this);
		}

		// Cached once at attach; the casts to LdrPlayerListener elsewhere depend on this flag.
		_isLdrPlayer = _listener instanceof LdrPlayerListener;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = null;

		if (!_noUi) {
			//Inflate the view
			root = inflater.inflate(R.layout.fragment_player, container, false);

			_playButton = (ImageButton)root.findViewById(R.id.playerPlayButton);
			_playButton.setOnClickListener(this);

			_chooseStreamButton = (ImageButton)root.findViewById(R.id.playerChooseStreamButton);
			_chooseStreamButton.setOnClickListener(this);
			_chooseStreamButton.setVisibility(View.GONE);

			_statusText = (TextView)root.findViewById(R.id.playerStatus);
			_statusText.setSelected(true);  //Starts the marquee mechanisim

			_streamSpinner = (Spinner)root.findViewById(R.id.playerStreamSpinner);
			_streamSpinner.setOnItemSelectedListener(this);

			_volumeSlider = (SeekBar)root.findViewById(R.id.playerVolumeBar);
			// Slider steps map one to one onto music stream volume indexes.
			_volumeSlider.setMax(_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			_volumeSlider.setOnSeekBarChangeListener(this);

			// A color of 0 keeps the layout's own background. The shorter factories pass 0.
			if (_color != 0)
				root.setBackgroundColor(_color);

			// The logo is looked up by name, so an app that does not define a view with id
			// playerLogo simply gets no long-press handler.
			int playerLogo = getResources().getIdentifier("playerLogo", "id", getActivity().getPackageName());
			if (playerLogo != 0) {
				View view = root.findViewById(playerLogo);
				if (view != null) {
					view.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							try {
								PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
								Bundle metaData = (pInfo.applicationInfo.metaData != null ? pInfo.applicationInfo.metaData : Bundle.EMPTY);
								int templateVersion = metaData.getInt(TEMPLATE_VERSION);
								int libraryVersion = metaData.getInt(MEDIA_LIBRARY_VERSION);
								// Version meta-data keys, or all meta-data, missing from the manifest read as 0.
								// Template 3 and library 7 give "T03_M07", padded to two digits.
								String message = String.format(Locale.US, "Version %s (%d/T%02d_M%02d)", pInfo.versionName,
										pInfo.versionCode, templateVersion, libraryVersion);
								Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
								return true;
							}
							catch (PackageManager.NameNotFoundException e) {
								return false;
							}
						}
					});
				}
			}
		}

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hardware volume keys adjust the music stream while this activity is shown.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();

		Context context = getActivity();
		Intent bindIntent = new Intent(context, MediaService.class);
		bindIntent.putExtra("showNotification", true);
		// Starting the service before binding keeps it running after onStop unbinds, so playback
		// continues while the fragment is stopped.
		context.startService(bindIntent);
		context.bindService(bindIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

		//Update the volume
		updateVolumeDisplay();

		//If we're using Custom Meta Feed, kick off the task (if noUi is not set)
		if (_customMetaFeedLink != null && !_noUi) {
			_handler.removeCallbacks(_customMetaHandler);
			_handler.post(_customMetaHandler);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Clearing the link stops any pending meta poll, and a request already running discards
		// its result.
		_customMetaFeedLink = null;
		_handler.removeCallbacks(_customMetaHandler);

		if (_mediaService != null) {
			_mediaService.unregisterListener(this);
			if (!_noUi)
				_playButton.setSelected(false);
			_mediaService = null;
		}
		// The binding made in onStart is released even when no connection arrived or it was lost.
		getActivity().unbindService(_mediaServiceConnection);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code, including a cancelled video, confirms the pre-roll and plays the stream
		// without another pre-roll check.
		if (requestCode == REQUEST_VIDEO) {
			if (_preRollManager != null)
				_preRollManager.confirm(_confirmationLink);
			_confirmationLink = null;
			playStream(false);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	////////////////////////
	//onClickListener
	////////////////////////

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.playerChooseStreamButton) {
			_statusText.setSelected(false);  //Turn off the marquee for the choose stream action
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_streamSpinner.performClick();
				}
			});
		}
		else
			doTogglePlayButton();
	}



	////////////////////////
	//OnItemSelectedListener
	////////////////////////

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// The first selection comes from the adapter being installed, not from the user, so it
		// must not start playback. Every later selection is a user choice and starts the chosen
		// stream.
		if (_firstLoad)
			_firstLoad = false;
		else
			_shouldAutoStart = true;

		selectStream(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		//Do nothing
	}



	////////////////////////
	//OnSeekBarChangeListener
	////////////////////////

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags change the volume. setProgress from updateVolumeDisplay does not write
		// back to the AudioManager.
		if (fromUser)
			_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//Do nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//Do nothing
	}



	////////////////////////
	//Loader Callbacks
	////////////////////////
	@Override
	public Loader<List<StreamInfo>> onCreateLoader(int id, Bundle args) {
		return new StreamInfo.StreamInfoLoader(getActivity(), _appId);
	}

	@Override
	public void onLoadFinished(Loader<List<StreamInfo>> listLoader, List<StreamInfo> streamInfos) {
		_streams = streamInfos;
		updateStreams();
		_listener.onPlayerStreamsLoaded(streamInfos != null && streamInfos.size() > 0);
	}

	@Override
	public void onLoaderReset(Loader<List<StreamInfo>> listLoader) {
		_streams = null;
		updateStreams();
	}



	////////////////////////
	//MediaServiceListener Callbacks
	////////////////////////

	@Override
	public void onBuffering() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// Buffering shows as playing only for live streams, or for podcasts in an LDR
				// player. Any other stream type is shown as stopped.
				if (_mediaService != null && (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM ||
						(_isLdrPlayer && _mediaService.getStreamType() == MediaService.StreamType.PODCAST))) {
					showPlaying(true);
				}
				else {
					showStopped();
				}
			}
		});
	}

	@Override
	public void onBufferingUpdate(int percent) {
		//Do nothing
	}

	@Override
	public void onPlaying(final String meta) {
		AlarmReceiver.AlarmWakeLock.releaseCpuLock();

		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_mediaService != null && (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM ||
						(_isLdrPlayer && _mediaService.getStreamType() == MediaService.StreamType.PODCAST))) {
					showPlaying(false);

					//If _customMetaFeedLink is populated, Custom Meta overrides Shoutcast meta
					if (_customMetaFeedLink == null) {
						//Get the metadata and update the now playing field if necessary
						if (meta != null && meta.length() > 0 && !meta.equals(_lastMetaData) && !_noUi)
							updateMetaData(meta);
					}
				}
				else {
					showStopped();
				}
			}
		});
	}

	@Override
	public void onPaused() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				showStopped();
			}
		});
	}

	@Override
	public void onStopped() {
		// Captured now, not inside the posted runnable: onStop can null _mediaService before the
		// runnable runs. podcastCompleted is true only when a podcast played through to the end.
		final boolean podcastCompleted = _mediaService.wasCompleted() && _mediaService.getStreamType() == MediaService.StreamType.PODCAST;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				//If we hit the end of a pre-roll, dismiss that sound and start playing the stream for real
				if (_isInPreRoll) {
					_preRollManager.confirm(_confirmationLink);
					_confirmationLink = null;

					//Dismiss the ad fragment if it hasn't yet been dismissed by the user
					if (_adFragment != null) {
						_adFragment.dismiss();
						_adFragment = null;
					}

					playStream(false);
					showPlaying(true);
				}

				//If we're not in a pre-roll, process a completed stream
				else {
					showStopped();

					//If we have been playing a completed stream in the LDR, we might need to fire up the next one.
					if (_isLdrPlayer && podcastCompleted) {
						//Stop playback of the temporary stream and go back to whatever was playing before
						_temporaryStreamUrl = null;
						_temporaryStreamName = null;
						if (_temporaryWasPlaying)
							playStream(false);

						//Finally, inform our parent they should know what just happened
						((LdrPlayerListener)_listener).onHostedAudioComplete();
					}
				}
			}
		});
	}



	////////////////////////
	//Pre-Roll Callbacks
	////////////////////////

	@Override
	public void playNoPreRoll() {
		if (_mediaService != null) {
			if (_streams != null && _streams.size() > _currentStreamIndex) {
				// This always plays the Wi-Fi URL, whatever the current network.
				_mediaService.playStream(_streams.get(_currentStreamIndex).getUrl(true), MediaService.StreamType.LIVE_STREAM, true);
			}
		}
	}

	@Override
	public void playAudioPreRoll(String audioUrl, String displayUrl, String confirmationLink) {
		_isInPreRoll = true;
		_confirmationLink = confirmationLink;

		_mediaService.playStream(audioUrl, MediaService.StreamType.LIVE_STREAM, true);
		if (displayUrl != null) {
			if (_adFragment != null)
				_adFragment.dismiss();
			_adFragment = PlayerAdFragment.newInstance(displayUrl);
			_adFragment.setListener(this);
			_adFragment.show(getChildFragmentManager(), "ad");
		}
	}

	@Override
	public void playVideoPreRoll(String videoUrl, String confirmationLink) {
		_confirmationLink = confirmationLink;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl), getActivity(), VideoPlayerActivity.class);
		startActivityForResult(intent, REQUEST_VIDEO);
	}

	@Override
	public void onPreRollResult(String confirmationLink) {
		//Start the stream (doing what playStream() would do)
		if (_mediaService != null) {
			// The pre-roll result path mirrors the no-pre-roll branch of playStream, passing the
			// confirmation link along when there is one.
			String streamUrl = _streams.get(_currentStreamIndex).getUrl(isWiFiNetwork());
			if (confirmationLink != null) {
				_mediaService.playStream(streamUrl, confirmationLink, MediaService.StreamType.LIVE_STREAM, true);
			}
			else {
				_mediaService.playStream(streamUrl, MediaService.StreamType.LIVE_STREAM, true);
			}
			if (useCustomMetaHandler(streamUrl) && !_noUi)
				startCustomMetaHandler(streamUrl);
			else
				_customMetaFeedLink = null;
			_shouldAutoStart = false;
		}
	}



	////////////////////////
	//PlayerAdFragment Callbacks
	////////////////////////

	@Override
	public void onPlayerAdClosed() {
		// Closing the ad ends an audio pre-roll the same way its audio finishing does.
		onStopped();
	}



	////////////////////////
	//Public Methods
	////////////////////////

	/**
	 * Tells the PlayerFragment to start the stream when it's next convenient.
	 */
	public void setAutoStart(boolean shouldAutoStart) {
		_shouldAutoStart = shouldAutoStart;

		// If the service is bound, playback starts now. Otherwise the flag makes checkMedia start
		// it after connecting.
		if (shouldAutoStart && _mediaService != null)
			playStream();
	}

	/**
	 * Returns the most recently received Meta Data.
	 */
	public String getLastMetaData() {
		return _lastMetaData;
	}

	/**
	 * Gets the current stream.
	 */
	public StreamInfo getCurrentStream() {
		StreamInfo stream = null;

		if (_streams != null && _streams.size() > _currentStreamIndex)
			stream = _streams.get(_currentStreamIndex);

		return stream;
	}

	/**
	 * Reflect any internal volume changes to the volume slider.
	 */
	public void updateVolumeDisplay() {
		if (_volumeSlider != null && _audioManager != null)
			_volumeSlider.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * Forces the MediaService to stop playing.
	 */
	public void stopPlayback() {
		// Without a bound service there is nothing to stop, so only a pending autostart is
		// cancelled.
		if (_mediaService != null)
			_mediaService.stop();
		else
			_shouldAutoStart = false;
	}

	/**
	 * Tells the MediaService to start playing the current stream.
	 */
	public void startPlayback() {
		setAutoStart(true);
	}

	/**
	 * Starts playing the specified stream. Should always stop current playback.
	 * @param url       The stream / audio url.
	 * @param name      The name of the stream (used for status text).
	 */
	public void playTemporaryStream(String url, String name, boolean isHostedAudio) {
		_temporaryStreamUrl = url;
		_temporaryStreamName = name;
		_temporaryStreamIsFile = isHostedAudio;

		// The previous live state is recorded only for hosted audio in an LDR player. onStopped
		// reads it to resume the live stream afterwards.
		if (isHostedAudio && _isLdrPlayer)
			_temporaryWasPlaying = isStreaming();

		playStream(false);
	}

	public void playNormalStream() {
		_temporaryStreamUrl = null;
		_temporaryStreamName = null;
		playStream(true);
	}

	public boolean isStreaming() {
		// Only live streams count. A playing podcast returns false.
		return _mediaService != null && _mediaService.isPlaying() &&
				_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
	}



	////////////////////////
	//Private Methods
	////////////////////////
	private void doTogglePlayButton() {
		if (_mediaService != null && !_noUi) {
			if (_playButton.isSelected()) {
				if (_isInPreRoll) {
					onStopped();
				}
				else {
					_listener.tagEvent(R.string.localytics_stop);
					// Hosted audio in an LDR player is paused, not stopped, so a later resume
					// continues from the same position.
					if (_isLdrPlayer && _mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
						((LdrPlayerListener)_listener).onHostedAudioUserPause();
						_mediaService.pause();
					}
					else
						_mediaService.stop();
					showStopped();
				}
			}
			else {
				_listener.tagEvent(R.string.localytics_play);
				if (_isLdrPlayer && _mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
					((LdrPlayerListener)_listener).onHostedAudioUserResume();
					_mediaService.resume();
				}
				else
					playStream();

			}
		}
	}

	private void showPlaying(boolean isBuffering) {
		Log.d(PlayerFragment.class.getSimpleName(), "showPlaying " + (isBuffering ? "isBuffering" : "notIsBuffering"));

		// Only listeners that implement LdrPlayerListener2 receive buffering and playing events.
		if (_isLdrPlayer && _listener instanceof LdrPlayerListener2) {
			if (isBuffering)
				((LdrPlayerListener2)_listener).onStreamBuffering();
			else
				((LdrPlayerListener2)_listener).onStreamPlaying();
		}

		if (!_noUi) {
			_playButton.setSelected(true);
			if (isBuffering) {
				_statusText.setText(R.string.player_buffering);
				hideNowPlaying();
			}
			else if (_customMetaFeedLink != null) {
				_handler.removeCallbacks(_customMetaHandler);
				_handler.post(_customMetaHandler);
			}
			else if (_temporaryStreamName != null && isAdded()) {
				_statusText.setText(getString(R.string.player_playing_format, _temporaryStreamName));
			}
			else if (_streams != null && _streams.size() > _currentStreamIndex && isAdded()) {
				_statusText.setText(getString(R.string.player_playing_format, _streams.get(_currentStreamIndex).getName()));
			}
		}
	}

	private void showStopped() {
		//onStopped() get called as part of the pre-roll finishing. Don't call it proper.
		if (!_isInPreRoll) {
			if (_isLdrPlayer && _listener instanceof LdrPlayerListener2) {
				((LdrPlayerListener2) _listener).onStreamStopped();
			}

			if (!_noUi) {
				_playButton.setSelected(false);
				_statusText.setText(R.string.player_press_play_to_listen);
				_customMetaFeedLink = null;
				_handler.removeCallbacks(_customMetaHandler);
				hideNowPlaying();
			}
		}
	}

	private void updateStreams() {
		// Any change to the stream list resets the selection to the first stream.
		_currentStreamIndex = 0;

		if (_streams == null) {
			if (!_noUi)
				_chooseStreamButton.setVisibility(View.GONE);
		}
		else {
			if (!_noUi) {
				// The chooser button and spinner are used only when there is more than one stream
				// to pick from.
				if (_streams.size() > 1) {
					_chooseStreamButton.setVisibility(View.VISIBLE);

					ArrayAdapter<String> adapter = new ListenableArrayAdapter();
					for (StreamInfo streamInfo : _streams) {
						adapter.add(streamInfo.getName());
					}

					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_streamSpinner.setAdapter(adapter);
				}
				else
					_chooseStreamButton.setVisibility(View.GONE);
			}

			//The media service may have bound in the meantime
			checkMedia();
		}
	}

	private void updateMetaData(String metaData) {
		//Store as member
		_lastMetaData = metaData;

		if (!_noUi) {
			//Do advanced processing if this service is providing album art
			if (_streams != null && _currentStreamIndex < _streams.size() &&
					_streams.get(_currentStreamIndex).showAlbumArt()) {
				showNowPlaying();
			}
			//Bold the text after the dash if the option is set and this stream doesn't provide album art
			else if (_boldSongName && !TextUtils.isEmpty(metaData) && metaData.contains("-")) {

				//Make the text after the dash bold
				SpannableString fancyMetaData = new SpannableString(metaData);
				// The bold span starts just after the first dash. For "Artist - Song" the dash is
				// at index 7, so characters 8 to 13 (" Song") are bold.
				fancyMetaData.setSpan(new StyleSpan(Typeface.BOLD), metaData.indexOf("-") + 1, metaData.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				_statusText.setText(fancyMetaData);
			}
			else
				_statusText.setText(metaData);
		}
	}

	private void selectStream(int streamIndex) {
		//Reset simple pre-roll manager when the user selects a new stream
		if (streamIndex != _currentStreamIndex)
			_simplePreRollManager = null;

		//Set current stream
		_currentStreamIndex = streamIndex;

		//Reset metadata
		_lastMetaData = null;

		//Stop temporary stream
		_temporaryStreamName = null;
		_temporaryStreamUrl = null;

		//Start stream
		if (_shouldAutoStart || (!_noUi && _playButton.isSelected()))
			playStream(!_shouldAutoStart);

		//Inform parent of change
		_listener.onStreamSelected(_streams.get(_currentStreamIndex));
	}

	private void playStream() {
		playStream(true);
	}

	private void playStream(boolean checkPreRoll) {
		// The flag is cleared on every play so showStopped is not suppressed after a pre-roll has
		// ended or been skipped.
		_isInPreRoll = false;

		if (_mediaService != null) {
			//Play a temporary stream without a pre-roll
			if (_temporaryStreamUrl != null) {
				String streamLink = _temporaryStreamUrl;
				if (_temporaryStreamIsFile)
					_mediaService.playStream(streamLink, MediaService.StreamType.PODCAST, false);
				else
					_mediaService.playStream(streamLink, MediaService.StreamType.LIVE_STREAM, true);
				if (useCustomMetaHandler(streamLink))
					startCustomMetaHandler(streamLink);
			}
			//Get the pre-roll if a pre-roll manager is initialized
			else {
				boolean useWifi = isWiFiNetwork();
				// The full pre-roll manager runs only on Wi-Fi or ethernet. On other networks this
				// falls through to the per-stream simple pre-roll, or to the stream itself.
				if (checkPreRoll && useWifi && _preRollManager != null) {
					_preRollManager.doPreRoll();
				}
				//If there is no pre-roll manager, try using the simple pre-roll class
				else if (_streams != null && _streams.size() > _currentStreamIndex) {
					StreamInfo streamInfo = _streams.get(_currentStreamIndex);
					if (!TextUtils.isEmpty(streamInfo.getPreRollUrl())) {
						// A new manager is created only when none exists, so repeated plays of one
						// stream share its state.
						if (_simplePreRollManager == null) {
							_simplePreRollManager = new SimplePreRollManager(streamInfo.getPreRollUrl(), streamInfo.getPreRollSetting(),
									this);
						}
						_simplePreRollManager.doPreRoll();
					}

					//If we have no pre-roll of any sort, just play the stream
					else {
						String streamLink = streamInfo.getUrl(useWifi);
						_mediaService.playStream(streamLink, MediaService.StreamType.LIVE_STREAM, true);
						if (useCustomMetaHandler(streamLink) && !_noUi)
							startCustomMetaHandler(streamLink);
						else
							_customMetaFeedLink = null;
					}
				}
			}

			//Reset autoplay
			_shouldAutoStart = false;
		}
		else {
			// The service is not bound yet. Show buffering and remember the request; checkMedia
			// after the connection picks it up through selectStream.
			showPlaying(true);
			_shouldAutoStart = true;
		}
	}

	private void showNowPlaying() {
		// The listener gets the raw metadata together with the stream index for album art lookup.
		_listener.onShowNowPlaying(_lastMetaData, _currentStreamIndex);
	}

	private void hideNowPlaying() {
		// Clearing the last metadata lets the same title be shown again after a stop or rebuffer.
		_lastMetaData = null;
		_listener.onHideNowPlaying();
	}

	private void checkMedia() {
		if (_streams != null && _mediaService != null) {
			if (_mediaService.isPlaying()) {
				//Get the mounted stream
				String mediaUrl = _mediaService.getStreamUrl();

				//If we're playing a temporary stream, just show that, don't update the stream list
				if (mediaUrl.equalsIgnoreCase(_temporaryStreamUrl)) {
					showPlaying(_mediaService.isBuffering());
					if (useCustomMetaHandler(mediaUrl) && !_noUi)
						startCustomMetaHandler(mediaUrl);
					else
					{
						_customMetaFeedLink = null;
						updateMetaData(_mediaService.getMetadata());
					}
					// While a temporary stream plays, the list selection is reset to the first
					// stream.
					_currentStreamIndex = 0;
					_shouldAutoStart = false;
				}
				else {
					for (int i = 0; i < _streams.size(); i++) {
						StreamInfo stream = _streams.get(i);
						// The service may be playing either the Wi-Fi or the mobile URL of a
						// stream, so both are compared. If nothing matches, the index and
						// autostart state stay as they were.
						if (!mediaUrl.equalsIgnoreCase(stream.getUrl(true)) && !mediaUrl.equalsIgnoreCase(stream.getUrl(false)))
							continue;

						showPlaying(_mediaService.isBuffering());

						//If this is shoutcast, use it for meta data. Otherwise, use custom meta.
						if (useCustomMetaHandler(mediaUrl) && !_noUi)
							startCustomMetaHandler(mediaUrl);
						else
						{
							_customMetaFeedLink = null;
							updateMetaData(_mediaService.getMetadata());
						}

						_currentStreamIndex = i;
						_shouldAutoStart = false;
						break;
					}
				}
			}
			else {
				//Reattempt to play the stream (Should auto start when MediaService comes online)
				if (_streams.size() > _currentStreamIndex)
					selectStream(_currentStreamIndex);
				else
					_currentStreamIndex = 0;
			}
		}
	}

	private static boolean useCustomMetaHandler(String url) {
		//Only live365 streams use the custom meta feed
		return url.toLowerCase(Locale.US).contains("live365.com");
	}

	private void startCustomMetaHandler(String url) {
		_handler.removeCallbacks(_customMetaHandler);

		//Use the last path segment as the feed id
		String feedId = Uri.parse(url).getLastPathSegment();
		if (feedId != null) {
			// The feed link is built from the format resource with the feed id filled in,
			// replacing any previous link.
			_customMetaFeedLink = getString(R.string.player_custom_meta_feed_format, feedId);
			_handler.post(_customMetaHandler);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private boolean isWiFiNetwork() {
		NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
		boolean useWifi = false;

		//Get network info
		if (networkInfo != null && networkInfo.isConnected()) {
			int type = networkInfo.getType();
			// TYPE_ETHERNET exists from API 13, so below that only Wi-Fi counts. Ethernet is
			// treated like Wi-Fi when choosing the stream URL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
				useWifi = type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
			else
				useWifi = type == ConnectivityManager.TYPE_WIFI;
		}

		return useWifi;
	}



	////////////////////////
	//Runnable
	////////////////////////

	private Runnable _customMetaHandler = new Runnable() {
		@Override
		public void run() {
			if (_customMetaFeedLink != null) {
				Log.d(PlayerFragment.class.getSimpleName(), "Getting Custom Meta from " + _customMetaFeedLink);
				new Live365MetaData.Live365MetaDataTask() {
					@Override
					protected void onPostExecute(Live365MetaData result) {
						// The feed link is checked again because onStop or showStopped may have
						// cleared it while the request was running. A late result is then dropped
						// and does not reschedule the poll.
						if (result != null && _customMetaFeedLink != null) {
							String metaData = result.getTitle() + " - " + result.getArtist();
							Log.d(PlayerFragment.class.getSimpleName(), "Received Custom Meta: " + metaData);

							if (!metaData.equals(_lastMetaData)) {
								_lastMetaData = metaData;

								// Streams with album art report through the listener; the others
								// show the text in the status line.
								if (!_streams.get(_currentStreamIndex).showAlbumArt())
									_statusText.setText(metaData);
								else
									_listener.onShowNowPlaying(result.getTitle(), result.getArtist(), result.getAlbumArtLink(),
											_currentStreamIndex);
							}

							// Refresh is in seconds, so a refresh of 30 polls again after 30000
							// ms. Polling stops on its own once a request returns null or the feed
							// link has been cleared.
							_handler.postDelayed(_customMetaHandler, result.getRefresh() * 1000);
						}
					}
				}.execute(_customMetaFeedLink);
			}
		}
	};



	////////////////////////
	//Internal Classes
	////////////////////////
	private class ListenableArrayAdapter extends ArrayAdapter<String> {

		public ListenableArrayAdapter() {
			super(PlayerFragment.this.getActivity(), android.R.layout.simple_spinner_item);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			//Defer startup of marquee til after item selected until the drop down list is gone
			parent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus)
						_statusText.setSelected(true);
				}
			});

			return super.getDropDownView(position, convertView, parent);
		}
	}


	////////////////////////
	// MEDIA SERVICE
	////////////////////////

	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to LocalBinder, so this works only with an in-process
			// MediaService.
			_mediaService = ((MediaService.LocalBinder)service).getService();
			_mediaService.registerListener(PlayerFragment.this);

			// Streams may have loaded before the bind completed. updateStreams covers the opposite
			// order.
			checkMedia();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_mediaService = null;
		}
	};
}
