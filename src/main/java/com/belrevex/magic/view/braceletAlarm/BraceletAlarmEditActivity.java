/*
 * Edits one bracelet alarm using an hour wheel, a minute wheel and seven weekday toggles, and
 * hands the result back to the caller. The flags of the starting intent choose the mode: 11 edits
 * the alarm passed in, shows the delete button and presets the controls from it, while 10 creates
 * a new alarm. On save, the time is stored as an index of 30-second steps, (hour * 60 + mins) * 2,
 * along with a weekday bit mask, and the screen returns result 20 for a new alarm or 21 for an
 * edit. A confirmed delete returns 22 with the alarm. readIntent has to run before initControls,
 * because that method reads requestType and alarm.
 */
package com.belrevex.magic.view.braceletAlarm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrevex.magic.R;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class BraceletAlarmEditActivity extends Activity {

    private ImageButton backButton;

    private Button saveButton;

    private Button deleteButton;

    private WheelView hourWheel;

    private WheelView minsWheel;

    /**
     * Index 0 is Sunday and index 6 is Saturday, the same order as Calendar.DAY_OF_WEEK - 1 and as
     * bit i of the cycle mask.
     */
    private ToggleButton[] dayButtons;

    /**
     * Only set from the intent in edit mode. In create mode it stays null until save builds a new
     * one.
     */
    private BraceletAlarm alarm;

    /**
     * The value 10 means create and 11 means edit. With any other value the save button does
     * nothing.
     */
    private int requestType;

    private Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bracelet_alarm_edit_v2);

        readIntent();
        initTopBar();
        initControls();
    }

    private void readIntent() {
        // The request type is carried in the intent flags, not in an extra.
        requestType = getIntent().getFlags();

        if(requestType == 11) {
            alarm = (BraceletAlarm) getIntent().getSerializableExtra("braceletAlarm");
        }
    }

    private void initTopBar() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.alarm_title);

        deleteButton = (Button) findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                builder.setTitle(R.string.common_warm_tip);
                builder.setMessage(R.string.alarm_confirm_to_delete);
                builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // The alarm sent back with result 22 is the one received in edit mode.
                        intent.putExtra("braceletAlarm", alarm);
                        setResult(22, intent);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.show();
            }
        });
    }

    private void initControls() {
        saveButton = (Button) findViewById(R.id.save);

        hourWheel = (WheelView) findViewById(R.id.hour);
        // Hours run from 00 to 23 and minutes from 00 to 59, shown with two digits. Both wheels
        // are cyclic, so scrolling past either end wraps around.
        NumericWheelAdapter hoursAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourWheel.setViewAdapter(hoursAdapter);
        hourWheel.setSoundEffectsEnabled(true);
        hourWheel.setCyclic(true);

        minsWheel = (WheelView) findViewById(R.id.mins);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        minsWheel.setViewAdapter(minAdapter);
        minsWheel.setSoundEffectsEnabled(true);
        minsWheel.setCyclic(true);

        OnWheelClickedListener clickedListener = new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                // Tapping a visible item scrolls the wheel to that item with animation.
                wheel.setCurrentItem(itemIndex, true);
            }
        };

        hourWheel.addClickingListener(clickedListener);
        minsWheel.addClickingListener(clickedListener);

        // Carries a minute wrap into the hour, so 10:59 to :00 gives 11:00 and 10:00 to :59 gives
        // 09:59. The hour is clamped rather than wrapped, so 23:59 rolling over stays at hour 23.
        minsWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView view, int oldValue, int newValue) {
                if(newValue == 0 && oldValue == 59) {
                    hourWheel.setCurrentItem(Math.min(hourWheel.getCurrentItem() + 1, 23));
                } else if(newValue == 59 && oldValue == 0) {
                    hourWheel.setCurrentItem(Math.max(hourWheel.getCurrentItem() - 1, 0));
                }
            }
        });

        dayButtons = new ToggleButton[7];
        // The array is filled by weekday index, not in layout order, so Sunday ends up at index 0.
        dayButtons[1] = (ToggleButton) findViewById(R.id.monday);
        dayButtons[2] = (ToggleButton) findViewById(R.id.tuesday);
        dayButtons[3] = (ToggleButton) findViewById(R.id.wednesday);
        dayButtons[4] = (ToggleButton) findViewById(R.id.thursday);
        dayButtons[5] = (ToggleButton) findViewById(R.id.friday);
        dayButtons[6] = (ToggleButton) findViewById(R.id.saturday);
        dayButtons[0] = (ToggleButton) findViewById(R.id.sunday);

        // Each toggle changes its own text colour when checked or unchecked. The change also fires
        // when edit mode sets the toggles from the stored days.
        for(int i = 0; i < 7; i++) {
            final int buttonIndex = i;
            dayButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        dayButtons[buttonIndex].setTextColor(Color.parseColor("#05C0C5"));
                    } else {
                        dayButtons[buttonIndex].setTextColor(Color.parseColor("#929292"));
                    }
                }
            });
        }

        Calendar calendar = Calendar.getInstance();
        // The current time is formatted, then split on commas, so that indices 3, 4 and 5 give
        // hour, minute and second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy,MM,dd,HH,mm,ss");
        String dateTime = dateFormat.format(calendar.getTime());
        String[] dateSplits =  dateTime.split(",");

        //now is week day index
        final int dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        //now is hour
        int hour = Integer.valueOf(dateSplits[3]);
        //now is mins
        final int mins = Integer.valueOf(dateSplits[4]);
        //now is sec
        final int sec = Integer.valueOf(dateSplits[5]);
        //current time of day in 30-second slots, compared with the chosen time to pick today or tomorrow
        final int slot = (hour * 60 * 60 + mins * 60 + sec) / 30;
        //base on 'hour:mins'
        setWheelsFromTime(hourWheel, minsWheel, slot);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, 07:30 gives (7 * 60 + 30) * 2 = 900, in the same 30-second units as
                // slot.
                int hour = hourWheel.getCurrentItem();
                int mins = minsWheel.getCurrentItem();
                int timeIndex = (hour * 60 + mins) * 2;
                // slot and dayIndex were captured when the screen opened, so the choice between
                // today and tomorrow is made against that moment, not against the time of the tap.
                int cycle = computeCycle(timeIndex, slot, dayIndex);

                Intent intent = new Intent();

                // A new alarm also gets a creation time. An edit keeps the existing creation time
                // and overwrites time, cycle and status.
                switch (requestType) {
                    case 10:
                        alarm = new BraceletAlarm();
                        alarm.setAlertTime(timeIndex);
                        alarm.setCreateTime(System.currentTimeMillis());
                        alarm.setCycle(cycle);
                        alarm.setStatus(1);

                        intent.putExtra("braceletAlarm", alarm);
                        setResult(20, intent);
                        finish();
                        break;
                    case 11:
                        alarm.setAlertTime(timeIndex);
                        alarm.setCycle(cycle);
                        alarm.setStatus(1);

                        intent.putExtra("braceletAlarm", alarm);
                        setResult(21, intent);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });

        if(requestType == 11) {
            deleteButton.setVisibility(View.VISIBLE);

            int alertTime = alarm.getAlertTime();
            // This reverses the save formula: 900 / 2 = 450 minutes gives hour 7 and minute 30.
            // Minutes are set before hours, so any carry that the minute wheel makes is
            // overwritten by the hour set next.
            int hours = alertTime / 2 / 60;
            int minutes = alertTime / 2 % 60;
            minsWheel.setCurrentItem(minutes);
            hourWheel.setCurrentItem(hours);

            // Each stored day flag sets the toggle at the same weekday index.
            boolean[] selectedDays = alarm.calSelectedDays();
            for(int i = 0; i < selectedDays.length; i++) {
                dayButtons[i].setChecked(selectedDays[i]);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The hardware back key is sent through the back button, so it also finishes the
                // screen without setting a result.
                backButton.performClick();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * according to time which bracelet wheels needed, fill the wheels
     * @param hoursWheel hour wheel
     * @param mingWheel  mins wheel
     * @param wheelTime time
     */
    private void setWheelsFromTime(WheelView hoursWheel, WheelView mingWheel, int wheelTime) {
        // wheelTime is in 30-second units. Dividing by 2 gives minutes since midnight, which are
        // then split into hours and minutes. The minutes go first, so that their wheel's carry
        // across 59 and 0 moves no hour that is set after it.
        int hour = wheelTime / 2 / 60;
        // For example, at 14:05:40 slot is (50400 + 300 + 40) / 30 = 1691. Then 1691 / 2 = 845
        // minutes, which gives hour 14 and minute 5.
        int min = wheelTime / 2 % 60;
        mingWheel.setCurrentItem(min);
        hoursWheel.setCurrentItem(hour);
    }

    /**
     * compute the cycle which suits for bracelet
     * @param wheelTime the time
     * @param slot now time (hours * 60 * 60 + mins * 60 + sec) / 30
     * @param dayIndex today's week day index, 0 is sunday
     * @return cycle
     */
    private int computeCycle(int wheelTime, int slot, int dayIndex) {
        // Bits 0 to 6 stand for the checked weekdays, Sunday first. For example, checking Monday
        // and Friday gives 2 | 32 = 34.
        int cycle = 0;

        for(int i = 0; i < dayButtons.length; i++) {
            if(dayButtons[i].isChecked()) {
                cycle = cycle | (1 << i);
            }
        }

        // With no day checked, the alarm becomes one-shot: bit 7 is set, together with the bit for
        // today when the chosen time is later than the opening slot, and for tomorrow otherwise.
        // On a Tuesday (dayIndex 2) at slot 1691, choosing 14:05 (1690) sets bit 3 and gives 136,
        // while 14:06 (1692) sets bit 2 and gives 132. From Saturday, (6 + 1) % 7 wraps the next
        // day to Sunday, bit 0.
        if(cycle == 0) {
            cycle = cycle | (1 << 7);
            if(wheelTime > slot) {
                cycle = cycle | (1 << dayIndex);
            } else {
                cycle = cycle | (1 << ((dayIndex + 1) % 7));
            }
        }

        return cycle;
    }
}
