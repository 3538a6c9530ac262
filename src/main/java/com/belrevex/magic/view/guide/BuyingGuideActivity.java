/*
 * Four-page image tour for buying a bracelet, with a row of dot indicators and an embedded web
 * view of the official website that can be opened over the tour and closed again. onCreate
 * resolves the UserMediator and reads the launch intent flags before bindViews, because bindViews
 * shows the enter button only when the flags equal 1. The webVisible field ties the web panel, the
 * back button and onBackPressed together: while the panel is open, back closes it instead of
 * leaving. The buy button is hidden when no user with a nonzero id is returned by the mediator.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.BitmapUtil;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.shop.ShopBraceletDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class BuyingGuideActivity extends BaseActivity implements View.OnClickListener {

    private Activity activity = this;
    private UserMediator userMediator;
    
    private ViewPager viewPager;
    private List<ImageView> pageViews;
    private LinearLayout indicatorLayout;
    private int[] pageImages;
    /**
     * One indicator per page; the enabled one marks the selected page.
     */
    private ImageView[] indicators;
    private int currentPage;
    private ImageButton backButton;
    private TextView officialWebsiteLink;
    
    private RelativeLayout webContainer;
    private WebView webView;
    private Button closeWebButton; 
    /**
     * True while webContainer is shown; back presses then close the panel instead of the activity.
     */
    private boolean webVisible;

    // 启动Intent的flags，为1时显示进入按钮并直接结束界面
    private int intentFlags;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buying_guide);
        
        userMediator = (UserMediator) singletonLocator.getService("userMediator");
        // Must run before bindViews, which reads intentFlags.
        loadIntentFlags();
        bindViews();

        pageImages = new int[] {
                R.drawable.buyingguide_page2, 
                R.drawable.buyingguide_page3,
                R.drawable.buyingguide_page4, 
                R.drawable.buyingguide_page5 };
        
        pageViews = new ArrayList<ImageView>();
        for (int i = 0; i < pageImages.length; i++) {
            ImageView view = new ImageView(this);
            view.setImageBitmap(BitmapUtil.readBitmap(this, pageImages[i]));
            // FIT_XY stretches each image to fill the whole page.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            pageViews.add(view);
        }
        
        indicators = new ImageView[pageViews.size()];
        for (int i = 0; i < pageImages.length; i++) {
            ImageView indicator = new ImageView(this);
            indicator.setImageResource(R.drawable.guide_round);
            indicator.setPadding(5, 5, 5, 5);
            indicatorLayout.addView(indicator);
            // getChildAt(i) returns the indicator just added only if indicatorLayout starts with
            // no children.
            indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
        }

        // Page 0 starts selected; the listener moves the enabled dot on later page changes.
        indicators[0].setEnabled(true);
        for (int i = 1; i < indicators.length; i++) {
            indicators[i].setEnabled(false);
        }
        
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setOnPageChangeListener(new BuyingPageChangeListener());
    }

    private void loadIntentFlags() {
        Intent intent = getIntent();
        intentFlags = intent.getFlags();
    }
    
    private void bindViews() {
        webContainer = (RelativeLayout) findViewById(R.id.rl_lepao_homepage);
        viewPager = (ViewPager) findViewById(R.id.buyingguide);
        webView = (WebView) findViewById(R.id.wv_lepao_homepage);
        indicatorLayout = (LinearLayout) findViewById(R.id.ll_buyingguide_indicator);
        officialWebsiteLink = (TextView) findViewById(R.id.tv_official_website);
        officialWebsiteLink.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.back);
        Button enter = (Button) findViewById(R.id.enter);
        // Example: launched from BraceletActivateGuideActivity with flags 1, the enter button
        // leads to HomepageActivity; for other flags it is removed from the layout.
        if(intentFlags == 1){
        	enter.setOnClickListener(this);
        }else{
        	enter.setVisibility(View.GONE);
        }
        
        Button rightNowButton = (Button) findViewById(R.id.btn_rightnow);
        closeWebButton = (Button) findViewById(R.id.btn_close_lepao_homepage);
        
        backButton.setOnClickListener(this);
        rightNowButton.setOnClickListener(this);
        closeWebButton.setOnClickListener(this);
        
        User user = userMediator.getUser();
        // With no user or a user id of 0, the buy button is made invisible but keeps its space, so
        // the shop cannot be opened.
        if(user == null || user.getId() == 0){
        	rightNowButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
    	// An open web panel is closed first, so one back press never leaves the activity while the
    	// panel is showing.
    	if(webVisible){
    		closeWebButton.performClick();
    	}else{
    		if (intentFlags == 1) { // 直接结束掉界面
    			finish();
    		} else {
    			exitWithAnimation();
    		}
    	}
    }
    
    @Override
	protected void onDestroy() {
		// The web view is detached from its container before its cache is cleared and it is
		// destroyed.
		if (webView != null) {
			webContainer.removeView(webView);
			webView.clearCache(true);
			webView.destroy();
		}
		super.onDestroy();
	}
    
    /**
	 * 带动画退出
	 */
	private void exitWithAnimation() {
		finish();
		// Called right after finish so the exit plays the slide-out-down animation with no enter
		// animation.
		overridePendingTransition(0, R.anim.activity_slide_out_down);
	}
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.back:
			if (intentFlags == 1) { // 直接结束掉界面
				finish();
			} else {
				exitWithAnimation();
			}
			break;
		case R.id.btn_rightnow:
			openBraceletShop();
			break;
		case R.id.tv_official_website:
			showWebsite();
			break;
		case R.id.enter:
			startActivity(new Intent(activity,HomepageActivity.class));
			finish();
			break;
		case R.id.btn_close_lepao_homepage:
			// Undoes showWebsite: the back button returns, the panel hides, webVisible is cleared
			// and the web cache is cleared.
			backButton.setVisibility(View.VISIBLE);
			webContainer.setVisibility(View.GONE);
			webVisible = false;
			webView.clearCache(true);
			break;
		default:
			break;
		}
    }

    private void openBraceletShop(){
    	startActivity(new Intent(this, ShopBraceletDetailActivity.class));
    }
    
	private void showWebsite() {
		// The back button is hidden while the site is shown, so only the close button or the
		// system back key leave the panel.
		backButton.setVisibility(View.INVISIBLE);
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// The page is loaded on every call, but visibility and webVisible change only when the
		// panel was closed.
		webView.loadUrl("http://www.official-site.example");
		if(!webVisible){
			webContainer.setVisibility(View.VISIBLE);
			webVisible=true;
		}
	}

    /**
     * Same identity-based adapter as the other guide pages: views come from pageViews and are
     * matched with ==.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageImages.length;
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
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private class BuyingPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int arg0) {
            // Enables only the dot at the selected index; for example, selecting page 2 of 4
            // enables indicators[2] and disables indicators 0, 1 and 3.
            currentPage = arg0;
            for (int i = 0; i < indicators.length; i++) {
                if (i == arg0) {
                    indicators[i].setEnabled(true);
                } else {
                    indicators[i].setEnabled(false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    }

}
