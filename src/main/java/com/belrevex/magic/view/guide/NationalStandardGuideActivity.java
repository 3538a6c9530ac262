/*
 * Walks the user through four inflated instruction pages in a ViewPager, with previous, next and
 * try-again buttons. StepPageListener stores the selected index in currentPage, and the buttons
 * read it to decide the target page. On the last page, next shows a completion label and finishes
 * the activity, and try-again returns to the first page. The last page's tip text is reparsed as
 * HTML.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.view.personalSport.ViewListPagerAdapter;

import java.util.ArrayList;

public class NationalStandardGuideActivity extends Activity implements
        View.OnClickListener {
    private ImageButton backButton;
    private ViewPager viewPager;
    private Button nextButton;
    private Button retryButton;
    private ImageButton prevButton;
    private ArrayList<View> pages;
    private int currentPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.national_standard_guide);
        initTitleBar();
        initPager();
    }

    private void initTitleBar() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title)).setText(R.string.help_switch_com_mode);
    }

    private void initPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        prevButton = (ImageButton) findViewById(R.id.prev_step);
        retryButton = (Button) findViewById(R.id.try_again);
        nextButton = (Button) findViewById(R.id.next_step);
        prevButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        inflatePages();
        // ViewPager raises a limit below 1 to 1, so neighbouring pages still stay attached.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(new ViewListPagerAdapter(pages));
        viewPager.setOnPageChangeListener(new StepPageListener());
    }

    private void inflatePages() {
        View page01 = LayoutInflater.from(this).inflate(R.layout.national_standard_guide_01, null);
        View page02 = LayoutInflater.from(this).inflate(R.layout.national_standard_guide_02, null);
        View page03 = LayoutInflater.from(this).inflate(R.layout.national_standard_guide_03, null);
        View page04 = LayoutInflater.from(this).inflate(R.layout.national_standard_guide_04, null);
        
        TextView tipTextView = (TextView) page04.findViewById(R.id.tip_text);
        // The cast holds only if the layout's text is plain, so that getText returns a String for
        // Html.fromHtml to parse.
        String tipText = (String) tipTextView.getText();
        tipTextView.setText(Html.fromHtml(tipText));
        
        View[] pageViews = new View[] {
                page01, page02, page03, page04
        };
        pages = new ArrayList<View>();
        for (int i = 0; i < pageViews.length; i++) {
            pages.add(pageViews[i]);
        }
    }

    /**
     * currentPage starts at the field default 0 and changes only through onPageSelected.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.prev_step:
            // On the first page, previous does nothing rather than asking for index -1.
            if (currentPage == 0) {
                break;
            }
            viewPager.setCurrentItem(currentPage - 1);
            break;
        case R.id.next_step:
            // With four pages, next on index 3 finishes the activity, and on indices 0 to 2 it
            // moves one page on.
            if (currentPage == pages.size() - 1) {
                finish();
                break;
            }
            viewPager.setCurrentItem(currentPage + 1);
            break;
        case R.id.try_again:
            // Jumps from any page straight to the first; the button is shown only on the last
            // page.
            viewPager.setCurrentItem(0);
            break;
        default:
            break;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The back key closes the screen through the back button's listener, and
            // super.onKeyDown still runs after it.
            backButton.performClick();
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class StepPageListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int arg0) {
            currentPage = arg0;
            // Only the last page shows try-again and the completion label. Leaving it restores the
            // next-step label and removes try-again from the layout.
            if (arg0 == pages.size() - 1) {
                retryButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.common_complete);
            } else {
                retryButton.setVisibility(View.GONE);
                nextButton.setText(R.string.common_next_step);
            }
            if (arg0 == 0) {
                // INVISIBLE rather than GONE keeps the button's space, so the other controls don't
                // shift on the first page.
                prevButton.setVisibility(View.INVISIBLE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
            }
        }

    }
}
