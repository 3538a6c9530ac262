/*
 * Draws a white arc clockwise from the top whose sweep is progress divided by max times 360
 * degrees. setProgress triggers a redraw; setMax does not.
 */
package com.belrevex.magic.component.progressBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBarPS extends View {

    /**
     * The paint and bounds are reused across draws, and onDraw reconfigures the paint each time.
     */
    private Paint paint = new Paint();
    private RectF bounds = new RectF();
    private int max;
    private double progress;


    public int getMax() {
        return max;
    }
    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(double  progress) {
        this.progress = progress;
        invalidate();
    }


    public CircleProgressBarPS(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(16);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // The 8 px inset is half of the 16 px stroke, which keeps the stroke inside the view.
        bounds.set(8, 8, getWidth() - 8, getHeight() - 8);
        paint.setShadowLayer(0.5f, 0.5f, 0.5f, Color.GRAY);
        // Example: progress 25 with max 100 sweeps 90 degrees. max stays 0 until setMax is called,
        // so it needs setting before the first draw.
        canvas.drawArc(bounds, -90, (float) progress / max * 360, false, paint);

        paint.reset();

        paint.setStrokeWidth(3);
        paint.setTextSize(35);
        paint.setColor(Color.BLACK);


    }



}
