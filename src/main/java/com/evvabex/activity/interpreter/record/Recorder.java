/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on one background thread and passes each
 * chunk read to a listener. It also reports a log-scaled loudness to the interpreter listener
 * whenever that loudness moves by more than 1. startRecorder sets the volatile flag and submits a
 * task that runs the read loop and then releases the AudioRecord. stopRecorder only clears the
 * flag, so the loop ends after its current read. The same byte array is refilled on every read, so
 * a listener that keeps audio must copy it before returning.
 */
package com.evvabex.activity.interpreter.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Recorder {
    private final static String TAG = "Recorder";
    private ExecutorService mExecutorService;
    /**
     * Written on the caller's thread and read by the worker loop; volatile makes a cleared flag
     * visible to the loop without locking.
     */
    private volatile boolean mIsRecord = false;

    private AudioRecord mAudioRecord;
    /**
     * Reused for every read and handed straight to the listener, so its contents are overwritten
     * on the next chunk.
     */
    private byte[] mBuffer;
    /**
     * 2560 bytes is 1280 16-bit samples, which is 80 ms of audio at 16000 samples per second.
     */
    private final int BUFFER_SIZE = 2560;
    private RecorderLister listener;

    /**
     * Receives the shared buffer plus the number of valid bytes that AudioRecord.read returned for
     * this chunk.
     */
    public interface RecorderLister {
        void recorder(byte[] audioData, int length);
    }

    public Recorder() {
        Logger.d(TAG, "初始化");
        mExecutorService = Executors.newSingleThreadExecutor();
        mBuffer = new byte[BUFFER_SIZE];
    }

    /**
     * Reads the buffer as little-endian 16-bit samples, sums their magnitudes and maps the result
     * to a decibel-like scale. For example, 1280 samples all at 1000 give temp 1280000, then
     * 1280000 / 2560 / 2 = 250, and 10 * log10(251) is about 24.0; silence gives 0. The buffer
     * length must be even, which the fixed 2560 keeps true.
     */
    private double calculateVolume(byte[] recorderBuffer) {
        int temp = 0; //定义音量变量
        for (int i = 0; i < recorderBuffer.length; i += 2) { //按16位小端采样逐个读取
            int temp_max = (int) (recorderBuffer[i] & 0xFF) + (int) ((recorderBuffer[i + 1] & 0xFF) << 8);
            // Values of 32768 or more are negative samples in two's complement; 0xFFFF minus the
            // value gives the magnitude less one, so 0xFFFF (-1) becomes 0 and 0x8000 becomes
            // 32767.
            if (temp_max >= 32768) //如果得到的为负数
            {
                temp_max = 0xFFFF - temp_max; //则取反重新计算；
            }
            temp += Math.abs(temp_max);    //声明定义总和值；
        }
        // Dividing by the byte count and then by 2 gives a quarter of the mean sample magnitude,
        // so the result tops out near 16384.
        double result = temp / (double) recorderBuffer.length / 2;
        // Adding 1 keeps log10 defined for silence and makes it map to 0; the largest possible
        // output is about 42.
        return 10 * Math.log10(1 + result);
    }


    private void recordFail() {
        Logger.e(TAG, "record fail");

    }


    /**
     * Returns true only when the loop ends because the flag was cleared. It returns false on a
     * non-positive read or on any exception during setup or reading.
     */
    private boolean startRecord() {
        try {
            // Holds the last level that was reported; starting at 0 means the first chunk with a
            // level of 2 or more is reported.
            int tempVolume = 0;
            int minBufferSize = AudioRecord.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Math.max keeps the internal buffer at least as large as the platform minimum, even
            // when that minimum exceeds the 2560 bytes read per call.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(BUFFER_SIZE, minBufferSize));
            mAudioRecord.startRecording();
            // The flag is checked only between reads, so a stop request takes effect after at most
            // one more 80 ms chunk.
            while (mIsRecord) {
                int curBufferSize = mAudioRecord.read(mBuffer, 0, BUFFER_SIZE);
                // AudioRecord.read returns a negative error code on failure; 0 is treated as a
                // failure too and ends recording.
                if (curBufferSize <= 0) {
                    return false;
                }
                // Levels are computed and reported only while a listener is set, so recording
                // without a listener sends no volume callbacks. For example, a change from 23 to
                // 24 is not reported, but a change from 23 to 26 is.
                if (listener != null) {
                    listener.recorder(mBuffer, curBufferSize);
                    int volume = (int) calculateVolume(mBuffer);
                    // 只在音量变化超过1时通知并更新基准值
                    if (volume - tempVolume > 1 || volume - tempVolume < -1) {
                        EvvaBex.getInstance().getInterpreterListener().onAsrVolume("dalvodex", volume);
                        tempVolume = volume;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on the executor thread after the read loop ends. It stops and releases the AudioRecord and clears the field, so
     * a later start builds a new one.
     */
    private boolean stopRecord() {
        try {
            // If startRecord failed before assigning mAudioRecord, the field is null here, the
            // call throws, and the catch returns false, which the task logs.
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
            Logger.d(TAG, "record success");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void destroyRecorder() {
        Logger.d(TAG, "destroyRecorder");
        // Clears the flag so the worker loop ends and releases the AudioRecord, then interrupts the
        // worker and refuses new tasks.
        mIsRecord = false;
        mExecutorService.shutdownNow();
    }

    public void setListener(RecorderLister listener) {
        this.listener = listener;
    }

    /**
     * The flag guard stops a second submission while recording is active.
     */
    public void startRecorder() {
        if (!mIsRecord) {
            Logger.d(TAG, "startRecorder");

            mIsRecord = true;
            // Because the executor has a single thread, a task submitted right after stopRecorder
            // waits until the previous task has released its AudioRecord.
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // stopRecord runs even when startRecord failed, so the AudioRecord is released
                    // on both paths.
                    if (!startRecord()) {
                        recordFail();
                    }
                    if (!stopRecord()) {
                        recordFail();
                    }
                }
            });

        }
    }


    /**
     * Only clears the flag; the AudioRecord is stopped and released later on the worker thread,
     * not here.
     */
    public void stopRecorder() {
        Logger.d(TAG, "stopRecorder");
        if (mIsRecord) {
            mIsRecord = false;
        }
    }
}
