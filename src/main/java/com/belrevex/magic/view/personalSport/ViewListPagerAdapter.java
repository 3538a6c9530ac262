/*
 * Pages through a fixed list of views that the caller builds. Each page's key object is the view
 * itself, so isViewFromObject is an identity check, and a null list gives zero pages.
 */
package com.belrevex.magic.view.personalSport;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

/**
 * ViewPager 的 View 列表适配器
 */
public class ViewListPagerAdapter extends PagerAdapter {
	/**
	 * This is the caller's list, held by reference, so its order sets the page order.
	 */
	private ArrayList<View> views;

	public ViewListPagerAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views != null ? views.size() : 0;
	}

	/**
	 * The view added to the pager is also returned as the page key that isViewFromObject and
	 * destroyItem receive.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		return container == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

}
