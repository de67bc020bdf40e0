/*
 * Ends a download whose connection failed or whose status was not successful: it calls onFailed,
 * then shows the failure notification.
 */
package app.network;

class FailureRunnable implements Runnable {
	
	final DownloadCallback callback;
	
	FailureRunnable(DownloadCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		callback.listener.onFailed();
		callback.documentDownloader.showFailureNotification(callback.type, callback.fileName,
				callback.notificationManager,callback.notificationId);
	}
}
