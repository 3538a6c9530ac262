/*
 * Pairs a bitmap with a rotation in degrees and derives from them the rotation matrix and the
 * on-screen width and height. ZoomImageView keeps one holder and reads these values when it fits
 * and draws its image.
 */
package com.belrevex.magic.component.cropImage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapHolder {
    private Bitmap bitmap;
    private int rotation;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return this.rotation;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The matrix maps the rotated bitmap into a box of getDisplayWidth by getDisplayHeight with
     * its corner at the origin.
     */
    public Matrix getRotationMatrix() {
        Matrix matrix = new Matrix();
        if(this.rotation != 0) {
            // Moves the bitmap centre to the origin, rotates about it, then moves it to the centre
            // of the rotated box. For a 400x200 bitmap at 90 degrees the centre lands at (100,
            // 200).
            matrix.preTranslate((float)(-(this.bitmap.getWidth() / 2)), (float)(-(this.bitmap.getHeight() / 2)));
            matrix.postRotate((float)this.rotation);
            matrix.postTranslate((float)(this.getDisplayWidth() / 2), (float)(this.getDisplayHeight() / 2));
        }

        return matrix;
    }

    public boolean isSideways() {
        // Integer division makes only odd multiples of 90 count as sideways: 90 and 270 are
        // sideways, 180 is not, and 45 gives 0, so it is not.
        return this.rotation / 90 % 2 != 0;
    }

    public int getDisplayHeight() {
        return this.isSideways()?this.bitmap.getWidth():this.bitmap.getHeight();
    }

    public int getDisplayWidth() {
        return this.isSideways()?this.bitmap.getHeight():this.bitmap.getWidth();
    }
}
