/*
 * A concurrent FIFO queue of SpeakText items that adds nothing to ConcurrentLinkedQueue.
 */
package com.evvabex.activity.interpreter.queue;

import com.evvabex.activity.interpreter.entity.SpeakText;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SpeakQueue extends ConcurrentLinkedQueue<SpeakText> {

}
