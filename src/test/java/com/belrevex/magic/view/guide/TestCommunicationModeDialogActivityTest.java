package com.belrevex.magic.view.guide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.receiver.HeadsetPlugReceiver1;
import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestCommunicationModeDialogActivityTest {

    @After
    public void release() {
        BraceletJack.release();
    }

    /**
     * Every scheme is tried on the plugged-in bracelet and the best one is kept: this phone hears
     * the bracelet inverted, so only the schemes with parse mode 1 get through.
     */
    @Test(timeout = 120000)
    public void schemesAreTriedAndTheBestSaved() throws Exception {
        MainApplication app = MainApplication.getInstance();
        AudioBracelet bracelet = BraceletJack.plugIn(new AudioBracelet());
        bracelet.invertedReply = true;
        new HeadsetPlugReceiver1().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));

        TestCommunicationModeDialogActivity activity = Robolectric.buildActivity(TestCommunicationModeDialogActivity.class)
                .setup().get();
        Button done = (Button) activity.findViewById(R.id.center_btn);
        while (!done.getText().equals(activity.getString(R.string.common_complete))) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // a scheme is dropped at its first failed probe
        assertEquals(16 * 2 + 16, bracelet.heard().size());
        assertEquals(3, PreferenceHelper.getInt("local_whiteLevel", -1));
        assertEquals(0, PreferenceHelper.getInt("local_commType", -1));
        assertEquals(0, PreferenceHelper.getInt("local_recordType", -1));
        assertEquals(1, PreferenceHelper.getInt("local_algoType", -1));
        assertEquals(0, PreferenceHelper.getInt("local_waveType", -1));
        assertEquals(1, PreferenceHelper.getInt("local_trackMode", -1));
    }
}
