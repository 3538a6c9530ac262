/*
 * Builds the views of an image banner inside the given activity. createImageItem decodes an image
 * file into an ImageView, wraps it in a horizontal LinearLayout and records the ImageView in
 * imageViews. wrapView puts any view into a padded wrapper of a fixed size. Page indicator dots
 * are made by calling initDots once and then createDot for each index below that count; the
 * setters only store the page ids and the current page.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrevex.magic.R;

import java.util.ArrayList;

public class BannerViewHelper {
    private static final String label = null;
	private ArrayList<ImageView> imageViews = null;
	private Activity activity = null;
	private int[] pageIds;
	private ImageView[] dots = null;
	private ImageView dot = null;
	private int currentPage = 0;
	private int pageCount = 0;

	public BannerViewHelper(Activity activity) {
		super();
		this.activity = activity;
		imageViews = new ArrayList<ImageView>();
	}

	public View createImageItem(String filePath) {
		LinearLayout ll = new LinearLayout(this.activity);
		LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		ImageView image = null;
		try {
			image = new ImageView(this.activity);
			// BitmapFactory.decodeFile returns null when the file cannot be decoded, and setting a
			// null bitmap leaves the image empty instead of failing.
			image.setImageBitmap(BitmapFactory.decodeFile(filePath));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ll.addView(image, wp);
		// Every created image is kept here in creation order, one entry per createImageItem call.
		imageViews.add(image);
		return ll;
	}
	
	public View wrapView(View v,int width,int height){
		LinearLayout ll = new LinearLayout(this.activity);
		LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
				width,height, 1);
		ll.setPadding(2, 0, 2, 0);
		ll.addView(v, wp);
		return ll;
	}

	public void initDots(int dotCount) {
		dots = new ImageView[dotCount];
	}

	/**
	 * Each dot is 10 by 10 pixels; index 0 gets the selected drawable and the others the default
	 * one. The index must be below the count passed to initDots.
	 */
	public ImageView createDot(int i) {
		dot = new ImageView(this.activity);
		ViewGroup.LayoutParams dotParams = new ViewGroup.LayoutParams(
				10, 10);
		dot.setLayoutParams(dotParams);
		dot.setScaleType(ImageView.ScaleType.FIT_XY);
		dots[i] = dot;
		if (i == 0) {
			dots[i].setBackgroundResource(R.drawable.dot_selected);
		} else {
			dots[i].setBackgroundResource(R.drawable.dot_default);
		}
		return dots[i];
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	
	public void setPageIds(int[] pageIds) {
		this.pageIds = pageIds;
	}

	
}
