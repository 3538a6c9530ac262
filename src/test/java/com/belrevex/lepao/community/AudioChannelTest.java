package com.belrevex.lepao.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The reply decoder and the failures a command can meet on the jack, against the simulated
 * bracelet.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest {

    private AudioBracelet bracelet;
    private ProtocolHandler protocol;

    @Before
    public void plugIn() {
        bracelet = BraceletJack.plugIn(new AudioBracelet());
        protocol = new ProtocolHandler();
        protocol.init(RuntimeEnvironment.getApplication());
        protocol.setPaused(true);
    }

    @After
    public void release() {
        BraceletJack.release();
    }

    @Test
    public void decoderReadsTheReplyInEitherPolarity() {
        byte[] reply = new byte[20];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = (byte) (i * 37 + 0x5A);
        }
        reply[1] = 20;
        byte[] out = new byte[5011];
        short[] wave = bracelet.modulate(reply);
        assertEquals(20, NativeParse.parse(wave, wave.length, out, 0));
        assertArrayEquals(reply, Arrays.copyOf(out, 20));

        bracelet.invertedReply = true;
        wave = bracelet.modulate(reply);
        assertEquals(0, NativeParse.parse(wave, wave.length, out, 0));
        assertEquals(20, NativeParse.parse(wave, wave.length, out, 1));
        assertArrayEquals(reply, Arrays.copyOf(out, 20));
        // the reply starts after the bracelet's lead-in of silence
        assertEquals(2205, NativeParse.getMagicPos(wave, wave.length, 0, NativeParse.MAGIC, 1));
    }

    @Test(timeout = 20000)
    public void failedExchangesThrow() throws Exception {
        bracelet.corruptNextChecksum = true;
        assertFails(-12);
        bracelet.silentCommands = 1;
        assertFails(-11);
        assertEquals("LP-SIM 1.0", protocol.getVersion());
        // each exchange gives back the audio focus it took
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());

        // unplugged while the phone waits for the reply: what HeadsetPlugReceiver does on unplug
        bracelet.silentCommands = 1;
        final AtomicReference<LPException> error = new AtomicReference<LPException>();
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    protocol.getVersion();
                } catch (LPException e) {
                    error.set(e);
                }
            }
        });
        sender.start();
        while (bracelet.heard().size() < 4) {
            Thread.sleep(1);
        }
        protocol.setPaused(false);
        protocol.flush();
        sender.join(5000);
        assertEquals(-10, error.get().getErrCode());
    }

    private void assertFails(int code) {
        try {
            protocol.getVersion();
            fail();
        } catch (LPException e) {
            assertEquals(code, e.getErrCode());
        }
    }
}
