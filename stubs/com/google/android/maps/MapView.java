/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served by any
 * repository. Only the members this application calls; own code, not the maker's.
 */
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A map without tiles: it keeps its overlays, its centre and span, converts pixels to
 * coordinates linearly, draws its overlays, offers taps to them (topmost first) and places
 * children given a MapView.LayoutParams at their GeoPoint.
 */
public class MapView extends ViewGroup {

	/** Span of the whole world, in millionths of a degree. */
	private static final int MAX_LAT_SPAN = 180000000;
	private static final int MAX_LON_SPAN = 360000000;
	/** Span of the closest zoom. */
	private static final int MIN_SPAN = 1000;

	/**
	 * Places a child at a point of the map.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int CENTER = 0;
		public static final int BOTTOM_CENTER = 1;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int latSpan = MAX_LAT_SPAN;
	private int lonSpan = MAX_LON_SPAN;
	private boolean builtInZoomControls = false;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, String apiKey) {
		// The key is ignored; the Maps add-on needs a valid key to load tiles.
		super(context);
		setWillNotDraw(false);
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only stored: no zoom buttons ever appear, whereas the add-on shows them when this is on.
		this.builtInZoomControls = on;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return latSpan;
	}

	public int getLongitudeSpan() {
		return lonSpan;
	}

	/**
	 * @return false when the span was already at its limit.
	 */
	boolean setCenterAndSpan(GeoPoint c, int newLatSpan, int newLonSpan) {
		newLatSpan = Math.min(MAX_LAT_SPAN, Math.max(MIN_SPAN, newLatSpan));
		newLonSpan = Math.min(MAX_LON_SPAN, Math.max(MIN_SPAN, newLonSpan));
		boolean changed = newLatSpan != latSpan || newLonSpan != lonSpan;
		center = c;
		latSpan = newLatSpan;
		lonSpan = newLonSpan;
		requestLayout();
		invalidate();
		return changed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				x = p.x - w / 2;
				y = (lp.alignment == LayoutParams.BOTTOM_CENTER) ? p.y - h : p.y - h / 2;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null, LayoutParams.CENTER);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			// Each overlay is drawn once with shadow false; the add-on draws every overlay twice,
			// first with shadow true.
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * A touch that ends near where it began is a tap, offered to the overlays from the topmost.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only taps are handled, within 20 pixels of the press: dragging never pans the map as it
		// does in the add-on.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) < 20 && Math.abs(event.getY() - downY) < 20) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				List<Overlay> list = new ArrayList<Overlay>(overlays);
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
