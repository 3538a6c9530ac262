package com.belrevex.lepao.community;

import android.os.Build;
import android.util.Log;

public class PollThread {

    private short[] audioBuffer = new short[44100 * 10];

    private volatile boolean running = false;
    private volatile boolean flushRequested = false;
    private volatile boolean paused = false;

    private final int stateIdle = 0;
    private final int stateStarted = 1;
    private final int stateDone = 2;

    private final int samplesPer100ms = 4410 * 2;
    private final int samplesPerSecond = samplesPer100ms * 10;

    public PollThread() {
    }

    public void requestFlush() {
        flushRequested = true;
    }

    public void setPaused(boolean isPause) {
        paused = isPause;
    }

    public void stop() {
        running = false;
    }

    /**
     * Blocks the calling thread until stop() is called; a second call while running returns at
     * once. Waiters on PollThread.class are woken after each hand-off and on exit.
     */
    public void pollLoop() {
        if (running) {
            return;
        }
        running = true;

        int totalRecv = 0, processSize = 0, writeIndex = 0, magicPos = 0;
        long startSendTime = -1, endSendTime = -1, recvSumSize = 0, lastLowTime = 0;
        boolean shouldSend = false;
        int state = stateIdle;

        long posCount = 0, nagaCount = 0;
        long posTime = 0;
        while (running) {
            if (paused) {
                // Recorded samples are appended at writeIndex, so audioBuffer must not fill up; a
                // read of zero or less is logged and retried with nothing else done.
                totalRecv = AudioChannel.getInstance().readRecorded(audioBuffer, writeIndex,
                                                                    audioBuffer.length
                                                                                    - writeIndex);
                if (totalRecv <= 0) {
                    Log.e("KILL", "error....recv return " + totalRecv);
                    continue;
                }

                // counting
                if (ProtocolConfig.retryEnabled && !flushRequested && totalRecv > 0) {
                    short lowest = 0, highest = 0;
                    for (int i = writeIndex; i < writeIndex + totalRecv; i++) {
                        if (audioBuffer[i] > highest) {
                            highest = audioBuffer[i];
                        }
                        if (audioBuffer[i] < lowest) {
                            lowest = audioBuffer[i];
                        }

                        if (audioBuffer[i] < -ProtocolConfig.pollIntervalMs) {
                            // Positions are absolute sample counts since the loop began, since
                            // recvSumSize is only added to after this scan.
                            long difTime = i - writeIndex + recvSumSize - lastLowTime;
                            if (difTime < samplesPer100ms) {
                                // not count
                            } else {
                                if (difTime > samplesPerSecond) {
                                    nagaCount = 0;
                                }
                                nagaCount++;
                                lastLowTime = i - writeIndex + recvSumSize;
                            }
                        } else if (audioBuffer[i] > ProtocolConfig.pollIntervalMs) {
                            long difTime = i - writeIndex + recvSumSize - posTime;
                            if (difTime < samplesPer100ms) {
                                // not count
                            } else {
                                if (difTime > samplesPerSecond) {
                                    posCount = 0;
                                }
                                posCount++;
                                posTime = i - writeIndex + recvSumSize;
                            }
                        }
                    }
                    // More than 10 spaced peaks on either side selects dataType 1; the counters
                    // persist across reads, so detection spans several buffers.
                    if (nagaCount > 10 || posCount > 10) {
                        ProtocolConfig.dataType = 1;
                        Log.d("KILL", "=====detect type 1=====" + "thres:"
                                          + ProtocolConfig.pollIntervalMs + " max:" + highest
                                          + " min:" + lowest + " posi:" + posCount + " nega:"
                                          + nagaCount);
                    } else {
                        ProtocolConfig.dataType = 0;
                        Log.d("KILL", "=====detect type 0=====" + "thres:"
                                          + ProtocolConfig.pollIntervalMs + " max:" + highest
                                          + " min:" + lowest + " posi:" + posCount + " nega:"
                                          + nagaCount);
                    }
                }

                // Must follow the scan, which relies on recvSumSize still pointing at the start of
                // this read.
                recvSumSize += totalRecv;
                long curTime = System.currentTimeMillis();

                if (flushRequested) {
                    // sending
                    writeIndex += totalRecv;
                    if (startSendTime == -1) {
                        startSendTime = curTime;
                    }
                    if (state != stateStarted) {
                        // detecting
                        magicPos = NativeParse.getMagicPos(audioBuffer, writeIndex, processSize, 90,
                                                           ProtocolConfig.parseMode);
                        if (magicPos >= 0) {
                            // Keeps 200 samples before the magic position, e.g. magic at 1000
                            // makes processSize 800; positions under 200 start at 0.
                            processSize = (magicPos >= 200) ? (magicPos - 200) : (0);
                            state = stateStarted;
                        } else {
                            // not contain magic, discard data
                            if (state == stateIdle) {
                                // Without magic only the last 200 samples are kept, so a marker
                                // split across reads can still be found next time.
                                if (writeIndex >= 200) {
                                    processSize = writeIndex - 200;
                                } else {
                                    processSize = 0;
                                }
                                // if does not receive magic after delay time, fall back to
                                // start sending data
                                if (startSendTime != -1
                                    && curTime - startSendTime > ProtocolConfig.playbackDelayMs) {
                                    state = stateDone;
                                    endSendTime = curTime;
                                }
                            } else {
                                // do nothing when state is stateDone
                            }
                        }
                    }
                    if (state == stateStarted) {
                        // sending data
                        if (writeIndex - processSize > ProtocolConfig.sendLengthBytes + 30000L) {
                            // magic was found
                            shouldSend = true;
                            ProtocolConfig.deviceType = 0;
                        }
                    } else if (state == stateDone) {
                        //sending command
                        if (curTime - endSendTime > ProtocolConfig.sendWaitMs + 200L) {
                            // no magic within the delay
                            shouldSend = true;
                            ProtocolConfig.deviceType = 1;
                        }
                    }

                    if (shouldSend) {
                        Log.d("KILL", "[PollThread::start] recv " + writeIndex + " "
                                          + (writeIndex - processSize));
                        // The receiver gets the range from processSize up to writeIndex.
                        AudioChannel.getInstance().onReceive(audioBuffer, processSize,
                                                             writeIndex - processSize);
                        if (ProtocolConfig.dumpRawData) {
                            String fileName = Build.MODEL + "+"
                                              + System.currentTimeMillis();
                            SampleWriter.saveSamples(audioBuffer, writeIndex, fileName);
                        }
                        // Resets all per-request state so the next flush starts from an empty
                        // buffer; before the waiting send is woken, as it may request the next
                        // flush at once.
                        shouldSend = false;
                        writeIndex = 0;
                        processSize = 0;
                        startSendTime = -1;
                        endSendTime = -1;
                        state = stateIdle;
                        flushRequested = false;
                        synchronized (PollThread.class) {
                            PollThread.class.notifyAll();
                        }
                    }
                }
            } else {
                // idle: hand over a pending request and reset the receive state
                if (flushRequested) {
                    flushRequested = false;
                    AudioChannel.getInstance().onReceive(audioBuffer, processSize, -1);
                    synchronized (PollThread.class) {
                        PollThread.class.notifyAll();
                    }
                }
                writeIndex = 0;
                processSize = 0;
                startSendTime = -1;
                endSendTime = -1;
                state = stateIdle;
                shouldSend = false;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        synchronized (PollThread.class) {
            PollThread.class.notifyAll();
        }
    }
}
