/*
 * Ends a download that threw while streaming or saving: it calls onFailed, then shows the failure
 * notification for notifying types.
 */
package app.network;

class ExceptionRunnable implements Runnable {
	
	final DownloadCallback callback;
	
	ExceptionRunnable(DownloadCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		callback.listener.onFailed();
		callback.documentDownloader.showFailureNotification(callback.type, callback.fileName,
				callback.notificationManager, callback.notificationId);
	}
}
