/*
 * Five-page illustrated introduction to wearing and using the bracelet, with a title and tip text
 * shown above a ViewPager of images. init builds three parallel arrays (images, titles, tips)
 * whose fifth entries change when the BLE_BRACELET_BINDED preference is true. It then creates one
 * ImageView per image for GuidePagerAdapter. GuidePageChangeListener keeps currentPage, the texts
 * and the back and next buttons in step with the selected page. On the last page, next either
 * opens HomepageActivity when the launch flags are 1 or closes the guide, and the system back key
 * also closes it.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.util.BitmapUtil;
import com.belrevex.magic.view.home.HomepageActivity;

import java.util.ArrayList;
import java.util.List;

public class BraceletNewGuideActivity extends Activity implements View.OnClickListener {

    private Activity activity = this;
    private ViewPager viewPager;
    private List<ImageView> pageViews;
    private ImageButton closeButton,backButton;
    private Button nextButton;
    /**
     * Drawable ids, one per page; this array's length sets the page count the adapter reports.
     */
    private int[] pageImages;
    private int currentPage;
    private TextView title;
    /**
     * titles and tips are indexed by page number, so each needs as many entries as pageImages.
     */
    private String[] titles;
    private String[] tips;
    private TextView tip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bracelet_guide_v2);
        init();
    }

    private void init() {
        // bindViews must come first because the title and tip views are written below.
        bindViews();
        // 检查是否已绑定蓝牙手环
        boolean alreadyCured = PreferenceHelper.getBoolean(
                MainApplication.getInstance().userId, "BLE_BRACELET_BINDED", false);

    	// Only the last image depends on the binding flag; the first four are fixed.
    	pageImages = new int[] { 
    			R.drawable.braceletguide_wear_bracelet,
                R.drawable.braceletguide_collect_sport_data,
                R.drawable.braceletguide_auto_mode,
                R.drawable.braceletguide_collect_sleep_data,
                alreadyCured ? R.drawable.help_debug_3 : R.drawable.braceletguide_sync_data };
        
        pageViews = new ArrayList<ImageView>();
        
        titles = new String[]{
        		getString(R.string.guide_wear_bracelet_title),
        		getString(R.string.guide_collect_sport_data_title),
        		getString(R.string.guide_auto_mode_title),
        		getString(R.string.guide_collect_sleep_data_title),
        		getString(R.string.guide_sync_data_title),
        };
        
        tips = new String[]{
        		getString(R.string.guide_wear_bracelet_msg),
        		getString(R.string.guide_collect_sport_data_msg),
        		getString(R.string.guide_auto_mode_msg),
        		getString(R.string.guide_collect_sleep_data_msg),
        		alreadyCured?"打开应用后，APP会自动同步运动睡眠数据":getString(R.string.guide_sync_data_msg),
        };
        
        // Page 0's texts are set here; GuidePageChangeListener updates them for later selections.
        title.setText(titles[0]);
        tip.setText(tips[0]);
        
        for (int i = 0; i < pageImages.length; i++) {
            ImageView view = new ImageView(this);
            // Every bitmap is decoded up front, and the ImageViews holding them stay in pageViews
            // for the life of the activity.
            view.setImageBitmap(BitmapUtil.readBitmap(this, pageImages[i]));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            pageViews.add(view);
        }

        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(new GuidePagerAdapter());
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    private void bindViews() {
        tip = (TextView) findViewById(R.id.tip_text);
        title = (TextView) findViewById(R.id.title);
        closeButton = (ImageButton) findViewById(R.id.close);
        backButton = (ImageButton) findViewById(R.id.back);
        nextButton = (Button) findViewById(R.id.next);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        
        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }
    
    @Override
    public void onBackPressed() {
    	// Back is routed through the close button, which finishes without opening the home page.
    	closeButton.performClick();
    }

    private class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int arg0) {
            currentPage = arg0;
            title.setText(titles[arg0]);
            // From this point on, tips are parsed as HTML before display.
            tip.setText(Html.fromHtml(tips[arg0]));
            
            // With five pages, index 4 shows the complete label instead of next.
            if (arg0 == pageViews.size() - 1) {
                nextButton.setText(R.string.common_complete);
            } else {
                nextButton.setText(R.string.common_next_step);
            }

            if (arg0 == 0) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            if (currentPage != 0) {
                viewPager.setCurrentItem(currentPage - 1);
            }
            break;
        case R.id.next:
            if (currentPage != pageViews.size() - 1) {
                viewPager.setCurrentItem(currentPage + 1);
            } else {
                // The launch intent's flags choose the exit: 1 opens HomepageActivity and then
                // finishes; 2 and any other value act like close.
                switch (getIntent().getFlags()) {
                case 1:
                    startActivity(new Intent(activity, HomepageActivity.class));
                    finish();
                    break;
                case 2:
                    closeButton.performClick();
                    break;
                default:
                    closeButton.performClick();
                    break;
                }
            }
            break;
        case R.id.close:
            finish();
            break;

        default:
            break;
        }
    }

    class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count comes from pageImages while instantiateItem reads pageViews; both hold one
            // entry per image.
            return pageImages.length;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            // The same ImageView objects are handed out each time, so isViewFromObject can compare
            // by identity.
            return pageViews.get(position);
        }

        /**
         * Only detaches the view from the pager; it stays in pageViews and is added again when the
         * page returns.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
