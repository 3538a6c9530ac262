/*
 * Shows the first-launch guide as a ViewPager over three full-screen images, with a row of dot
 * indicators in which only the selected page's dot is enabled. On the last page the icon fades out
 * and the start button fades in, and swiping back to the page before reverses that. Tapping the
 * start button opens WelcomeActivityNew and finishes this screen. guideImageIds, pageViews and
 * indicatorViews share one length and index, and both the adapter and the page listener read them
 * directly.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrevex.magic.R;
import com.belrevex.magic.util.BitmapUtil;
import com.belrevex.magic.util.MyAnimationsUtil;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;

import java.util.ArrayList;
import java.util.List;

public class FirstGuideActivity extends Activity implements View.OnClickListener
{
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private ImageView iconView;
    private Button startButton;
    private List<ImageView> pageViews;
    private ImageView[] indicatorViews;
    private int[] guideImageIds;
    private int currentPage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_guide);
        
        initViews();

        // Adding or removing an id here changes the page count, the number of dots, and which page
        // shows the start button.
        guideImageIds = new int[]{
                R.drawable.guide03, R.drawable.guide04, R.drawable.guide05
        };

        pageViews = new ArrayList<>();

        // Every page bitmap is decoded up front, and the adapter reuses these same ImageViews
        // rather than creating new ones.
        for (int i = 0; i < guideImageIds.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(BitmapUtil.readBitmap(this,guideImageIds[i]));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            pageViews.add(imageView);
        }

        // Sized from pageViews while the loop runs over guideImageIds; the two match because
        // pageViews was filled once per id.
        indicatorViews = new ImageView[pageViews.size()];
        for (int i = 0; i < guideImageIds.length; i++) {

            ImageView indicatorView = new ImageView(this);
            indicatorView.setImageResource(R.drawable.sel_guide_round);
            indicatorView.setPadding(5, 5, 5, 5);
            indicatorLayout.addView(indicatorView);
            // This assumes indicatorLayout starts with no children, since child i has to be the
            // dot just added.
            indicatorViews[i] = (ImageView) indicatorLayout.getChildAt(i);
        }

        // The pager opens on page 0 without an onPageSelected call, so the first dot's state is
        // set here by hand.
        indicatorViews[0].setEnabled(true);

        for (int i = 1; i < indicatorViews.length; i++) {
            indicatorViews[i].setEnabled(false);
        }

        viewPager.setAdapter(new GuidePagerAdapter());
        viewPager.setOnPageChangeListener(new GuidePageListener());
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.icon);
        viewPager = (ViewPager) findViewById(R.id.buyingguide);
        indicatorLayout = (LinearLayout) findViewById(R.id.ll_buyingguide_indicator);
        startButton = (Button)findViewById(R.id.btn_rightnow);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_rightnow:
                Intent intent = new Intent();
                intent.setClass(FirstGuideActivity.this,WelcomeActivityNew.class);
                startActivity(intent);
                finish();
                break;
            default:
        }
    }

    /**
     * Each position maps to a fixed, prebuilt view, so isViewFromObject can compare by identity,
     * because instantiateItem returns the view itself.
     */
    class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return guideImageIds.length;
        }

        @Override
        public Object instantiateItem(View v, int position) {
            ((ViewPager) v).addView(pageViews.get(position));// 当前项加入viewpager
            return pageViews.get(position);// 返回当前项
        }

        @Override
        public void destroyItem(View v, int position, Object obj) {
            ((ViewPager) v).removeView((View) obj);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }
    }

    private class GuidePageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // The index is stored, and it is also the index of the dot to enable.
            currentPage = arg0;
            for (int i = 0; i < indicatorViews.length; i++) {
                if (i == arg0) {
                    indicatorViews[i].setEnabled(true);
                } else {
                    indicatorViews[i].setEnabled(false);
                }
            }
            // With three images, selecting page 2 shows the start button. Page 1 hides it only if
            // it is visible, so moving from page 0 to 1 runs no animation.
            if (currentPage == guideImageIds.length - 1) {
                iconView.startAnimation(MyAnimationsUtil.getINVisibleAnimation(500));
                iconView.setVisibility(View.INVISIBLE);
                startButton.startAnimation(MyAnimationsUtil.getVisibleAnimation(500));
                startButton.setVisibility(View.VISIBLE);
                startButton.setClickable(true);
            } else if (currentPage == guideImageIds.length - 2 && startButton.getVisibility() == View.VISIBLE) {
                startButton.startAnimation(MyAnimationsUtil.getINVisibleAnimation(500));
                startButton.setVisibility(View.INVISIBLE);
                startButton.setClickable(false);
                iconView.startAnimation(MyAnimationsUtil.getVisibleAnimation(500));
                iconView.setVisibility(View.VISIBLE);
            }
        }
    }
}
