package com.belrevex.simulator;

import com.belrevex.lepao.community.AudioChannel;
import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.WaveSelector;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Plugs an AudioBracelet into Robolectric's audio: what the app's AudioTracks play reaches it
 * (ShadowAudioTrack), what it says is what the AudioRecord reads (ShadowAudioRecord).
 */
public final class BraceletJack {

    private static ShadowAudioTrack.OnAudioDataWrittenListener listener;

    public static AudioBracelet plugIn(final AudioBracelet bracelet) {
        listener = (track, data, format) -> bracelet.hear(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                return bracelet.read(buf, off, n);
            }
        });
        return bracelet;
    }

    /**
     * Stops the channel and its poll thread, unplugs the bracelet and puts the protocol settings
     * back to their starting values (they are static and outlive a test).
     */
    public static void release() {
        AudioChannel.getInstance().setBraceletPlugged(false);
        AudioChannel.getInstance().release();
        if (listener != null) {
            ShadowAudioTrack.removeAudioDataListener(listener);
            listener = null;
        }
        ShadowAudioRecord.clearSource();
        ProtocolConfig.waveMode = ProtocolConfig.PHASE_WAVE;
        ProtocolConfig.audioSource = 0;
        ProtocolConfig.parseMode = 0;
        ProtocolConfig.selectedWave = 0;
        ProtocolConfig.dataType = 0;
        ProtocolConfig.retryEnabled = false;
        ProtocolConfig.transmitMode = ProtocolConfig.STREAM_TRANSMIT;
        ProtocolConfig.adaptiveEnabled = true;
        ProtocolConfig.adaptiveSelection = true;
        ProtocolConfig.waveSwitchLocked = false;
        ProtocolConfig.mergedPackage = false;
        ProtocolConfig.switchingWave = false;
        WaveSelector.failStreak = 0;
        WaveSelector.retryCountdown = 0;
    }
}
