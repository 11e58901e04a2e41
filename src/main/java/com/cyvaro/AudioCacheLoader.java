/*
 * Handles one intent at a time on the IntentService worker thread. The loaded map is registered
 * under its own filename, so once LOADED arrives, AudioCacheService.getMap with that name finds
 * it.
 */
package com.cyvaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads the AudioCacheMap of FILENAME from disk, registers it with AudioCacheService and broadcasts
// LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was started with
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.cyvaro.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.putMap(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass, so a missing file is told apart
			// from an unreadable one.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyvaro.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
