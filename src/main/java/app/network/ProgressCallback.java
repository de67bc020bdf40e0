package app.network;

/** Callback for progress updates. */
public interface ProgressCallback {
    /** Called with the current and the total progress value. */
    public void onProgress(long bytesWritten, long totalBytes);
}
