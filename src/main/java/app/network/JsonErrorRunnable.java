/*
 * Ends a download whose response was JSON instead of a file: it calls onFailed, then shows the
 * failure notification.
 */
package app.network;

class JsonErrorRunnable implements Runnable {
	
	final DownloadCallback callback;
	
	JsonErrorRunnable(DownloadCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		callback.listener.onFailed();
		callback.documentDownloader.showFailureNotification(callback.type, callback.fileName,
				callback.notificationManager, callback.notificationId);
	}
}
