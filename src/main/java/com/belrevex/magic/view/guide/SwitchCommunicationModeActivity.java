/*
 * Steps through five inflated pages that explain switching the communication mode, in a ViewPager
 * with previous and next buttons. The selected index, kept in currentPage by StepPageListener,
 * drives both buttons. On the last page, next becomes a feedback action that opens a mail app with
 * a preset address, subject and body. If no app can take the request, a warning dialog is shown
 * instead. The activity stays open in both cases.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.view.personalSport.ViewListPagerAdapter;

import java.util.ArrayList;

public class SwitchCommunicationModeActivity extends Activity implements
        View.OnClickListener {
    private ImageButton backButton;
    private ViewPager viewPager;
    private Button nextButton;
    private ImageButton prevButton;
    private ArrayList<View> pages;
    private int currentPage;
    private Activity activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_communication_mode);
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
        nextButton = (Button) findViewById(R.id.next_step);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        inflatePages();
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(new ViewListPagerAdapter(pages));
        viewPager.setOnPageChangeListener(new StepPageListener());
    }

    private void inflatePages() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View page01 = inflater.inflate(R.layout.switch_communication_mode_01, null);
        View page02 = inflater.inflate(R.layout.switch_communication_mode_02, null);
        View page03 = inflater.inflate(R.layout.switch_communication_mode_03, null);
        View page04 = inflater.inflate(R.layout.switch_communication_mode_04, null);
        View page05 = inflater.inflate(R.layout.switch_communication_mode_05, null);
        
        // The cast holds only if the layout's text is plain, so that getText returns a String for
        // Html.fromHtml to parse.
        TextView tipTextView = (TextView) page05.findViewById(R.id.tip_text);
        String tipText = (String) tipTextView.getText();
        tipTextView.setText(Html.fromHtml(tipText));
        
        View[] pageViews = new View[] {
                page01, page02, page03, page04, page05
        };
        pages = new ArrayList<View>();
        for (int i = 0; i < pageViews.length; i++) {
            pages.add(pageViews[i]);
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.prev_step:
            if (currentPage == 0) {
                // Returning here ends the handler just as break would, so previous on the first
                // page does nothing.
                return;
            }
            viewPager.setCurrentItem(currentPage - 1);
            break;
        case R.id.next_step:
            // With five pages, next on indices 0 to 3 advances one page, and on index 4 it opens
            // the mail request, which can be repeated with each tap.
            if (currentPage != pages.size() - 1) {
                viewPager.setCurrentItem(currentPage + 1);
                break;
            }
            sendFeedbackMail();
            break;
        default:
            break;
        }
    }

    private void sendFeedbackMail() {
        try {
            // ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and startActivity
            // throws when none is installed.
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:feedback@support.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_mail_subject));
            data.putExtra(Intent.EXTRA_TEXT, getString(R.string.help_mail_text));
            startActivity(data);
        } catch (Exception e) {
            e.printStackTrace();
            CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder.setTitle(R.string.common_warm_tip);
            builder.setMessage(R.string.help_default_mail_account_not_found);
            // Passing a null listener gives the confirm button no extra action of its own.
            builder.setPositiveButton(R.string.common_confirm, null);
            builder.show();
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
            if (arg0 == pages.size() - 1) {
                // The last page relabels next as the mail action, and any other page restores the
                // next-step label.
                nextButton.setText(R.string.help_debug_email);
            } else {
                nextButton.setText(R.string.common_next_step);
            }
            if(arg0 == 0){
                // INVISIBLE rather than GONE keeps the button's space, so the layout doesn't shift
                // on the first page.
                prevButton.setVisibility(View.INVISIBLE);
            } else{
                prevButton.setVisibility(View.VISIBLE);
            }
        }

    }
}
