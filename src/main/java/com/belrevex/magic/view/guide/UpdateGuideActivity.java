/*
 * Shows a swipeable update guide and then sends the user on according to their saved account
 * state. initPages builds all four pages up front, three stretched images and one inflated layout,
 * and GuidePagerAdapter only adds and removes those ready-made views. onClickEnter picks the next
 * screen from the UserMediator checks and finishes this one.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.util.BitmapUtil;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.register.RegisterAvatarActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;

import java.util.ArrayList;
import java.util.List;

public class UpdateGuideActivity extends BaseActivity {
	
	private Activity activity = UpdateGuideActivity.this;
	private UserMediator userMediator;
	private ViewPager viewPager;
	private List<View> pageViews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_guide);
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		initPages();
	}
	
	private void initPages() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		int[] resIds = new int[] {R.drawable.update_guide_page1, 
				R.drawable.update_guide_page2, R.drawable.update_guide_page3};
		pageViews = new ArrayList<View>();
		// Every bitmap is decoded here before the pager is shown, so all pages stay in memory for
		// the life of the screen.
		for (int i = 0; i < resIds.length; i++) {
			ImageView imageView = new ImageView(this);
			Bitmap bitmap = BitmapUtil.readBitmap(this, resIds[i]);
			imageView.setImageBitmap(bitmap);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			pageViews.add(imageView);
		}
		LayoutInflater inflater = activity.getLayoutInflater();
		View view4 = inflater.inflate(R.layout.update_guide_page4, null);
		pageViews.add(view4);
		viewPager.setAdapter(new GuidePagerAdapter());
	}
	
	class GuidePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);
		}
	}
	
	/**
	 * Public with a single View parameter, the signature a layout onClick attribute needs; checks
	 * run in order, so a missing saved user wins over an empty nickname, which wins over an
	 * incomplete profile.
	 */
	public void onClickEnter(View v) {
		if (!userMediator.loadSavedUser()) {
			startActivity(new Intent(activity, WelcomeActivityNew.class));
			finish();
		} else if (userMediator.isNicknameEmpty()) {
			startActivity(new Intent(activity, RegisterAvatarActivity.class));
			finish();
		} else if (userMediator.isProfileIncomplete()) {
			Intent intent = new Intent(activity, SettingsUserInfoActivity.class);
			// The raw flag value 5 is passed as is for the settings screen to read.
			intent.setFlags(5);
			startActivity(intent);
			finish();
		} else {
			startActivity(new Intent(activity, HomepageActivity.class));
			finish();
		}
	}

}
