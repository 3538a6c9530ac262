package com.belrevex.magic.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.SportDevice;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.view.guide.BraceletActivateActivity;
import com.belrevex.magic.view.guide.BraceletActivationTest;
import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadsetPlugReceiverTest {

    @After
    public void release() {
        BraceletJack.release();
    }

    /**
     * Plugging in on the activation screen starts the protocol, which takes the wave from the
     * bracelet's idle signal (this one clicks: it hears the tone wave only).
     */
    @Test(timeout = 30000)
    public void plugInStartsTheProtocolAndDetectsTheWave() throws Exception {
        MainApplication app = MainApplication.getInstance();
        AudioBracelet bracelet = BraceletJack.plugIn(new AudioBracelet());
        bracelet.toneOnly = true;
        RunningTaskInfo top = new RunningTaskInfo();
        top.topActivity = new ComponentName(app, BraceletActivateActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        final List<Integer> results = new ArrayList<Integer>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getFlags());
            }
        }, new IntentFilter("com.belrevex.magic.action.BAND_INIT_RESULT"));
        HeadsetPlugReceiver receiver = app.getHeadsetReceiver();
        SportDevice protocol = (SportDevice) app.getServiceLocator().getService("protocol");

        receiver.onReceive(app, plug(1));
        assertTrue(protocol.isConnected());
        while (!receiver.isInitFinish) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(85, 87), results);
        assertEquals(1, ProtocolConfig.dataType);
        assertEquals("LP-SIM 1.0", protocol.getVersion());
        assertEquals(ProtocolConfig.TONE_WAVE, ProtocolConfig.waveMode);

        receiver.onReceive(app, plug(0));
        assertFalse(protocol.isConnected());
    }

    /** Pulled out while the wave is still being detected: init is left to the next plug-in. */
    @Test(timeout = 30000)
    public void unplugDuringDetectionLeavesInitUnfinished() throws Exception {
        MainApplication app = MainApplication.getInstance();
        BraceletJack.plugIn(new AudioBracelet());
        BraceletActivationTest.onTop(BraceletActivateActivity.class);
        HeadsetPlugReceiver receiver = app.getHeadsetReceiver();
        receiver.onReceive(app, plug(1));
        receiver.onReceive(app, plug(0));
        Thread.sleep(6500); // past the detection's 6 s
        assertFalse(receiver.isInitFinish);
    }

    private static Intent plug(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1);
    }
}
