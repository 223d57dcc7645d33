package com.hpplay.component.screencapture.encode;

/**
 * Audio that the caller pushes in with updatePCMData; each block goes to the listener as it comes,
 * with the format, channel mask and sample rate it was pushed with.
 */
public class AudioPcmEncoder extends AudioEncoder {

    @Override
    public void start() {
        isStop = false;
    }

    @Override
    public void updatePCMData(int format, int channelMask, int sampleRate, byte[] pcmData, int offsetInBytes,
            int sizeInBytes) {
        deliver(format, channelMask, sampleRate, pcmData, offsetInBytes, sizeInBytes);
    }
}
