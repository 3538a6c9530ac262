/*
 * Shows a bitmap through an image matrix built from two parts. baseMatrix fits the possibly
 * rotated bitmap inside the view, and suppMatrix holds zoom and pan on top of that fit.
 * getDisplayMatrix concatenates the two, and every change is pushed to the view with
 * setImageMatrix. A bitmap set before the view has a width is deferred until onLayout, which also
 * refits baseMatrix on each layout. Zoom calls clamp to maxScale and then re-centre the image, and
 * the class exposes these operations to subclasses as protected methods.
 */
package com.belrevex.magic.component.cropImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

public abstract class ZoomImageView extends ImageView {
    /**
     * The holder is final and updated in place by setBitmapInternal, so a reference to it always
     * reflects the current bitmap and rotation.
     */
    public final BitmapHolder bitmapHolder;
    protected Matrix baseMatrix = new Matrix();
    protected Matrix suppMatrix = new Matrix();
    /**
     * Both stay -1 until the first onLayout, and computeMaxScale divides by them.
     */
    int viewWidth = -1;
    int viewHeight = -1;
    protected int baseRotation = 0;
    protected Handler handler = new Handler();
    float maxScale;
    private Runnable pendingLayoutAction = null;
    /**
     * displayMatrix and matrixValues are shared scratch objects. getDisplayMatrix returns the same
     * instance on every call, so its contents change on the next call.
     */
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private RecycleListener recycleListener;

    public static interface RecycleListener {
        public void onRecycled(Bitmap bitmap);
    }

    public ZoomImageView(Context context) {
        super(context);
        this.bitmapHolder = new BitmapHolder((Bitmap)null);
        this.init();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bitmapHolder = new BitmapHolder((Bitmap)null);
        this.init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.viewWidth = right - left;
        this.viewHeight = bottom - top;
        // The pending action is cleared before it runs, because running it calls setBitmapHolder,
        // which may store a new pending action.
        Runnable action = this.pendingLayoutAction;
        if(action != null) {
            this.pendingLayoutAction = null;
            action.run();
        }

        // The image is refitted on every layout so baseMatrix follows size changes. suppMatrix is
        // left untouched, so zoom and pan survive a relayout.
        if(this.bitmapHolder.getBitmap() != null) {
            this.computeFitMatrix(this.bitmapHolder, this.baseMatrix);
            this.setImageMatrix(this.getDisplayMatrix());
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Key code 4 is KeyEvent.KEYCODE_BACK. While the image is zoomed in, back resets the zoom
        // to 1 and is consumed rather than passed on.
        if(keyCode == 4) {
            float scale = this.getScale();
            if(scale > 1.0F) {
                this.zoomToCenter(1.0F);
                handled = true;
                return handled;
            }
        }

        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Always records rotation 0 and leaves both matrices unchanged.
        this.setBitmapInternal(bitmap, 0);
    }

    private void setBitmapInternal(Bitmap bitmap, int rotation) {
        // Calls the superclass method directly so it does not re-enter the overridden
        // setImageBitmap.
        super.setImageBitmap(bitmap);
        Drawable drawable = this.getDrawable();
        if(drawable != null) {
            drawable.setDither(true);
        }

        Bitmap oldBitmap = this.bitmapHolder.getBitmap();
        this.bitmapHolder.setBitmap(bitmap);
        this.bitmapHolder.setRotation(rotation);
        // The listener is told only when a different, non-null bitmap is replaced. Setting the
        // same bitmap again, or setting the first one, fires nothing.
        if(oldBitmap != null && oldBitmap != bitmap && this.recycleListener != null) {
            this.recycleListener.onRecycled(oldBitmap);
        }

    }

    public void clear() {
        this.setBitmap((Bitmap)null, true);
    }

    public void setBitmap(Bitmap bitmap, boolean resetSupp) {
        this.setBitmapHolder(new BitmapHolder(bitmap), resetSupp);
    }

    public void setBitmapHolder(final BitmapHolder holder, final boolean resetSupp) {
        if(this.getWidth() <= 0) {
            // Not laid out yet: defer until onLayout
            this.pendingLayoutAction = new Runnable() {
                @Override
                public void run() {
                    ZoomImageView.this.setBitmapHolder(holder, resetSupp);
                }
            };
        } else {
            if(holder.getBitmap() != null) {
                // baseMatrix is computed from the incoming holder before its bitmap and rotation
                // are copied into the shared bitmapHolder.
                this.computeFitMatrix(holder, this.baseMatrix);
                this.setBitmapInternal(holder.getBitmap(), holder.getRotation());
            } else {
                this.baseMatrix.reset();
                // This routes through setImageBitmap, which resets the rotation to 0 and reports
                // the previous bitmap to the recycle listener.
                this.setImageBitmap((Bitmap)null);
            }

            // When resetSupp is false, a replacement bitmap keeps the previous zoom and pan.
            if(resetSupp) {
                this.suppMatrix.reset();
            }

            this.setImageMatrix(this.getDisplayMatrix());
            // computeMaxScale reads bitmapHolder, which was updated just above, so this call has
            // to come last.
            this.maxScale = this.computeMaxScale();
        }

    }

    /**
     * Maps the bitmap bounds through the display matrix and corrects each axis separately. An
     * image smaller than the view is centred; a larger one has any gap at its start or end edge
     * closed. Example: a 300 px tall image at top 50 in a 500 px view gets deltaY = (500 - 300) /
     * 2 - 50 = 50.
     */
    public void center(boolean horizontal, boolean vertical) {
        if(this.bitmapHolder.getBitmap() != null) {
            Matrix matrix = this.getDisplayMatrix();
            float deltaX = 0.0F;
            float deltaY = 0.0F;
            RectF rect = new RectF(0.0F, 0.0F, (float)this.bitmapHolder.getBitmap().getWidth(), (float)this.bitmapHolder.getBitmap().getHeight());
            matrix.mapRect(rect);
            float imageHeight = rect.height();
            float imageWidth = rect.width();
            if(vertical) {
                int containerHeight = this.getHeight();
                if(imageHeight < (float)containerHeight) {
                    deltaY = ((float)containerHeight - imageHeight) / 2.0F - rect.top;
                } else if(rect.top > 0.0F) {
                    deltaY = -rect.top;
                } else if(rect.bottom < (float)containerHeight) {
                    deltaY = (float)this.getHeight() - rect.bottom;
                }
            }

            if(horizontal) {
                int containerWidth = this.getWidth();
                if(imageWidth < (float)containerWidth) {
                    deltaX = ((float)containerWidth - imageWidth) / 2.0F - rect.left;
                } else if(rect.left > 0.0F) {
                    deltaX = -rect.left;
                } else if(rect.right < (float)containerWidth) {
                    deltaX = (float)containerWidth - rect.right;
                }
            }

            // The shift goes into suppMatrix, so the base fit is never altered.
            this.translate(deltaX, deltaY);
            this.setImageMatrix(this.getDisplayMatrix());
        }

    }

    private void init() {
        this.setScaleType(ScaleType.MATRIX);
    }

    protected float getMatrixValue(Matrix matrix, int index) {
        // getValues overwrites the shared array, so the value has to be read before any other call
        // refills it.
        matrix.getValues(this.matrixValues);
        return this.matrixValues[index];
    }

    protected float getMatrixScale(Matrix matrix) {
        // suppMatrix only ever receives uniform scales and translations, so index 0, the x scale,
        // equals its zoom factor.
        return this.getMatrixValue(matrix, 0);
    }

    public float getScale() {
        return this.getMatrixScale(this.suppMatrix);
    }

    /**
     * Fits the rotated bitmap inside the view, enlarges it at most 2x, and centres it. Example: a
     * 400x200 bitmap in a 1000x800 view gives width scale 2.5 and height scale 4. Both are capped
     * to 2, giving an 800x400 image offset by (100, 200).
     */
    private void computeFitMatrix(BitmapHolder holder, Matrix matrix) {
        float width = (float)this.getWidth();
        float height = (float)this.getHeight();
        float bitmapWidth = (float)holder.getDisplayWidth();
        float bitmapHeight = (float)holder.getDisplayHeight();
        matrix.reset();
        float widthScale = width / bitmapWidth;
        float heightScale = height / bitmapHeight;
        float cappedWidthScale = Math.min(widthScale, 2.0F);
        float cappedHeightScale = Math.min(heightScale, 2.0F);
        float scale = Math.min(cappedWidthScale, cappedHeightScale);
        // The rotation is applied first, so the scaling and centring work on the display-oriented
        // size.
        matrix.postConcat(holder.getRotationMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - bitmapWidth * scale) / 2.0F, (height - bitmapHeight * scale) / 2.0F);
    }

    protected Matrix getDisplayMatrix() {
        this.displayMatrix.set(this.baseMatrix);
        // Base comes first and supp second, so zoom and pan act in view coordinates on top of the
        // fitted image.
        this.displayMatrix.postConcat(this.suppMatrix);
        return this.displayMatrix;
    }

    /**
     * The maximum zoom is four times the larger ratio of bitmap side to view side, and never less
     * than 1. Example: a 2000x1000 bitmap in a 1000x1000 view gives ratios 2 and 1, so the maximum
     * is 8.
     */
    protected float computeMaxScale() {
        float result = 1.0F;
        if(this.bitmapHolder.getBitmap() != null) {
            float widthRatio = (float)this.bitmapHolder.getDisplayWidth() / (float)this.viewWidth;
            float heightRatio = (float)this.bitmapHolder.getDisplayHeight() / (float)this.viewHeight;
            float scale = Math.max(widthRatio, heightRatio) * 4.0F;
            if(!(scale < 1.0F)) {
                result = scale;
            }
        }

        return result;
    }

    protected void zoomTo(float scale, float centerX, float centerY) {
        if(scale > this.maxScale) {
            scale = this.maxScale;
        }

        // postScale multiplies the current scale, so the factor is relative. Going from scale 2 to
        // a target of 3 posts 1.5, with the point (centerX, centerY) held fixed. Only the upper
        // bound is clamped.
        float deltaScale = scale / this.getScale();
        this.suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        this.setImageMatrix(this.getDisplayMatrix());
        this.center(true, true);
    }

    protected void animateZoom(float targetScale, final float centerX, final float centerY, final float durationMs) {
        // The rate is computed once from the scale at call time. Example: going from 1 to 3 over
        // 200 ms reaches 2 after 100 ms.
        final float incrementPerMs = (targetScale - this.getScale()) / durationMs;
        final float oldScale = this.getScale();
        final long startTime = System.currentTimeMillis();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Capping elapsed at durationMs makes the last frame land exactly on the target.
                float elapsed = Math.min(durationMs, (float)(now - startTime));
                float scale = oldScale + incrementPerMs * elapsed;
                ZoomImageView.this.zoomTo(scale, centerX, centerY);
                if(elapsed < durationMs) {
                    // The runnable re-posts itself until the duration has passed; each frame's
                    // zoomTo also clamps to maxScale and re-centres.
                    ZoomImageView.this.handler.post(this);
                }

            }
        });
    }

    protected void zoomToCenter(float scale) {
        this.zoomTo(scale, this.getWidth() / 2.0F, this.getHeight() / 2.0F);
    }

    protected void translate(float deltaX, float deltaY) {
        // This only changes suppMatrix; the view updates once setImageMatrix runs, as
        // translateAndUpdate does.
        this.suppMatrix.postTranslate(deltaX, deltaY);
    }

    protected void translateAndUpdate(float deltaX, float deltaY) {
        this.translate(deltaX, deltaY);
        this.setImageMatrix(this.getDisplayMatrix());
    }
}
