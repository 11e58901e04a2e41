/*
 * Works even when no map is registered: it falls back to the file on disk, then to a new empty map
 * of the service's maximum size. A map found that way is only written back, never registered. Any
 * other action broadcasts ERROR without touching files.
 */
package com.cyvaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// SET_DOWNLOADED: stores PATH for KEY as saved and DOWNLOADED in the cache file AUDIO_CACHE_FILENAME
// (a file that is not current) and broadcasts SAVED or ERROR with the extras it was started with
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
		String result = "ERROR";
		if ("com.cyvaro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			final String filename = intent.getStringExtra("com.cyvaro.extra.AUDIO_CACHE_FILENAME");
			final String key = intent.getStringExtra("com.cyvaro.extra.KEY");
			try {
				AudioCacheMap cacheMap = AudioCacheService.getMap(filename);
				if (cacheMap == null) {
					try {
						cacheMap = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						// Only a missing file starts a new map; an unreadable file ends in ERROR
						// and is not overwritten.
						cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
					}
				}
				// setPath creates the item if it is absent, which can evict the map's least
				// recently used item and delete its file.
				cacheMap.setPath(key, intent.getStringExtra("com.cyvaro.extra.PATH"));
				cacheMap.setSaved(key, true);
				cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
				cacheMap.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// broadcast ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyvaro.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
