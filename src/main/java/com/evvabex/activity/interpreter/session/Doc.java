/*
 * Tracks one document: its id, md5 and Uri, its name, type, size and URL, a queue id, a
 * SolmeTiaStatus, an error, and the OkHttp Calls for upload and download. Timers are stored in a
 * map under string keys such as VIEW_TIMER and UPLOAD_TIMER. setTimer cancels any timer already
 * stored under the same key before replacing it. Both constructors leave status and error null and
 * create an empty timer map.
 */
package com.evvabex.activity.interpreter.session;

import android.net.Uri;

import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.thread.CTimer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class Doc implements Serializable {
    private String docId;
    private String fileName;
    private String fileType;
    private String md5;
    private Uri uri;
    private SolmeTiaStatus solmeTiaStatus;
    private long fileSize;
    /**
     * This class only stores the Call references; it never executes or cancels them.
     */
    private Call uploadCall;
    private Call downloadCall;
    private CError error;
    private String docQueueId;
    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getDocQueueId() {
        return docQueueId;
    }

    public void setDocQueueId(String docQueueId) {
        this.docQueueId = docQueueId;
    }

    /**
     * Holds at most one CTimer per key, because each setTimer call overwrites the earlier entry.
     */
    private Map<String, CTimer> timerMap;

    /**
     * Key strings for setTimer and getTimer; any other string also works as a key.
     */
    public static String VIEW_TIMER = "VIEW_TIMER";
    public static String UPLOAD_TIMER = "UPLOAD_TIMER";

    public Doc(String docId, String md5, Uri uri) {
        this.docId = docId;
        this.md5 = md5;
        this.uri = uri;
        this.solmeTiaStatus = null;
        this.error = null;
        this.timerMap = new HashMap<>();

    }

    public Doc() {
        this.solmeTiaStatus = null;
        this.error = null;
        this.timerMap = new HashMap<>();
    }


    public String getDocId() {
        return docId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getMd5() {
        return md5;
    }

    public SolmeTiaStatus getSolmeTiaStatus() {
        return solmeTiaStatus;
    }

    public long getFileSize() {
        return fileSize;
    }

    public CError getError() {
        return error;
    }

    /**
     * True exactly while an error is set; setError(null) makes this false again.
     */
    public boolean isError() {
        return error != null;
    }

    public Uri getUri() {
        return uri;
    }


    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSolmeTiaStatus(SolmeTiaStatus solmeTiaStatus) {
        this.solmeTiaStatus = solmeTiaStatus;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setError(CError error) {
        this.error = error;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }


    public Call getUploadCall() {
        return uploadCall;
    }

    public void setUploadCall(Call uploadCall) {
        this.uploadCall = uploadCall;
    }

    public Call getDownloadCall() {
        return downloadCall;
    }

    public void setDownloadCall(Call downloadCall) {
        this.downloadCall = downloadCall;
    }

    /**
     * Cancels the old timer before storing the new one, so only one timer per key can be active
     * through this map. Passing null cancels the old timer and leaves no timer under the key.
     * Passing the same instance again cancels it and then stores the cancelled timer.
     */
    public void setTimer(String timerKey, CTimer timer) {
        if (timerMap.get(timerKey) != null) {
            timerMap.get(timerKey).cancel();
        }
        timerMap.put(timerKey, timer);
    }

    /**
     * Returns null for a key that was never set.
     */
    public CTimer getTimer(String timerKey) {
        return timerMap.get(timerKey);
    }

}
