/*
 * Draws a white two-segment stroke and reveals it along its length as an animation. The
 * constructor stores the stroke width and calls setupAnimations. That method builds and measures
 * the path, then starts an ObjectAnimator that drives setPhase from 1 to 0 over 500 ms. Each
 * setPhase call rebuilds the dash effect and requests a redraw, which draw uses to stroke the
 * path. When the animator ends, the listener is notified; after 800 ms a flag stops draw from
 * stroking anything.
 */
package com.evnelia.maker.Views.SubmitButton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public class DrawMarkAnimation extends Drawable implements Animatable {


    Paint paint;

    float length;
    float phase;
    Path mPath;
    /**
     * new Handler() binds to the constructing thread's Looper, so the object must be built on a
     * thread that has one.
     */
    final Handler handler = new Handler();
    DrawingMarkListner markListner;
    boolean ClearCanvas = false;

    Canvas canvas;


    public DrawMarkAnimation(Canvas canvas, int LeftPadding, int Width, DrawingMarkListner listner,int markerStrokewidth) {
        this.canvas = canvas;
        markListner = listner;
        // Field initializers run before the constructor body, so this assignment replaces the
        // default 4 before setupAnimations reads it.
        this.markerStrokewidth = markerStrokewidth;
        setupAnimations(LeftPadding, Width);
    }

    int markerStrokewidth = 4;
    // Switches drawing off once the mark animation is over
    final Runnable clearRunnable = new Runnable() {
        public void run() {
            ClearCanvas = true;
        }
    };

    public void setupAnimations(int LeftPadding, int Width) {
        mPath = new Path();
        paint = new Paint();
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(markerStrokewidth);
        // Points scale with Width, and only x is shifted by LeftPadding. For Width 120 they are
        // (30, 65), (50, 80) and (80, 40) before the shift.
        mPath
                .moveTo(LeftPadding + (Width * 3) / 12, Width * 6.5f / 12);
        mPath.lineTo(LeftPadding + (Width * 5) / 12, (Width) * 8 / 12);
        mPath.lineTo(LeftPadding + (Width * 8) / 12, Width * 4 / 12);

        PathMeasure measure = new PathMeasure(mPath, false);
        // For Width 120 the segments measure 25 and 50, so length is 75. createPathEffect uses it
        // for both the dash and the gap.
        length = measure.getLength();
        ObjectAnimator anim = ObjectAnimator.ofFloat(DrawMarkAnimation.this,
                "phase", 1.0f, 0.0f);




        anim.setDuration(500);
        anim.start();

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                markListner.DrawingFinished();
                mPath.close();

            }
        });

        // The runnable only sets the flag without invalidating, so the stroke stays visible until
        // the next redraw.
        handler.postDelayed(clearRunnable, 800);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    // Called by the ObjectAnimator through the "phase" property
    @SuppressWarnings("unused")
    public void setPhase(float phase) {
        this.phase = phase;
        paint.setPathEffect(createPathEffect(length, phase));
        invalidateSelf();
    }

    /**
     * The dash and gap each span the whole path, and the offset moves the visible part back. With
     * length 100 and phase 0.25 the offset is 25, so the first 75 units show; phase 1 shows
     * nothing and phase 0 shows the full path.
     */
    private static PathEffect createPathEffect(float pathLength, float phase) {
        return new DashPathEffect(new float[]{pathLength, pathLength},
                Math.max(phase * pathLength, 0.0f));
    }

    @Override
    public void draw(Canvas canvas) {

        // This branch builds a path and paint but never draws them, so the canvas receives
        // nothing.
        if (ClearCanvas) {

            Path clearPath = new Path();
            Paint clear = new Paint();

            clearPath.moveTo(0, 0);
            clear.setStyle(Style.STROKE);
            clear.setColor(Color.TRANSPARENT);
            clear.setStrokeWidth(markerStrokewidth);


        } else {
            canvas.drawPath(mPath, paint);
        }

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (!isRunning()) {
            return;
        }
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {

        // Always false, so stop returns at once; the animator is started by setupAnimations, not
        // by start.
        return false;
    }
}
