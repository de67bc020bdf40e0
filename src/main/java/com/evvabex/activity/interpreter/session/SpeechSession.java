/*
 * Represents one speech segment: an id and seq, raw audio bytes, a map from recognizer name to
 * SessionWords, the name of the adopted recognizer, an all-translations-ready flag and a wait
 * time. getAdoptedSessionWords resolves the adopted name through the map. The map starts empty but
 * can be replaced by the setter.
 */
package com.evvabex.activity.interpreter.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SpeechSession implements Serializable {
    private long id;
    private int seq;
    private String adoptedRecognizer;
    /**
     * Keys are recognizer names, and the adopted recognizer's name is looked up here.
     * setSessionWordsMap replaces the map itself, including with null.
     */
    private Map<String, SessionWords> sessionWordsMap = new HashMap<>();
    private boolean transAllReady = false;
    /**
     * The array is stored and returned by reference, with no copying.
     */
    private byte[] data;
    private long observerWaittime = 0;

    public SpeechSession() {
    }

    /**
     * Returns null when no recognizer has been adopted or when the adopted name has no entry in
     * the map.
     */
    public SessionWords getAdoptedSessionWords() {
        if (adoptedRecognizer == null) {
            return null;
        }
        return sessionWordsMap.get(adoptedRecognizer);
    }

    public String getAdoptedRecognizer() {
        return adoptedRecognizer;
    }

    public Map<String, SessionWords> getSessionWordsMap() {
        return sessionWordsMap;
    }

    public boolean isTransAllReady() {
        return transAllReady;
    }

    public void setAdoptedRecognizer(String adoptedRecognizer) {
        this.adoptedRecognizer = adoptedRecognizer;
    }

    public void setSessionWordsMap(Map<String, SessionWords> sessionWordsMap) {
        this.sessionWordsMap = sessionWordsMap;
    }

    public void setTransAllReady(boolean transAllReady) {
        this.transAllReady = transAllReady;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getObserverWaittime() {
        return observerWaittime;
    }

    public void setObserverWaittime(long observerWaittime) {
        this.observerWaittime = observerWaittime;
    }
}
