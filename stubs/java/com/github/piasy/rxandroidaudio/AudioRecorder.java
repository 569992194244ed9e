// Stand-in for com.github.piasy.rxandroidaudio.AudioRecorder: records into a file through
// android.media.MediaRecorder.
package com.github.piasy.rxandroidaudio;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public final class AudioRecorder {
    private static final AudioRecorder INSTANCE = new AudioRecorder();

    // set from prepareRecord until stopRecord
    private MediaRecorder mRecorder;
    private boolean mIsRecording;
    private long mStartTime;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    /** Stops and releases an earlier recorder first; false when the recorder can't be prepared. */
    public boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder, File file) {
        stopRecord();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(audioSource);
        mRecorder.setOutputFormat(outputFormat);
        mRecorder.setAudioEncoder(audioEncoder);
        mRecorder.setOutputFile(file.getAbsolutePath());
        try {
            mRecorder.prepare();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            return false;
        }
    }

    /** false when nothing is prepared. */
    public boolean startRecord() {
        if (mRecorder == null) {
            return false;
        }
        mRecorder.start();
        mIsRecording = true;
        mStartTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Finishes the file and releases the recorder. Returns the recorded whole seconds, or -1 when
     * nothing was recording or the take was too short for MediaRecorder to finish.
     */
    public int stopRecord() {
        if (mRecorder == null) {
            return -1;
        }
        int seconds = -1;
        if (mIsRecording) {
            try {
                mRecorder.stop();
                seconds = (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
            } catch (RuntimeException e) {
                // MediaRecorder.stop throws when it received no data yet.
                e.printStackTrace();
            }
        }
        mRecorder.release();
        mRecorder = null;
        mIsRecording = false;
        return seconds;
    }
}
