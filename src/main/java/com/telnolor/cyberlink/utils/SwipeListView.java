package com.telnolor.cyberlink.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telnolor.cyberlink.R;

/**
 * A ListView whose rows (a front view R.id.front over a back view R.id.back) open by a swipe to
 * the left: the front view slides aside by (width - offsetLeft) and shows the back view. A right
 * swipe or a tap closes the open row; only one row is open at a time. A tap on a row while none is
 * open is told to the listener as onClickFrontView.
 */
public class SwipeListView extends ListView {
	private SwipeListViewListener listener;
	private int swipeMode = 1;
	private long animationTime = 200;
	private float offsetLeft;
	private int slop;
	private float downX, downY;
	private int downPos = INVALID_POSITION, openPos = INVALID_POSITION;
	private boolean swiping, openOnLongPress;
	private View front;

	// The front views take the taps of their rows, so the buttons behind them get none.
	private final OnClickListener frontClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			performItemClick(v, position, getItemIdAtPosition(position));
		}
	};

	private final OnLongClickListener frontLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			slide(getPositionForView(v), true);
			return true;
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.listener = listener;
	}

	// 0 turns swiping off; any other mode swipes rows open to the left.
	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	// Rows only reveal their back view (action 0), so the actions are fixed.
	public void setSwipeActionLeft(int action) {
	}

	public void setSwipeActionRight(int action) {
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	// A long press on a row's front view opens the row instead of clicking it.
	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		this.openOnLongPress = openOnLongPress;
	}

	// The part of the row that stays covered by the front view when it is open.
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		openPos = INVALID_POSITION;
		if (adapter != null)
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					openPos = INVALID_POSITION;
				}
			});
	}

	// Every layout and every scroll ends here, so rows that scrolling brings into view are set up too.
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Recycled rows take the place (open or closed) of the item they show now.
		for (int i = 0; i < getChildCount(); i++) {
			View f = getChildAt(i).findViewById(R.id.front);
			if (f == null)
				continue;
			f.setTranslationX(getFirstVisiblePosition() + i == openPos ? -openDistance() : 0);
			f.setOnClickListener(frontClick);
			f.setOnLongClickListener(openOnLongPress ? frontLongClick : null);
			f.setLongClickable(openOnLongPress);
		}
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (openPos != INVALID_POSITION)
			slide(openPos, false);
		else
			listener.onClickFrontView(position);
		super.performItemClick(view, position, id);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.onTouchEvent(ev);
	}

	// Ends the list's own tap and scroll handling of the current gesture.
	private void cancel(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	// Follows a horizontal drag on a row; answers true while the row is being swiped.
	private boolean swipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			downPos = pointToPosition((int) downX, (int) downY);
			View row = getChildAt(downPos - getFirstVisiblePosition());
			front = row == null ? null : row.findViewById(R.id.front);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && front != null && swipeMode != 0 && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				cancel(ev);
			}
			if (swiping) {
				float x = Math.min(0, Math.max(-openDistance(), dx + (downPos == openPos ? -openDistance() : 0)));
				front.setTranslationX(x);
				listener.onMove(downPos, x);
			}
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping)
				return false;
			swiping = false;
			slide(downPos, dx < 0 && ev.getActionMasked() == MotionEvent.ACTION_UP);
			return true;
		}
		return false;
	}

	private float openDistance() {
		return getWidth() - offsetLeft;
	}

	// Slides the row's front view open or closed; opening a row closes the one that was open.
	private void slide(int position, boolean open) {
		View row = getChildAt(position - getFirstVisiblePosition());
		View f = row == null ? null : row.findViewById(R.id.front);
		if (f != null)
			f.animate().translationX(open ? -openDistance() : 0).setDuration(animationTime);
		if (open && openPos != position) {
			if (openPos != INVALID_POSITION)
				slide(openPos, false);
			openPos = position;
			listener.onOpened(position, false);
		} else if (!open && openPos == position) {
			openPos = INVALID_POSITION;
			listener.onClosed(position, false);
		}
	}
}
