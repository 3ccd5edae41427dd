/*
 * Plays raw PCM through a streaming AudioTrack. init sizes the buffer to the platform minimum for
 * the given rate, channel and format, then starts playback. After that, each playAudioTrack call
 * queues bytes, and release stops and frees the track. init must come before the other two calls.
 */
package com.p2p.decode;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 播放PCM音频数据（AudioTrack流模式）
 */
public class HNAudioTrack {
    private final int sampleRate;
    private final int channelConfig;
    private final int audioFormat;
    private AudioTrack audioTrack;

    public HNAudioTrack(int sampleRate, int channelConfig, int audioFormat) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }

    public void init() {
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
                bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void playAudioTrack(byte[] data, int offset, int length) {
        audioTrack.write(data, offset, length);
    }

    public void release() {
        audioTrack.stop();
        audioTrack.release();
    }
}
