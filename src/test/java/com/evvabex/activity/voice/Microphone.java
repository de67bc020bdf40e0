/*
 * Feeds scripted speech to Robolectric's AudioRecord. install clears the queue and sets a shadow
 * source: every read sleeps 80 ms, zeroes the requested range and copies in the next queued
 * sentence if there is one. say is called from the test thread while the recorder thread polls,
 * which is why the queue is a concurrent one.
 */
package com.evvabex.activity.voice;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Test support (not a test): the microphone a user speaks into. Robolectric's AudioRecord reads its
 * audio from here, one 80 ms frame a read: a sentence said goes out as the UTF-8 bytes the speech
 * stand-in reads back, and every other frame is silence.
 */
final class Microphone {
    private static final Queue<byte[]> sentences = new ConcurrentLinkedQueue<>();

    private Microphone() {
    }

    static void install() {
        sentences.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes and leaves the buffer and the queue
                    // untouched.
                    return 0;
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                byte[] sentence = sentences.poll();
                if (sentence != null) {
                    // A sentence longer than the read is cut to sizeInBytes. The rest is dropped,
                    // not carried into the next frame.
                    System.arraycopy(sentence, 0, audioData, offsetInBytes, Math.min(sentence.length, sizeInBytes));
                }
                // Always reports a full read, so the recorder sees a steady stream of frames,
                // silent or not.
                return sizeInBytes;
            }
        });
    }

    static void say(String sentence) {
        sentences.add(sentence.getBytes(StandardCharsets.UTF_8));
    }
}
