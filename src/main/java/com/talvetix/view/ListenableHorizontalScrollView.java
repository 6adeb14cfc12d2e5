/*
 * Horizontal scroll view that hands every change of its scroll offset to one optional listener,
 * after the base class has handled it.
 */
package com.talvetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll to its listener.
 */
public class ListenableHorizontalScrollView extends HorizontalScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ListenableHorizontalScrollView scrollView, int scrollLeft, int scrollTop, int oldLeft, int oldTop);
	}

	/**
	 * Only one listener is held: setting another replaces it, and setting null stops the
	 * forwarding.
	 */
	private ScrollViewListener _scrollViewListener;

	public ListenableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		_scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int scrollLeft, int scrollTop, int oldLeft, int oldTop) {
		super.onScrollChanged(scrollLeft, scrollTop, oldLeft, oldTop);
		// The listener gets this view along with the four offsets, so one listener can serve
		// several scroll views and tell them apart.
		if (_scrollViewListener != null)
			_scrollViewListener.onScrollChanged(this, scrollLeft, scrollTop, oldLeft, oldTop);
	}
}
