/*
 * Writes an in-memory map that was registered with AudioCacheService under the same filename; it
 * reads no file and registers no map itself. The broadcast carries the start intent's extras.
 */
package com.cyvaro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the AudioCacheMap registered under FILENAME to that file and broadcasts SAVED or ERROR
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Foreground notification of the services that write cache files (started with startForegroundService)
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync).build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called first on every intent, so the service is in the foreground before the file is
		// written.
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
		final String filename = intent.getStringExtra("com.cyvaro.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.getMap(filename);
		String result = "ERROR";
		// A filename with no registered map writes nothing and reports ERROR.
		if (cacheMap != null) {
			try {
				cacheMap.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// broadcast ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyvaro.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
