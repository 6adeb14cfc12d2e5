/*
 * Dialog fragment that stacks a WebView of the ad page above a close button. The page URL travels
 * in the arguments bundle, so it survives recreation. The listener hears once whenever the user
 * closes the dialog, by the button or by cancelling.
 */
package com.talvetix.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvetix.corelibrary.R;

/**
 * Shows the display ad of an audio pre-roll with a close button.
 */
public class PlayerAdFragment extends DialogFragment implements View.OnClickListener {

	public interface PlayerAdFragmentListener {
		/**
		 * The user closed the ad.
		 */
		void onPlayerAdClosed();
	}

	private static final String ARG_DISPLAY_URL = "displayUrl";

	/**
	 * Not kept in the arguments, so after recreation it is null until setListener is called again;
	 * both callers check for null.
	 */
	private PlayerAdFragmentListener _listener;

	public static PlayerAdFragment newInstance(String displayUrl) {
		PlayerAdFragment fragment = new PlayerAdFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_DISPLAY_URL, displayUrl);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(PlayerAdFragmentListener listener) {
		_listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		WebView webView = new WebView(getActivity());
		webView.loadUrl(getArguments().getString(ARG_DISPLAY_URL));
		// Height 0 with weight 1 lets the WebView fill whatever the button leaves.
		root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		Button closeButton = new Button(getActivity());
		closeButton.setText(R.string.player_ad_close);
		closeButton.setOnClickListener(this);
		root.addView(closeButton);

		return root;
	}

	@Override
	public void onClick(View view) {
		// dismiss does not call onCancel, so the listener hears only once per close.
		dismiss();
		if (_listener != null)
			_listener.onPlayerAdClosed();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (_listener != null)
			_listener.onPlayerAdClosed();
	}
}
