/*
 * Small working replacement for SlideMenu of the outside slide menu library (com.aretha.slidemenu),
 * in stubs/ because no registry serves it. Only what the app calls: the first child is the content,
 * the second the menu, which open() slides in over the content and close() slides out again.
 */
package com.aretha.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlideMenu extends FrameLayout {
	public static final int STATE_CLOSE = 1;
	public static final int STATE_OPEN = 2;

	public interface OnSlideStateChangeListener {
		void onSlideStateChange(int slideState);
		void onSlideOffsetChange(float offsetPercent);
	}

	private static final long DURATION = 250;
	private OnSlideStateChangeListener listener;
	private boolean open;
	private int side;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(1).setVisibility(GONE);
	}

	public void setOnSlideStateChangeListener(OnSlideStateChangeListener listener) {
		this.listener = listener;
	}

	public boolean isOpen() {
		return open;
	}

	// isSlideLeft: the menu comes in from the right edge, else from the left one.
	public void open(boolean isSlideLeft, boolean animated) {
		open = true;
		View menu = getChildAt(1);
		menu.setVisibility(VISIBLE);
		side = isSlideLeft ? getWidth() : -getWidth();
		menu.setTranslationX(animated ? side : 0);
		if (animated)
			menu.animate().translationX(0).setDuration(DURATION);
		if (listener != null)
			listener.onSlideStateChange(STATE_OPEN);
	}

	public void close(boolean animated) {
		open = false;
		final View menu = getChildAt(1);
		if (animated)
			menu.animate().translationX(side).setDuration(DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					if (!open)
						menu.setVisibility(GONE);
				}
			});
		else
			menu.setVisibility(GONE);
		if (listener != null)
			listener.onSlideStateChange(STATE_CLOSE);
	}
}
