/*
 * Checks GIFView with a Robolectric shadow standing in for Movie decoding. A stream that starts
 * with "GIF" yields a Movie, and drawing the laid-out view draws that Movie at the top left.
 * setGIF(0) then clears both the Movie and its start time.
 */
package com.fenlador.commons.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GIFViewTest.ShadowGifMovie.class)
public class GIFViewTest {

	/**
	 * Robolectric has no GIF decoder: this one gives a Movie for a stream that starts as a GIF, a
	 * single 10x20 frame, and keeps where it is drawn.
	 */
	@Implements(Movie.class)
	public static class ShadowGifMovie {
		/**
		 * Static, so the test can reach the last Movie decoded and the last draw position without
		 * a reference to the shadow itself.
		 */
		static Movie last;
		static float drawnX, drawnY;

		@Implementation
		protected static Movie decodeStream(InputStream is) throws IOException {
			byte[] head = new byte[3];
			// Fewer than three bytes, or three bytes other than "GIF", give null, as a decoder
			// that cannot read the stream would.
			if (is.read(head) != 3 || !"GIF".equals(new String(head))) {
				return null;
			}
			// Kept so the test can check that the view holds this very Movie.
			last = Shadow.newInstanceOf(Movie.class);
			return last;
		}

		@Implementation
		protected int width() { return 10; }

		@Implementation
		protected int height() { return 20; }

		@Implementation
		protected int duration() { return 0; }

		@Implementation
		protected void draw(Canvas canvas, float x, float y) {
			drawnX = x;
			drawnY = y;
		}
	}

	@Test
	public void gifStreamMakesAMovieDrawnOverTheViewThatResourceZeroClears() {
		GIFView view = new GIFView(RuntimeEnvironment.getApplication());

		view.setGIF(new ByteArrayInputStream("GIF89a".getBytes()));
		assertNotNull(view.movie);
		assertSame(ShadowGifMovie.last, view.movie);
		// The view is given a 100 by 200 size before drawing.
		view.layout(0, 0, 100, 200);
		// A value that draw never passes, so the assertions that follow prove draw actually ran.
		ShadowGifMovie.drawnX = -1;
		view.draw(new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
		assertEquals(0f, ShadowGifMovie.drawnX, 0f);
		assertEquals(0f, ShadowGifMovie.drawnY, 0f);

		// Set to a non-zero value so the assertion below proves setGIF(0) resets it.
		view.moviestart = 42;
		view.setGIF(0);
		assertNull(view.movie);
		assertEquals(0, view.moviestart);
	}
}
