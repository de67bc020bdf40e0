/*
 * Finishes a download on the main thread. For types 0, 2 and 3 it replaces the ongoing
 * notification with a dismissible completion entry that opens MainActivity. It then reports the
 * full saved path to the listener and, for types 2 and 3, opens the file.
 */
package app.network;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.evvabex.activity.R;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.utils.KeyboardUtils2;

import app.core.AppInitializer;

import java.io.File;

class SuccessRunnable implements Runnable {
	
	final DownloadCallback callback;
	final String path;
	
	SuccessRunnable(DownloadCallback callback, String path) {
		this.callback = callback;
		this.path = path;
	}
	
	@Override
	public void run() {
		// Uses the same id as the starting notification, so the progress bar is replaced rather
		// than added.
		if (callback.type == 0 || callback.type == 2 || callback.type == 3) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(AppInitializer.getContext(), "download_channel");
			builder
					.setContentTitle(AppInitializer.getContext().getString(R.string.download_successfully))
					.setContentText(callback.fileName)
					.setContentIntent(PendingIntent.getActivity(AppInitializer.getContext(), 0,
							new Intent(AppInitializer.getContext(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
					.setWhen(System.currentTimeMillis())
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setAutoCancel(true)
					.setOngoing(false)
					.setSmallIcon(R.drawable.logo)
					.setProgress(100, 100, false);
			callback.notificationManager.notify(callback.notificationId, builder.build());
		}
		// path is only the file name from resolveFileName, so documentsPath and "/" are added in
		// front to match the path stored on the record.
		callback.listener.onSuccess(callback.documentDownloader.documentsPath + "/" + path);
		
		// Type 3 opens in preview and type 2 is shared, matching the choice in download.
		if (callback.type == 3){
			KeyboardUtils2.openWithPreview(AppInitializer.getContext(), new File(callback.documentDownloader.documentsPath + "/" +path),callback.fileType);
		}else if(callback.type == 2){
			KeyboardUtils2.openWithViewer(AppInitializer.getContext(), new File(callback.documentDownloader.documentsPath + "/" +path),callback.fileType);
		}
	}
}
