package com.fenlador.commons.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenlador.pbandroidcommons.R;

import java.io.IOException;
import java.io.InputStream;

public final class GIFView extends ImageView {
    Movie movie;
    long moviestart;

    public GIFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = this.getContext().obtainStyledAttributes(attrs,R.styleable.GIFView);
        setGIF(a.getResourceId(R.styleable.GIFView_src, 0));
        a.recycle();
    }

    public GIFView(Context context) {
        super(context);
    }

    /** The GIF resource is read from the src attribute of the AttributeSet.
     */
    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = this.getContext().obtainStyledAttributes(attrs,R.styleable.GIFView);
        setGIF(a.getResourceId(R.styleable.GIFView_src, 0));
        a.recycle();
    } 
    
    public void setGIF(int resource) {
    	// Id 0 is what the constructors pass when the src attribute is absent; it clears the
    	// movie.
    	if (resource == 0) {
    		setGIF((InputStream)null);
    	} else {
    		// Removes any static drawable so only the movie is shown.
    		setImageDrawable(null);
    		final InputStream stream = this.getContext().getResources().openRawResource(resource);
    		setGIF(stream);
    		try {
    			stream.close();
    		} catch (IOException e) { }
    	}
    }
    
    /**
     * Called to set the GIF File to the Movie Object.
     */
    public void setGIF(InputStream istr) {
    	if (istr != null) {
    		movie  = Movie.decodeStream(istr);
    	} else {
    		movie = null;
    		// Clearing also resets the start time, so the next movie's first draw restarts the
    		// clock.
    		moviestart = 0;
    	}
    }

    /**
     * Called to draw the Canvas. Time is offsetted as it starts from 0 and
     * starts calling onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	// Without a movie nothing is drawn at all, not even the ImageView's own drawable, because
    	// super.onDraw is only called inside this branch.
    	if (movie != null) {
	        // We are setting our own canvas
	        canvas.drawColor(Color.TRANSPARENT);
	        super.onDraw(canvas);
	        long now=android.os.SystemClock.uptimeMillis();
	        // A moviestart of 0 means not started, so the first draw anchors the clock and
	        // playback begins at time 0.
	        if (moviestart == 0) {
	            moviestart=now;
	        }
	        // The modulo loops playback: 2500 ms elapsed on a 1000 ms movie gives time 500. A
	        // movie of duration 0, a single frame, stays at time 0.
	        int relTime = movie.duration() == 0 ? 0 : (int) ((now-moviestart) % movie.duration());
	        // Setting the time of the Movie
	        movie.setTime(relTime);
	        // Drawing the Canvas on the View Screen.
	        canvas.scale( (float)this.getWidth()/(float)movie.width(),(float)this.getHeight()/(float)movie.height());
	        // In the scaled canvas units set just above, the movie at 0,0 fills the view.
	        movie.draw(canvas,0,0);
	        // As to set the continuous animation, we need to invalidate the View Screen.
	        this.invalidate();
    	}
    }
}
