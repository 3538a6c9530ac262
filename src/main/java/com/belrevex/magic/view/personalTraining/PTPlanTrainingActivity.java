/*
 * Shows the illustration pages of one training. The Training passed in the intent supplies a list
 * of diagrams, and each diagram becomes a web view that loads its image from a per-programme
 * folder on external storage. These pages sit in a ViewPager with a row of indicator dots, and the
 * name and description text below follow the selected page. onCreate must read the intent before
 * building the pages, because createDiagramPage needs programmeType and the mediator. The pager
 * adapter hands out the pre-built web views by index, and onDestroy blanks each of them.
 */
package com.belrevex.magic.view.personalTraining;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.component.webview.ScrollWebView;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.personalTraining.Diagram;
import com.belrevex.magic.model.personalTraining.Training;
import com.belrevex.magic.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class PTPlanTrainingActivity extends BaseActivity {

    private static final String TAG = "PTPlanTrainingActivity";
    private ImageButton backButton;

    private int currentIndex;
    private String programmeType;
    private PersonalTrainingMediator scheduleMediator;
    /**
     * Holds one web view per diagram, indexed like diagramList. The pager adapter, the page
     * listener and onDestroy all read this list.
     */
    private ArrayList<ScrollWebView> webViews;
    private ViewPager diagramPager;
    private ViewGroup indicatorContainer;
    /**
     * Parallel to webViews. onPageSelected resets every dot and then marks the one at the selected
     * index.
     */
    private ImageView[] indicatorDots;
    private BannerViewHelper indicator;
    private List<Diagram> diagramList;

    private TextView nameView;
    private TextView contentView;
    private Diagram currentDiagram;

    private Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pt_plan_training);
        // Must be set before initDiagramViews, because createDiagramPage asks the mediator for the
        // folder name.
        scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");
        readIntentData();
        initViews();
        initDiagramViews();
    }

    private void readIntentData() {
        Intent intent = getIntent();
        programmeType = intent.getStringExtra("programmeType");

        // A missing "training" extra or an empty diagram list makes this method throw, since
        // get(0) needs at least one diagram.
        Training training = (Training) intent.getSerializableExtra("training");
        diagramList = training.getDiagramList();
        // The first diagram fills the name and description views before any page change is
        // reported.
        currentDiagram = diagramList.get(0);
    }

    /**
     * 初始化组件
     */
    public void initViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.title);
        // The title and next button of the shared title bar are hidden on this screen. Only back
        // stays active, and it just finishes the activity.
        title.setVisibility(View.INVISIBLE);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        next.setVisibility(View.INVISIBLE);
    }

    private void initDiagramViews() {
        webViews = new ArrayList<ScrollWebView>();
        diagramPager = (ViewPager) findViewById(R.id.training_diagram_viewpager);
        diagramPager.setFadingEdgeLength(0);

        final int size = diagramList.size();
        int[] pageIds = new int[size];
        indicatorDots = new ImageView[size];
        indicator = new BannerViewHelper(this);
        indicator.initDots(size);
        indicatorContainer = (ViewGroup) findViewById(R.id.training_diagram_indicator);

        String imageName;
        int slashIndex;
        for (int i = 0; i < size; i++) {
            // Only the part after the first slash is kept as the file name, so "images/squat.png"
            // becomes "squat.png". With no slash, indexOf returns -1 and the whole string is kept.
            slashIndex = diagramList.get(i).getImage().indexOf("/");
            imageName = diagramList.get(i).getImage().substring(slashIndex + 1);
            Log.i("PTPlanTrainingActivity.initImageCircleViews", i + "-->" + imageName);

            pageIds[i] = diagramList.get(i).getId();
            webViews.add(createDiagramPage(imageName));
            indicatorDots[i] = indicator.createDot(i);
            // Dots are added in page order through wrapView with 20 and 20, so dot i belongs to
            // page i.
            indicatorContainer.addView(indicator.wrapView(indicatorDots[i], 20, 20));
        }

        // The helper receives the diagram ids in page order, after all dots exist.
        indicator.setPageIds(pageIds);

        diagramPager.setAdapter(new DiagramPagerAdapter());
        diagramPager.setOnPageChangeListener(new DiagramPageChangeListener());

        nameView = (TextView) findViewById(R.id.diagram_name);
        nameView.setText(currentDiagram.getName());

        contentView = (TextView) findViewById(R.id.diagram_content);
        String description = currentDiagram.getDescription();
        Logger.info(TAG, "description = " + description);
        contentView.setText(Html.fromHtml(description));
    }

    private ScrollWebView createDiagramPage(String imageName) {
        int fitInitScale;
        // programmeType is parsed with Integer.valueOf, so a missing or non-numeric extra throws
        // here while the first page is built.
        String dir = scheduleMediator.getPackageDirName(Integer.valueOf(programmeType));
        // The initial zoom is a percentage: 250 dp in pixels, times 100, divided by 573 with
        // integer division. At 750 px this gives 75000 / 573 = 130.
        fitInitScale = DensityUtil.dip2px(this, 250.0F) * 100 / 573;
        // The base URL is the programme folder, so the relative img src in the HTML resolves to a
        // file in that folder.
        String load = "file://" + Environment.getExternalStorageDirectory()
                + "/app_data/pt/" + dir + "/";
        String html = "<html><center><img src=\"" + imageName + "\"></center></html>";

        ScrollWebView webView = new ScrollWebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setInitialScale(fitInitScale);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.loadDataWithBaseURL(load,  html, "text/html", "utf-8", "");
        return webView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy() run");
        ScrollWebView webView;
        // Loading about:blank replaces each diagram before loading stops. The views themselves
        // stay in the list.
        for (int i = 0; i < webViews.size(); i++) {
            webView = webViews.get(i);
            webView.loadUrl("about:blank");
            webView.stopLoading();
        }
    }

    private class DiagramPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int index) {
        }

        @TargetApi(11)
        @Override
        public void onPageScrolled(int index, float arg1, int arg2) {
            // index is the first page shown while the pager scrolls, and only that page's web view
            // is notified.
            ScrollWebView webView = webViews.get(index);
            if (Build.VERSION.SDK_INT >= 11) {
                // From API 11 on, the scale factors cut to whole numbers are passed as both the
                // old and the new coordinates. Older versions pass the view's left and top
                // instead.
                int x = (int) webView.getScaleX();
                int y = (int) webView.getScaleY();
                webView.onScrollChanged(x, y, x, y);
            } else {
                int x = webView.getLeft();
                int y = webView.getTop();
                webView.onScrollChanged(x, y, x, y);
            }
        }

        @Override
        public void onPageSelected(int pageId) {
            currentIndex = pageId;
            indicator.setCurrentPage(pageId);
            nameView.setText(diagramList.get(pageId).getName());
            contentView.setText(Html.fromHtml(diagramList.get(pageId).getDescription()));
            // Every dot is reset first and then only the dot at pageId gets the selected drawable,
            // so a valid pageId leaves exactly one dot highlighted.
            for (int position = 0; position < indicatorDots.length; position++) {

                indicatorDots[position].setBackgroundResource(R.drawable.dot_default);

                if (pageId == position) {
                    indicatorDots[pageId].setBackgroundResource(R.drawable.dot_selected);
                }
            }
        }
    }

    /**
     * This adapter never creates pages. instantiateItem attaches the pre-built web view for a
     * position and returns it as the page key, and isViewFromObject checks that key by identity.
     */
    private class DiagramPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return diagramList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.i(TAG, "destroyItem() run");
            // This only detaches the view. It stays in webViews, so the same instance can be
            // attached again when the page comes back.
            container.removeView(webViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup view, int arg1) {
            view.addView(webViews.get(arg1));
            return webViews.get(arg1);
        }
    }
}
