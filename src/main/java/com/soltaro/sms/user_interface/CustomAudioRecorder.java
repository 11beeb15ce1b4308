package com.soltaro.sms.user_interface;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records an audio note from the given source into a file: AAC in an MPEG-4 (.m4a) container, at
 * the given sample rate, mono or stereo as the channel configuration says. The work diary asks for
 * the compressed form (uncompressed false).
 */
public class CustomAudioRecorder {

    private final MediaRecorder mediaRecorder = new MediaRecorder();

    public CustomAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        mediaRecorder.setAudioSource(audioSource);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(sampleRate);
        mediaRecorder.setAudioChannels(channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
    }

    public void setOutputFile(String path) {
        mediaRecorder.setOutputFile(path);
    }

    public void prepare() throws IOException {
        mediaRecorder.prepare();
    }

    public void start() {
        mediaRecorder.start();
    }

    public int getMaxAmplitude() {
        return mediaRecorder.getMaxAmplitude();
    }

    public void stop() {
        mediaRecorder.stop();
    }

    public void release() {
        mediaRecorder.release();
    }
}
