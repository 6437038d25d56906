/*
 * Captures 8 kHz 16-bit mono audio on its own thread and passes each chunk to a listener. Callers
 * may set a byte cap with setDuration, then start the thread. reqStop can end the loop from
 * another thread. The recorder is released before the end is reported.
 */
package com.lorvovex.rec.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lorvovex.rec.sdk.utils.LorvoVexException;
import com.lorvovex.rec.sdk.utils.LorvoVexLogger;

public class LorvoVexRecord extends Thread {

    private final String TAG = "LorvoVexRecord";
    private static final int SAMPLE_RATE = 8000;
    private static final int BUFFERLENGTH = 1280;//640 * 2bytes
    /**
     * Volatile so a reqStop call from another thread is seen by the read loop.
     */
    protected volatile boolean stop = false;
    private IACRCloudRecordListener mListener;
    /**
     * Zero means no cap, so onRecording never stops on its own.
     */
    private long mMaxByte = 0;
    private long mByteCount = 0;

    private AudioRecord mAudioRecord = null;

    public LorvoVexRecord(IACRCloudRecordListener listener) {
        mListener = listener;

        this.mMaxByte = 0;
        this.mByteCount = 0;
    }

    public void setDuration(long duration) {
        // 16 bytes per millisecond at 8 kHz, 16-bit mono
        this.mMaxByte = duration * 16;
        this.mByteCount = 0;
    }

    /**
     * Only sets the flag. The loop exits after its current read returns.
     */
    public void reqStop() {
        stop = true;
        this.mByteCount = 0;
    }

    @Override
    public void run() {
        // On init failure only the error callback fires, not onRecordEnd.
        if (!initAudioRecord()) {
            onError(LorvoVexException.toErrorString(2000, "record init error"));
            return;
        }

        try {
            mAudioRecord.startRecording();

            byte[] buffer = new byte[BUFFERLENGTH];
            int readSize = 0;
            int count = 0;
            int maxCount = 10;
            while (!stop) {
                readSize = mAudioRecord.read(buffer, 0, buffer.length);
                if (readSize > 0) {
                    count = 0;
                    // Hands the listener an array sized to the bytes read, so the reused buffer
                    // can be overwritten.
                    byte[] temp = new byte[readSize];
                    System.arraycopy(buffer, 0, temp, 0, temp.length);
                    if (!onRecording(temp)) {
                        break;
                    }
                } else if (readSize <= 0) {
                    // Counts consecutive empty or failed reads. An eleventh in a row reports an
                    // error and ends the loop.
                    count++;
                    if (count > maxCount) {
                        onError(LorvoVexException.toErrorString(2000, "read buffer error!"));
                        stop = true;
                    }
                }
            }
        } catch (Exception e) {
            onError(LorvoVexException.toErrorString(2000, e.getMessage()));
        } finally {
            releaseAudioRecord();
        }

        // Reached after a stop, the cap, read errors or exceptions alike, so onRecordEnd can
        // follow onRecordError.
        onRecordEnd();
    }

    protected boolean initAudioRecord() {
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Keeps the buffer at least 16000 bytes, one second of audio.
            if (min < SAMPLE_RATE * 2) {
                min = SAMPLE_RATE * 2;
            }

            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min);
            // A constructed AudioRecord can still fail to initialize. If it does, it is released
            // here.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                releaseAudioRecord();
                return false;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected void releaseAudioRecord() {
        try {
            if (mAudioRecord != null) {
                LorvoVexLogger.e(TAG, "releaseAudioRecord");
                mAudioRecord.release();
                mAudioRecord = null;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean onRecording(final byte[] temp) {
        mListener.onRecording(temp);
        this.mByteCount += temp.length;
        // The chunk is delivered before the check, so the total overshoots the cap. For example,
        // setDuration(1000) gives 16000 bytes, and with full 1280-byte reads the 13th chunk
        // reaches 16640 and stops the loop.
        if (this.mMaxByte != 0 && this.mByteCount > this.mMaxByte) {
            this.reqStop();
            return false;
        }

        return true;
    }

    protected void onRecordEnd() {
        mListener.onRecordEnd();
    }

    protected void onError(final String error) {
        mListener.onRecordError(error);
    }

}
