/*
 * Base class for a speech recognizer that relays live text, volume and status to the interpreter's
 * listener and turns a finished recognition and its translation into SessionWords stored in the
 * shared SpeechQueue. Subclasses implement the recording session and audio feeding.
 * startRecognizing stamps the start time before opening a session, and commitTranslateResult uses
 * that timestamp to join a queued SpeechSession or create a new one. A translation found in the
 * local vocabulary store for the text and language pair replaces the service's translation, which
 * is then kept as the original.
 */
package com.evvabex.activity.interpreter.recognizer;

import android.text.TextUtils;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.queue.SpeechQueue;
import com.evvabex.activity.interpreter.session.SessionWords;
import com.evvabex.activity.interpreter.session.SpeechSession;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.TransVocabulary;
import com.evvabex.activity.utils.Logger;

import app.dictionary.VocabularyDao;

public abstract class AsrRecognizer {
	public String recognizerName;
    /**
     * Start time in milliseconds, used as the key when a result is matched to a queued session.
     */
    protected long startTimestamp;
    protected boolean isStart;
	/**
	 * Sequence number given to the next new SpeechSession. When a result joins an existing
	 * session, it is set to that session's number.
	 */
	protected int sessionSeq = 0;
	protected int readSeq = 0;
	private String realtimeAsrWords;
	private int asrVolume;
	private int sessionStatus = AppConstant.STATUS_WAITING_SPEECH;

	/**
	 * The filter is applied to the new words. Filtered words are neither stored nor passed on.
	 */
	public void updateRealtimeAsrWords(String realtimeAsrWords, Double confidence) {
		// The method also returns early when there is no interpreter or listener, so the stored
		// words keep their previous value.
		if (SdkUtil.isNeedFilted(realtimeAsrWords)
				|| EvvaBex.getInstance() == null
				|| EvvaBex.getInstance().getInterpreterListener() == null) {
			return;
		}
		this.realtimeAsrWords = realtimeAsrWords;
		EvvaBex.getInstance().getInterpreterListener().onAsrResult(recognizerName, this.realtimeAsrWords, confidence);
	}

	/**
	 * The listener is told about the status first. After that, a speech-end status is stored as
	 * waiting-for-speaking and Bluetooth SCO is stopped, so the stored status does not stay at
	 * STATUS_SPEECH_END.
	 */
	public void updateRealtimeAsrSessionStatus(int status) {
		this.sessionStatus = status;
		EvvaBex.getInstance().getInterpreterListener().onAsrStatus(recognizerName, this.sessionStatus);

		if (this.sessionStatus == AppConstant.STATUS_SPEECH_END) {
			this.sessionStatus = AppConstant.STATUS_IS_WAITING_SPEAKING;
			SdkUtil.stopBluetoothScoOn(EvvaBex.getInstance().getContext());
		}
	}

	public void updateRealtimeAsrVolume(int volume) {
		// The volume is stored even when no listener is present to receive it.
		this.asrVolume = volume;
		if (EvvaBex.getInstance() == null
				|| EvvaBex.getInstance().getInterpreterListener() == null) {
			return;
		}
		EvvaBex.getInstance().getInterpreterListener().onAsrVolume(recognizerName, asrVolume);
	}

	public void updateStartTimestamp() {
		startTimestamp = System.currentTimeMillis();
	}

	public void commitTranslateResult(CaiyunxiaoyiReceive caiyunxiaoyiReceive, Double confidence, Object object) {
		if (caiyunxiaoyiReceive == null) {
			Logger.d("[" + recognizerName + "] no target");
			return;
		}

		String recognizedText = caiyunxiaoyiReceive.getText();
		String translation = caiyunxiaoyiReceive.getTarget();

		Logger.d("[" + recognizerName + "] result" + recognizedText + "trans" + translation);

		// An empty translation, or filtered text while ASR is running, drops the result. The
		// recognizers are restarted unless the result was final.
		if (TextUtils.isEmpty(translation) || (SdkUtil.isNeedFilted(recognizedText) && EvvaBex.getInstance().isAsrIsStart())) {
			Logger.d("[" + recognizerName + "] filter return:" + recognizedText);
			if (!caiyunxiaoyiReceive.isEnd()) {
				EvvaBex.getInstance().startRecognizers();
			}
			return;
		}

		recognizedText = SdkUtil.optimizeWords(recognizedText);

		SpeechQueue speechQueue = EvvaBex.getInstance().getSpeechQueue();
		SessionWords sw = new SessionWords();
		sw.setRecognizerName(recognizerName);
		sw.setAsrWords(recognizedText);
		sw.setAsrConfidence(confidence);
		sw.setObject(object);
		//add for check corpora/vocabulary
		VocabularyDao vocabularyDao = new VocabularyDao(EvvaBex.getInstance().getContext());
		// The key joins the text, the source language, the character 2 and the target language.
		// For example, "hi" from en to zh gives "hien2zh".
		String key = recognizedText + caiyunxiaoyiReceive.getLang().getSource_lang() + "2" + caiyunxiaoyiReceive.getLang().getTarget_lang();
		TransVocabulary word = vocabularyDao.findBySource(key);
		if (word != null) {
			sw.setTranslation(word.getTranslation());
			sw.setOriginalTranslation(translation);
		} else {
			sw.setTranslation(translation);
		}

			Logger.d(recognizerName + " -> commit ASR result:" + startTimestamp);
			// A result whose start time is within the configured interval of a queued session is
			// stored in that session, with one SessionWords per recognizer name. A later commit
			// from the same recognizer replaces the earlier entry.
			SpeechSession speechSession = speechQueue.getSpeechSession(startTimestamp);
			if (speechSession == null) {
				speechSession = new SpeechSession();

				speechSession.setId(startTimestamp);
				speechSession.setSeq(sessionSeq);
				// The counter is incremented after it is assigned, so the first session created
				// gets the starting value.
				sessionSeq++;

				speechSession.getSessionWordsMap().put(recognizerName, sw);
				speechQueue.append(speechSession);
				Logger.d("[" + recognizerName + "] onstart create new append sessionSeq:" + sessionSeq + " size:" + speechQueue.size());
			} else {
				Logger.d("speechSession is not null, and:sessionSeq = " + sessionSeq + "  speechSession:" + speechSession.getSeq());
				sessionSeq = speechSession.getSeq();
				speechSession.getSessionWordsMap().put(recognizerName, sw);
			}

			sw.setLanguage(caiyunxiaoyiReceive.getLang().getSource_lang());
			sw.setTargetLanguage(caiyunxiaoyiReceive.getLang().getTarget_lang());
			// Translation confidence is fixed at 1.0, and the adopted recognizer is a constant
			// name whichever recognizer committed.
			sw.setTransConfidence(1.0);
			speechSession.setTransAllReady(true);
			speechSession.setAdoptedRecognizer("dalvodex");
	}

	private void collectTranslationData(SpeechSession speechSession) {

	}

	public String getRealtimeAsrWords() {
		return realtimeAsrWords;
	}

	public int getSessionStatus() {
		return sessionStatus;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	public String getRecognizerName() {
		return recognizerName;
	}

	public void setRecognizerName(String recognizerName) {
		this.recognizerName = recognizerName;
	}

	/**
	 * The start time is stamped before the subclass opens its session, so results can be matched
	 * to this session.
	 */
	public void startRecognizing() {
		startTimestamp = System.currentTimeMillis();
		startRecordingSession();
	}

	public void stopRecognizing() {
		stopRecordingSession();
	}

	/**
	 * Subclass hooks: open and close the recording session, feed raw audio or an audio file, and
	 * signal that results should be committed.
	 */
	public abstract void startRecordingSession();
	public abstract void writeAudioData(byte buffer[], int offset, int length);
	public abstract void writeAudioFileData(String tmpAudioFile);
	public abstract void notifyCommitAsrResult();
	public abstract void stopRecordingSession();

}
