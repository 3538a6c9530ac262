/*
 * Runs a two-way audio link to a bracelet: a command frame is encoded into 8-bit PCM at 44100 Hz
 * and played at full music-stream volume, and the reply, recorded as 16-bit PCM, is decoded and
 * checksum-checked. init must succeed before send; it acquires the audio manager, recorder, two
 * playback tracks and a poll thread, and release frees them and restores the saved volume. send
 * and the poll thread meet on the PollThread.class monitor: send requests a flush and waits, and
 * the capture that onReceive copies into receiveBuffer is then decoded by parseReceived. Wave,
 * mode, parse and timing settings are read from and written to ProtocolConfig's static fields.
 */
package com.belrevex.lepao.community;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.util.LinkedList;

import lombok.SneakyThrows;

@SuppressLint("NewApi")
public class AudioChannel {

    private AudioManager audioManager = null;
    private AudioRecord recorder = null;
    private AudioTrack streamTrack = null;
    private AudioTrack staticTrack = null;
    /**
     * Volatile so the thread calling send sees whichever poll thread init or release last set.
     */
    private volatile PollThread pollThread = null;

    /**
     * -1 means nothing is saved: initAudioManager fills both, send raises the stream to maxVolume,
     * and release restores savedVolume and resets both to -1.
     */
    private int savedVolume = -1;
    private int maxVolume = -1;

    /**
     * Minimum buffer sizes for the recorder's and tracks' formats; the requested buffer sizes are
     * rounded up to multiples of these.
     */
    private static final int minRecordBufferSize = AudioRecord.getMinBufferSize(
            44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private static final int minTrackBufferSize = AudioTrack.getMinBufferSize(
            44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);

    /**
     * Holds the encoded waveform at one byte per sample, so 81920 bytes is about 1.86 s at 44100
     * Hz; encodedLength counts the bytes in use.
     */
    private byte[] sendBuffer = new byte[1024 * 80]; //big enough
    /**
     * Room for 441000 samples, 10 s of mono capture; onReceive copies into it from index 0, and
     * receivedLength counts the valid samples, with zero or a negative value marking a failed
     * capture.
     */
    private short[] receiveBuffer = new short[44100 * 10]; //big enough
    /**
     * Decoded reply bytes; the parser never writes past its 5011 entries.
     */
    private byte[] parseBuffer = new byte[5011]; // big enough
    private int encodedLength;
    private int receivedLength;

    /**
     * sending rejects a second send while one is in flight; initialized is set only at the end of
     * a successful init and cleared first in release.
     */
    private volatile boolean sending = false;
    private volatile boolean initialized = false;
    /**
     * Set through setBraceletPlugged; send refuses to run while it is false.
     */
    private volatile boolean braceletPlugged;

    /**
     * Static tracks retired by playStatic after playing; they stay unreleased until more than six
     * are held, and then the oldest is released.
     */
    private LinkedList<AudioTrack> trackPool = new LinkedList<>();

    private static AudioChannel instance;
    /**
     * Counts plays on the current static track; playStatic resets it to 0 whenever it swaps in a
     * fresh track.
     */
    static volatile int trackSwitchCount = 0;

    /**
     * Creates the single instance on the first call; later calls return that same object.
     */
    public static AudioChannel getInstance() {
        if (instance == null) {
            instance = new AudioChannel();
        }
        return instance;
    }

    private AudioChannel() {
    }
    
    @SneakyThrows
    public boolean init(Context context){
    	// The lock is held for the whole setup so two init calls cannot interleave; a repeated
    	// init first releases everything the earlier one acquired.
    	synchronized(this) {
    		if(initialized){
    			release();
    		}
	    	
	        // Order matters: initTracks refuses to run without the audio manager, and
	        // startRecording needs the recorder built just before it.
	        if (!initAudioManager(context)) {
	        	Log.d( "KILL", "[LepaoProtocolImpl2] Can't init Manager" );
	            LPException e = new LPException(-1);
	            e.addMsg("msg", "Can't init AudioManager");
	            throw e;
	        }
	
	        if (!initRecorder(ProtocolConfig.audioSource)) {
	        	Log.d( "KILL", "[LepaoProtocolImpl2] Can't init Recorder" );
	            LPException e = new LPException(-1);
	            e.addMsg("msg", "Can't init AudioRecorder");
	            e.addMsg("ToUser", "请先关闭其它录音设备，重启程序");
	            throw e;
	        }
	
	        // From this step on, each failure calls release before throwing, so the saved volume
	        // is restored and the recorder is freed.
	        if (!startRecording()) {
	        	release();
	        	Log.d( "KILL", "[LepaoProtocolImpl2] Can't start Recorder" );
	            LPException e = new LPException(-1);
	            e.addMsg("msg", "Can't start AudioRecord");
	            e.addMsg("ToUser", "请先关闭其它录音设备，重启程序");
	            throw e;
	        }
	
	        if (!initTracks()) {
	        	release();
	        	Log.d( "KILL", "[LepaoProtocolImpl2] Can't init Track" );
	            LPException e = new LPException(-1);
	            e.addMsg("msg", "Can't init AudioTrack");
	            e.addMsg("ToUser", "无法初始化播放器");
	            throw e;
	        }
	
	        // The poll thread starts last, when the recorder is already recording and both tracks
	        // exist.
	        if (!startPollThread()) {
	        	release();
	        	Log.d( "KILL", "[LepaoProtocolImpl2] Can't init pollThread" );
	            LPException e = new LPException(-1);
	            e.addMsg("msg", "Can't init PollThread");
	            e.addMsg("ToUser", "无法初始化录音线程");
	            throw e;
	        }
	        
	        // Reached only when every step succeeded; a failing step throws rather than returning
	        // false.
	        initialized = true;
	        return true;
    	}
    }

    /**
     * A null context keeps any audio manager left from an earlier init; the method returns false
     * only when none is available.
     */
    private boolean initAudioManager(Context context) {
        if (null != context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (null != audioManager){
            // Saves the volume so release can restore it after send forces maximum volume.
            savedVolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        return null != audioManager;
    }

    private boolean initRecorder(int audioSource) {
        // Any previous recorder is released before a new one claims the input.
        if (recorder != null) {
            recorder.release();
        }
        // The recorder asks for 8192 bytes rounded up to a multiple of the minimum: with a minimum
        // of 3584 bytes, (8192 + 3583) / 3584 = 3, giving 10752 bytes.
        int realSrc;
        // A config value of 1 selects voice recognition; 0 and any unknown value fall back to the
        // microphone.
        switch (audioSource) {
        case 0:
        default:
          realSrc = MediaRecorder.AudioSource.MIC;
          break;
        case 1:
          realSrc = MediaRecorder.AudioSource.VOICE_RECOGNITION;
          break;
        }
        
        // buffer rounded up to a multiple of the minimum buffer size
        recorder = new AudioRecord(realSrc, 
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                (8 * 1024 + minRecordBufferSize - 1) / minRecordBufferSize * minRecordBufferSize);
        
        // A recorder that did not reach the initialized state is dropped, so later null checks
        // treat it as absent.
        if (null == recorder || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder = null;
            return false;
        }
        return true;
    }

    /**
     * Starts only a recorder that is initialized and not yet recording, then reports success from
     * the recording state actually reached.
     */
    private boolean startRecording() {
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            if (AudioRecord.RECORDSTATE_RECORDING != recorder.getRecordingState()) {
                recorder.startRecording();
            }
            return AudioRecord.RECORDSTATE_RECORDING == recorder.getRecordingState();
        }
        return false;
    }

    @SuppressLint("NewApi")
    private boolean initTracks() {
        // Tracks are built only once the audio manager exists, which init's order guarantees.
        if (null == audioManager) {
            return false;
        }

        if (null != streamTrack) {
            streamTrack.release();
        }

        // Stream track, used whenever transmitMode is not STATIC_TRANSMIT. The 20600-byte request
        // is rounded up, so a 4096-byte minimum gives (20600 + 4095) / 4096 = 6 buffers, i.e.
        // 24576 bytes, each byte being one 8-bit mono sample.
        streamTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_8BIT, (20600 + minTrackBufferSize - 1) / minTrackBufferSize * minTrackBufferSize, AudioTrack.MODE_STREAM);

        if (null == streamTrack || streamTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            streamTrack = null;
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { // API level 9
            streamTrack.attachAuxEffect(0);//移除先前附加的效果。
            streamTrack.setAuxEffectSendLevel(0);//设置发送到辅助效果引擎的音频量。压根是要去除效果
        }
        // Both channels play at 0.9 of full gain; send separately raises the stream volume itself
        // to its maximum.
        streamTrack.setStereoVolume(0.9f, 0.9f);

        //static track
        if (null != staticTrack) {
            staticTrack.release();
        }
        // Static track with the same format and size, used when transmitMode is STATIC_TRANSMIT;
        // playStatic replaces it with a fresh one after each play.
        staticTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_8BIT, (20600 + minTrackBufferSize - 1) / minTrackBufferSize * minTrackBufferSize, AudioTrack.MODE_STATIC);
        if (null == staticTrack || staticTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            staticTrack = null;
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            staticTrack.attachAuxEffect(0);
            staticTrack.setAuxEffectSendLevel(0);
        }
        staticTrack.setStereoVolume(0.9f, 0.9f);
        // Both tracks are non-null here, since each failed build returned false above.
        return streamTrack != null && staticTrack != null;
    }

    private boolean startPollThread() {
        // An old poll thread is stopped and given 200 ms before it is dropped; an interrupted
        // sleep is only logged.
        if (pollThread != null) {
            pollThread.stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pollThread = null;
        }

        // pollLoop runs on a new unnamed thread, and the method reports true once that thread is
        // started.
        pollThread = new PollThread();
        if (pollThread != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pollThread.pollLoop();
                }
            }).start();
        }
        return null != pollThread;
    }

    public void release() {
    	// Cleared first, so a send begun after this line fails its initialized check.
    	initialized = false;
    	if(pollThread != null){
    		pollThread.stop();
            try {
    			Thread.sleep(200);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
			pollThread = null;
		}
    	
        // savedVolume is set only once audioManager exists, so audioManager is non-null here; the
        // level saved at init is restored.
        if (savedVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            savedVolume = -1;
            maxVolume = -1;
        }
        // Each resource is released and nulled, so a second release call finds nothing more to
        // free.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (streamTrack != null) {
            streamTrack.release();
            streamTrack = null;
        }

        if (staticTrack != null) {
            staticTrack.release();
            staticTrack = null;
        }
    }

    public void setBraceletPlugged(boolean isPlugged) {
        // The flag gates send, and the same value is passed to the poll thread's setPaused when
        // one exists.
        braceletPlugged = isPlugged;
        if(pollThread != null)
        	pollThread.setPaused(isPlugged);
    }

    public boolean isBraceletPlugged() {
        return braceletPlugged;
    }


    @SneakyThrows
    public byte[] send(byte[] frame) {     // Data 包含完整帧的数据

    	// Sends one complete frame and blocks until the poll thread hands over a capture, then
    	// returns the decoded, checksum-checked reply. Checks run in order: unplugged fails with
    	// -3, not initialized with -1, and busy with -3.
    	Log.d( "KILL", "[AudioWrapper::send] enter" );
    	
        if (!braceletPlugged) {
            LPException e = new LPException(-3);
            e.addMsg("ToUser", "未插入手环，无法通信");
            throw e;
        }
        
        //初始化不完成
        if (!initialized) {
            LPException e = new LPException(-1);
            e.addMsg("ToUser", "通信资源未初始化成功，无法通信，请尝试插拔手环");
            throw e;
        }
        //正在发送
        if (sending) {
			Log.d( "KILL", "[AudioWrapper::send] send busy" );
            LPException e = new LPException(-3);
            e.addMsg("msg", "Send Busy");
            throw e;
        }
        // Set before any encoding; the catch and the finally both clear it, so every exit, normal
        // or thrown, frees the way for the next send.
        sending = true;

        Log.d("KILL", ByteConverter.toHexString(frame,0,frame.length));
        
        try {
            // ProtocolConfig.waveMode picks the encoder, which fills sendBuffer and returns the
            // length used; any other mode throws.
            if (ProtocolConfig.waveMode == ProtocolConfig.PHASE_WAVE) {
                encodedLength = PhaseEncoder.encodeCommand(frame, sendBuffer);
            } else if(ProtocolConfig.waveMode == ProtocolConfig.TONE_WAVE){
                encodedLength = ToneEncoder.encodeToneCommand(frame, sendBuffer);
            } else {
                LPException e = new LPException(-3);
                e.addMsg("msg", "不支持通讯方式" + ProtocolConfig.waveMode);
                throw e;
            }
            if (encodedLength <= 0) {
                LPException e = new LPException(-3);
                e.addMsg("msg", "无法生成波形数据");
                e.addMsg("cmd", ByteConverter.toHexString(frame,0,frame.length));
                throw e;
            }
            // The play time minus 50 ms, where encodedLength is a sample count: 22050 bytes give
            // 22050 * 1000 / 44100 - 50 = 450 ms.
            ProtocolConfig.playbackDelayMs = encodedLength * 1000 / 44100 - 50;
            // Expected reply length in bytes. A frame starting with 2 expects 2 + 2 + 2 * frame[3]
            // + 2, with the data part at least 2, so frame[3] = 5 gives 16; a frame starting 0, 15
            // expects 70; any other frame expects 20.
            int totalByte = 20;
            if (frame[0] == 2){
                int dataLen = frame[3] * 2;
                if(dataLen < 2){
                    dataLen = 2;
                }
                totalByte = 2+2+dataLen+2;
            }else{
                if (frame[0] == 0
                        && frame[1] == 15){
                    totalByte = 70;
                }else {
                	totalByte = 20;
                }
            }
            // Each byte takes 88 samples (NativeParse.SAMPLES_PER_BYTE), so 20 bytes give
            // sendLengthBytes = 1000 + 1760 = 2760 and sendWaitMs = 1760 * 1000 / 44100 + 200 =
            // 239.
            ProtocolConfig.sendLengthBytes = 1000+(totalByte*88);
            ProtocolConfig.sendWaitMs = totalByte*88*1000/ 44100 +200;
            // The listener ignores focus changes; it serves only as the key for abandoning focus
            // in the finally below.
            AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
            // Failing to gain focus throws -7 before any volume or mode change, so there is
            // nothing to undo.
            if (AudioManager.AUDIOFOCUS_REQUEST_FAILED == audioManager.
                    requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
            	Log.d( "KILL", "[AudioWrapper::send] Can't focus" );
            	LPException e = new LPException(-7);
            	e.addMsg("msg", "Can't get focus");
            	e.addMsg("ToUser", "无法获得音频播放焦点，可能其它程序在播放音乐");
            	throw e;
            }
            // Full volume is forced so the device can hear the signal; release restores the saved
            // level.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            }

            // Mode and solo are changed only for the playback, and the finally puts them back even
            // if playback throws; the raised volume is restored later, by release.
            int savedAudioMode = audioManager.getMode();
                audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(false); // always unmute
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true); // pause other music
            try {
                if (ProtocolConfig.transmitMode == ProtocolConfig.STATIC_TRANSMIT) {
                    playStatic(sendBuffer, encodedLength);
                } else {
                    playStream(sendBuffer, encodedLength);
                }
            } finally {
                audioManager.setMode(savedAudioMode);
                audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
                audioManager.abandonAudioFocus(focusListener);
            }

            //listen to ack
            if (pollThread == null) {
				LPException e = new LPException(-7);
				e.addMsg("msg", "poll thread is null");
				e.addMsg("ToUser", " ");
                throw e;
            }
        	// The flush is requested after playback ends, so the capture that follows holds the
        	// reply rather than the sent signal. It is requested holding the lock the poll thread
        	// notifies under, so a quick reply cannot be handed over before this thread waits.
            synchronized (PollThread.class) {
                pollThread.requestFlush();
                try {
                    Log.d( "KILL", "Thread " + Thread.currentThread().getId() + " wait ");
                    // The wait has no timeout; only a notify on PollThread.class or an interrupt
                    // ends it.
                    PollThread.class.wait();
                } catch (InterruptedException e) {
                    Log.d( "KILL", "Thread " + Thread.currentThread().getId() + " exception active ");
					sending = false;
                    e.printStackTrace();
                }
            }
            // Reached after a notify or an interrupt; parseReceived reads whatever receiveBuffer
            // and receivedLength onReceive left there.
            Log.d( "KILL", "Thread " + Thread.currentThread().getId() + " notify active ");
            return parseReceived();
        } catch (LPException e) {
        	sending = false;
			throw e;
        } finally {
        	sending = false;
        }
    }

    @SneakyThrows
    private void playStream(byte[] outBuffer, int len) {
        int outBufferLength = len;
        
        // A track left playing is stopped first. In stream mode write blocks until the whole
        // buffer is queued, and stop then lets the queued audio finish playing.
        if (streamTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            streamTrack.stop();
        }
        streamTrack.play();
        
        int written = streamTrack.write(outBuffer, 0, outBufferLength);
        // A short write throws -7, with both counts in the message.
        if (written != outBufferLength) {
                LPException e = new LPException(-7);
                e.addMsg("msg", "stream write " + written + " != " + outBufferLength);
                throw e;
        }
		streamTrack.stop();
    }

    @SneakyThrows
    @SuppressLint("NewApi")
	private boolean playStatic(byte[] outBuffer, int len) {
        
        // A null track throws -4 and an uninitialized one throws -7, both before anything is
        // written.
        if (null == staticTrack) {
			LPException e = new LPException(-4);
			e.addMsg("msg", "static tarck is null!");
            throw e;
        }
        if (staticTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			LPException e = new LPException(-7);
			e.addMsg("msg", "static uninit but play!");
            throw e;
        }

        // A track that is still playing is stopped and rewound before new data is written.
        if (staticTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            staticTrack.stop();
            staticTrack.setPlaybackHeadPosition(0);
        }

        int written;
        int outBufferLength = len;
        // In static mode, write loads the data into the track's buffer; sound starts only with
        // play below.
        written = staticTrack.write(outBuffer, 0, outBufferLength);
        if (written != outBufferLength) {
            LPException e = new LPException(-7);
            e.addMsg("msg", "static write " + written + " != " + outBufferLength);
            throw e;
        }
        // Rewinds to the start. trackSwitchCount is read and then incremented, so the first play
        // on a track (count 0) skips reloadStaticData, and any later play reloads the data.
        staticTrack.setPlaybackHeadPosition(0);
        if ((trackSwitchCount++) > 0) {
        	staticTrack.reloadStaticData();
        }
        staticTrack.play();
        // After the increment the count is at least 1, so every play is followed by building a
        // fresh static track. On success the played track goes into trackPool and the count
        // returns to 0; if the fresh track fails, it is released and the old track stays, to be
        // reloaded on the next call.
        if (trackSwitchCount >= 1) {
            int adjBufferSize = (20600 + minTrackBufferSize - 1) / minTrackBufferSize * minTrackBufferSize;
            AudioTrack newTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_8BIT, adjBufferSize, AudioTrack.MODE_STATIC);
            if (newTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                newTrack.release();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    newTrack.attachAuxEffect(0);
                    newTrack.setAuxEffectSendLevel(0);
                }
                newTrack.setStereoVolume(0.9f, 0.9f);
                trackPool.add(staticTrack);
                staticTrack = newTrack;
                trackSwitchCount = 0;
                // Adding the seventh retired track pushes the oldest out of the pool, and that
                // track is released.
                if (trackPool.size() > 6) {
                    AudioTrack toBeRemoved = trackPool.getFirst();
                    toBeRemoved.release();
                    trackPool.removeFirst();
                }
            }
        }
        // Always true when it returns; every failure throws instead.
        return true;
    }

    /**
     * Reads only while recording and otherwise returns 0; a positive result is the number of
     * samples read, and AudioRecord's negative error codes are passed through unchanged.
     */
    public int readRecorded(short[] buffer, int offset, int maxLength) {
        int rec = 0;
        if ((recorder != null)  &&(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
            rec = recorder.read(buffer, offset, maxLength);
        }
        return rec;
    }

    public void onReceive(short[] rawData, int offset, int dataLen) {
        Log.d("KILL", "copy recv " + dataLen);
    	// The length is stored even when it is zero or negative, and parseReceived turns those
    	// values into errors; only a positive length is copied, and it must fit the 441000-sample
    	// receiveBuffer.
    	receivedLength = dataLen;
        if (receivedLength > 0) {
            System.arraycopy(rawData, offset, receiveBuffer, 0, dataLen);
    	}
    }

    @SneakyThrows
    private byte[] parseReceived() {
        // A negative length throws -10 and zero throws -1, both before any decoding.
        if (receivedLength < 0){
			LPException e = new LPException(-10);
			e.addMsg("ToUser", "通信过程中拔掉了手环"); 
            throw e;
        }
        if (receivedLength == 0) {
			LPException e = new LPException(-1);
			e.addMsg("ToUser", "录音资源未初始化成功"); 
            throw e;
        }

        // The extremes feed only the log line below.
        short max = 0;
        short min = 0;
        for (int i = 0; i < receivedLength; i++) {
            if (receiveBuffer[i] > max) {
                max = receiveBuffer[i];
            }
            if (receiveBuffer[i] < min) {
                min = receiveBuffer[i];
            }
        }
        // NativeParse.parse finds the reply's preamble, decodes the bytes into parseBuffer with
        // the bit polarity set by parseMode, and returns how many it decoded, or 0 if it found
        // none.
        int outLen = NativeParse.parse(receiveBuffer, receivedLength, parseBuffer, ProtocolConfig.parseMode);
        Log.d("KILL", "Parse dataLen:" + receivedLength + " outLen:" + outLen + " max : " + max + " min:" + min);
        // Fewer than 7 bytes, or a count that ByteConverter rejects against length byte 1, throws
        // -11 with the raw samples attached; with dumpRawData set, they are also saved to a file
        // named after the device model and the time.
        if (outLen <= 6 || !ByteConverter.isValidFrame(parseBuffer[1], outLen)) {      //fault tolerance   or
            if(ProtocolConfig.dumpRawData) {
                String filename = android.os.Build.MODEL + "-" + System.currentTimeMillis();
                SampleWriter.saveSamples(receiveBuffer, receivedLength, filename);
                Log.e("KILL", "rawLen " + receivedLength );
                Log.e("KILL", "dataType " + ProtocolConfig.dataType );
             }
	        LPException e = new LPException(-11);
			e.addMsg("dataType", ProtocolConfig.dataType+"");
			e.addMsg("outLen", outLen + ""); 
			e.addMsg("rawLen", receivedLength + ""); 
			e.addMsg("rawData", ByteConverter.toHexString(receiveBuffer, 0, receivedLength));
			throw e;
        }

        int pos = 0;
        // The last two bytes hold a big-endian checksum of everything before them: bytes 0x01,
        // 0x2C read as 300 and must equal the computed sum, otherwise -12 is thrown.
        int sum = ByteConverter.checksum(parseBuffer, 0, outLen - 2);
        int value2 = ((parseBuffer[outLen - 2] & 0xff) << 8) | (parseBuffer[outLen - 1] & 0xff);
        if (sum != value2) {
            LPException e = new LPException(-12);
			e.addMsg("parseData", ByteConverter.toHexString(parseBuffer, 0, outLen)); 
			e.addMsg("rawData", ByteConverter.toHexString(receiveBuffer, 0, receivedLength)); 
			throw e;
        }
        // Returns a copy of exactly outLen bytes, so parseBuffer can be reused for the next reply.
        byte[] data = new byte[outLen];
        while (pos < outLen) {
            data[pos] = parseBuffer[pos];
            pos++;
        }
        return data;
    }


}
