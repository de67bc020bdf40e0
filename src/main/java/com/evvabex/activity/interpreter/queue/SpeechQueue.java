/*
 * A concurrent queue of SpeechSession objects that records the id of the last appended session and
 * finds a queued session whose id lies near a given start time.
 */
package com.evvabex.activity.interpreter.queue;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.SpeechSession;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SpeechQueue extends ConcurrentLinkedQueue<SpeechSession> {
	/**
	 * Id of the session most recently accepted by append.
	 */
	private long tailId = 0;
	public boolean append(SpeechSession ss) {
		if (offer(ss)) {
			tailId = ss.getId();
			return true;
		}
		return false;
	}

	public SpeechSession getSpeechSession(long startTime) {
		for (SpeechSession ss : this) {
			// The allowed distance comes from the alternate or the simultaneous setting, depending
			// on the interpreter mode.
			long max_interval = EvvaBex.getInstance().getInterpreterMode() == AppConstant.INTERPRETER_ALTERNATE
					? AppSettings.getLong("alternate_speech_max_interval").longValue() : AppSettings.getLong("simulaneous_speech_max_interval").longValue();
			// The bound is inclusive, so with an interval of 2000, a session with id 5000 matches
			// start times 3000 through 7000.
			if (Math.abs(ss.getId() - startTime) <= max_interval) {
				return ss;
			}
		}
		return null;
	}
}
