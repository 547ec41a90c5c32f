/*
 * Shows or hides a LinearLayout panel. close stops any animation still running and removes the
 * panel from layout. animateOpen makes the panel visible and slides it into place from the side
 * that handlePosition names. Call setHandlePosition before animateOpen: the side is read only when
 * the animation is built, and it defaults to BOTTOM.
 */
package com.pelverex.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A panel that is hidden when closed and slides in from the side of its handle when opened.
 */
public class SlidingTray extends LinearLayout {

	public enum Side {TOP, BOTTOM};

	protected Side handlePosition = Side.BOTTOM;

	public SlidingTray(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHandlePosition(Side side) {
		handlePosition = side;
	}

	public void close() {
		clearAnimation();
		setVisibility(View.GONE);
	}

	public void animateOpen() {
		setVisibility(View.VISIBLE);
		// The Y offset is given in multiples of the panel's own height and ends at 0. With BOTTOM
		// it starts at 1, one full height below, so the panel rises into place; with TOP it starts
		// at -1 and drops in. X stays at 0 throughout.
		TranslateAnimation a = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, handlePosition == Side.BOTTOM ? 1 : -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
		a.setDuration(300);
		startAnimation(a);
	}
}
