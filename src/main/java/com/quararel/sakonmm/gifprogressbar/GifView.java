/*
 * Custom view that plays an animated resource decoded as an android.graphics.Movie.
 * setImageResource decodes the raw resource and asks for a new layout. onMeasure then sizes the
 * view to the movie's own width and height. onDraw works out the current frame time from the
 * uptime clock, draws that frame at the top-left corner and invalidates itself, so frames keep
 * coming while a movie is set.
 */
package com.quararel.sakonmm.gifprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

public class GifView extends View {

    /**
     * Position within the movie in milliseconds, from 0 to duration minus 1; updateFrameTime
     * writes it and drawFrame reads it.
     */
    private int currentFrameTime;
    /**
     * Uptime in milliseconds of the first drawn frame; zero means playback has not started, so the
     * first draw sets it.
     */
    private long startTime;
    private Movie movie;
    private int resId;

    public GifView(Context context) {
        super(context);
    }

    // Loops the movie; a movie without a known duration is treated as one second long
    private void updateFrameTime() {
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        if (duration == 0) duration = 1000;
        // Example: for a 2500 ms movie, 6000 ms after the start the frame time is 6000 % 2500 =
        // 1000.
        currentFrameTime = (int) ((now - startTime) % duration);
    }

    private void drawFrame(Canvas canvas) {
        // Nothing to draw before a resource is set.
        if (movie == null) return;
        canvas.save();
        movie.setTime(currentFrameTime);
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            updateFrameTime();
            drawFrame(canvas);
            // Asking for another draw straight away drives the animation; without it only one
            // frame would appear.
            invalidate();
        } else {
            drawFrame(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        if (movie != null) {
            width = movie.width();
            height = movie.height();
        } else {
            width = getSuggestedMinimumWidth();
            height = getSuggestedMinimumHeight();
        }
        setMeasuredDimension(width, height);
    }

    public void setImageResource(int id) {
        this.resId = id;
        // startTime is not reset here, so a newly set movie goes on from the elapsed time, taken
        // modulo its own duration.
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        requestLayout();
    }
}
