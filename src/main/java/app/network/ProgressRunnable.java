/*
 * Forwards one percentage computed by the download loop to the listener through the main-thread
 * handler.
 */
package app.network;

class ProgressRunnable implements Runnable {
	
	final DownloadCallback callback;
	final int progress;
	
	ProgressRunnable(DownloadCallback callback, int progress) {
		this.callback = callback;
		this.progress = progress;
	}
	
	@Override
	public void run() {
		callback.listener.onProgress(progress);
	}
}
