/*
 * Intercepts every touch at dispatch: the seamless listener always sees the event first, then,
 * while scrolling is off, move events are dropped before the list gets them.
 */
package com.pelverex.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose scrolling can be switched off and a running fling stopped. Its seamless touch
 * listener is told of every touch without taking it from the list.
 */
public class ListViewWithCancellableScroll extends ListView {

	public interface OnSeamlessTouchListener {
		void onTouch(ListViewWithCancellableScroll listView, MotionEvent event);
	}

	protected boolean scrollEnabled = true;
	protected OnSeamlessTouchListener seamlessTouchListener = null;

	public ListViewWithCancellableScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	public void stopScroll() {
		// A zero-distance smooth scroll replaces any fling in progress, which halts the list where
		// it is.
		smoothScrollBy(0, 0);
	}

	/**
	 * Takes an OnSeamlessTouchListener, so it overloads rather than replaces View's own
	 * setOnTouchListener; only one such listener is kept.
	 */
	public void setOnTouchListener(OnSeamlessTouchListener listener) {
		seamlessTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(seamlessTouchListener != null) {
			seamlessTouchListener.onTouch(this, ev);
		}
		// Only moves are swallowed, so down and up still arrive and rows stay tappable while the
		// list cannot scroll.
		if(!scrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
