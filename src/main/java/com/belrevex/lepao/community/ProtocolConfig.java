package com.belrevex.lepao.community;

/**
 * Global, mutable protocol settings shared by the encoder, channel and selector; most fields are
 * written at runtime.
 */
public class ProtocolConfig {
    public static volatile int waveMode;// 0--WAVE 1--TONE
    public static int audioSource = 0;
    public static int parseMode = 0;

    public static int selectedWave = 0;
    public static volatile int dataType = 0;
    
    public static volatile boolean retryEnabled;
    /**
     * Set on every send from the encoded waveform length and the expected reply size.
     */
    public static volatile long playbackDelayMs ;
    public static volatile long sendWaitMs ;
    public static volatile long sendLengthBytes ;
    public static volatile int pollIntervalMs = 1000;

    public static final int STATIC_TRANSMIT = 0;
    public static final int STREAM_TRANSMIT = 1;
    /**
     * WaveSelector can switch this between 0 (static) and 1 (stream) after failures.
     */
    public static int transmitMode = STREAM_TRANSMIT;
    public static int fallbackMode = STREAM_TRANSMIT;

    public static volatile boolean adaptiveEnabled = true;
    public static volatile boolean adaptiveSelection = true;
    
    public static volatile boolean dumpRawData = false;
    /**
     * While true, failures do not change the wave or mode until more than 7 have been counted.
     */
    public static volatile boolean waveSwitchLocked = false;

    /**
     * Set by PollThread at each hand-over: 0 when the reply's magic was found, 1 when the wait
     * ran out without it.
     */
    public static volatile int deviceType;
    /**
     * Set by the sync dialog's one retry: from then on the wave it chose stays, and ProtocolHandler
     * no longer takes the wave from the detected idle signal.
     */
    public static volatile boolean mergedPackage;
    /**
     * True while the sync dialog waits for the wave to switch; the bracelet counts as not
     * connected meanwhile, so no other screen starts a send.
     */
    public static volatile boolean switchingWave;

    public static final int PHASE_WAVE = 0;
    public static final int TONE_WAVE = 1;
}
