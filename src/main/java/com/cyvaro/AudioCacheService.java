package com.cyvaro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyvaro.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the audio cache map (uri => local path and status), downloads audio files into the cache
// and broadcasts changes of the cache
public class AudioCacheService extends Service implements CacheServiceApi {
	/**
	 * Capacity passed to every AudioCacheMap created by this service: 1024.
	 */
	final static int MAX_CACHE_SIZE = 1024;
	/**
	 * Shared by all instances and by the saver/loader side, keyed by cache filename. It is created
	 * lazily in putMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // audio_cache_filename => AudioCacheMap
	private static final String NOT_FOUND_PREFIX = "notfound_";
	LocalBroadcastManager localBroadcastManager = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;

	/**
	 * Set only when the saver reports SAVED for the file in savingFilename, not when the save
	 * starts.
	 */
	private long lastSaveTime = 0;
	/**
	 * hasChanges compares this with lastSaveTime. With both at 0 there are no changes. After a
	 * status change at t=100 and a SAVED at t=250, there are again no changes until the next
	 * status change.
	 */
	private long lastChangeTime = 0; // last change of status/progress etc
	/**
	 * "" means no load is running.
	 */
	private String loadingFilename; // filename currently being loaded
	private String savingFilename;

	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;

	/**
	 * null means no pending downloads; removePending releases the set when it becomes empty.
	 */
	private Set<String> pendingDownloads; // from_url that are being downloaded
	/**
	 * Counts downloads that hold the foreground notification. finishDownload never lets it go
	 * below 0.
	 */
	private int activeDownloads = 0;

	// Callback for deletions in the cache map
	// broadcasts DELETED if the file was deleted, otherwise an error message
	private AudioCacheMap.MapDeleteCallback deleteCallback = new AudioCacheMap.MapDeleteCallback() {
		@Override
		public final void onDeleteResult(String fromUri, String path,
				boolean result) {
			if (result) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	// Broadcast status change when AudioCacheMap changes internal status
	// and update lastChangeTime (to signify that cache HAD changes)
	private CacheServiceApi.CacheStatusListener statusBroadcaster = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String uri, ItemStatus status) {
			lastChangeTime = System.currentTimeMillis(); // set local variable (to signify cache changes)

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.cyvaro.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.cyvaro.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.cyvaro.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(broadcastIntent); // send status change-event to any activities that are listening
			// (to enable them to update GUI)

			if (statusListener != null) {// send status - change to any Activity that is listening
				statusListener.onStatusChanged(uri, status);
			}
		}
	};
	/**
	 * The name under which currentMap is registered in cacheMaps; "" until a file is set.
	 */
	String currentFilename = "";
	// Contains map between item-key (link of audio, like http://... or d:file.mp3), to local path (/data/.../storage/xxx.mp3) and status
	// the map is written/read from disk
	AudioCacheMap currentMap = null; // current AudioCacheMap that is used right now (should be null OR
	// the map of the currentFilename filename parameter)
	private String queuedFilename = ""; // filename that will be loaded after previous cacheMap is saved to disk (empty if no pending load)
	private CacheServiceApi.CacheStatusListener statusListener; // callback for whenever status changes

	// Construct AudioCacheService with an empty current map
	public AudioCacheService() {
		// The map created here has no status listener yet; onCreate attaches statusBroadcaster.
		currentMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback); // create default "empty" cache size
	}

	static int getMaxCacheSize() {
		return MAX_CACHE_SIZE;
	}

	// Adds or replaces an entity to the static cacheMaps map
	// if cacheMap not null, the given cacheMap will replace given audio_cache_filename
	// if cacheMap is null, it will remove audio_cache_filename from map (if it's filename is valid)
	// Method uses ConcurrentHashMap<String, AudioCacheMap>()
	public static void putMap(String audioCacheFilename, AudioCacheMap cacheMap) {
		// A null or empty filename is ignored, because ConcurrentHashMap accepts no null keys. A
		// null map removes the entry instead of being stored, because it accepts no null values
		// either.
		if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(audioCacheFilename, cacheMap);
				} else {
					cacheMaps.remove(audioCacheFilename);
				}
			}
		}
	}

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					// The key is "notfound_" followed by the filename, stored in the private
					// preferences file "AudioCacheService". apply writes asynchronously.
					editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Start Saver that stores given in-memory AudioCacheMap to disk
	// Broadcasts SAVED if succesful - otherwise CANCELLED or ERROR
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMap != null) {
				// Only one save per filename is started at a time. savingFilename is cleared again
				// when the saver broadcasts SAVED, CANCELLED or ERROR for the same name.
				if (!filename.equals(savingFilename)) {
					Intent saveIntent = new Intent(this, AudioCacheSaver.class);
					// The save intent carries only the filename. The map is published in the
					// static cacheMaps first so it can be looked up under that name.
					putMap(filename, cacheMap); // add cacheMap to static mapping
					saveIntent.putExtra("com.cyvaro.extra.FILENAME", filename);
					savingFilename = filename;
					// From Android O, a service started this way must call startForeground soon
					// after starting.
					ContextCompat.startForegroundService(this, saveIntent);
				}
			}
		}
	}

	public static AudioCacheMap getMap(String audioCacheFilename) {
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(audioCacheFilename);
		} else {
			return null;
		}
	}

	// Merges the current map into the loaded map of given audioCacheFilename and makes it the current map,
	// then deletes the file, marks it as not found and removes it from the static cacheMaps
	static boolean mergeAndDelete(AudioCacheService service, String audioCacheFilename) {
		// The current file is never merged or deleted. false is also returned when no map for the
		// name is present in cacheMaps.
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
				!audioCacheFilename.equals(service.currentFilename)) {
			// never merge/delete the current file
			AudioCacheMap cacheMap = getMap(audioCacheFilename);
			if (cacheMap != null) {
				// merge service.currentMap into cacheMap
				cacheMap.deleteCallback = service.deleteCallback;
				cacheMap.statusListener = service.statusBroadcaster;
				if (cacheMap != service.currentMap && service.currentMap != null) {
					cacheMap.mergeFrom(service.currentMap);
				}
				// The loaded map becomes current but is stored under currentFilename. Its own
				// entry under audioCacheFilename is removed further down, so only one name
				// refers to it.
				service.currentMap = cacheMap; // switch to cacheMap
				putMap(service.currentFilename, service.currentMap); // store cacheMap
				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = service.getFileStreamPath(audioCacheFilename);
				String resultString = file.getAbsolutePath();
				if (file.exists()) {
					// delete file in background
					AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
						@Override
						public void onDeleteResult(boolean result) {
							// result is ignored
						}
					});
					fileDeleter.execute(resultString);
				}
				// The file is marked as not found whether or not it existed on disk. The
				// background delete result is ignored.
				markNotFound(service, audioCacheFilename);
				if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(audioCacheFilename); // remove from static cacheMaps
				}
				return true;
			}
		}
		return false;
	}

	/* Service implementation */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(
				this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. The id "audio_cache" must match the
		// channel id passed to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// make sure map is valid
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback); // create default "empty" cache
		}
		currentMap.statusListener = statusBroadcaster; // set listener for status broadcasts

		// attach broadcast receiver
		if (downloaderReceiver == null) {
			final IntentFilter receiverFilter = new IntentFilter(
					"com.cyvaro.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter
					.addAction("com.cyvaro.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter
					.addAction("com.cyvaro.FileDownloader.broadcast.PROGRESS");
			receiverFilter
					.addAction("com.cyvaro.FileDownloader.broadcast.CANCELLED");
			receiverFilter
					.addAction("com.cyvaro.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						downloaderReceiver, receiverFilter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter(
					"com.cyvaro.AudioCacheSaver.broadcast.SAVED");
			saverFilter
					.addAction("com.cyvaro.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.cyvaro.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver,
						saverFilter);
				// Both filenames are reset to "" when the receivers are registered, so no earlier
				// save or load is treated as running.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter(
					"com.cyvaro.AudioCacheLoader.broadcast.LOADED");
			loaderFilter
					.addAction("com.cyvaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter
					.addAction("com.cyvaro.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter
					.addAction("com.cyvaro.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver,
						loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter(
					"com.cyvaro.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter
					.addAction("com.cyvaro.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.cyvaro.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver,
						updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saving happens before the callbacks are detached and currentMap is nulled. startSaver
		// publishes the map in cacheMaps under currentFilename, so the saver can still reach it by
		// name. The receivers are already unregistered at this point, so the SAVED result of this
		// last save is not seen here and lastSaveTime stays unchanged.
		saveIfChanged();
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteCallback = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action.
		final String action = intent.getAction();
		if (action.equals("com.cyvaro.AudioCache.action.START")) {
			// nothing to do
		} else if (action
				.equals("com.cyvaro.AudioCache.action.SAVE_CACHE")) {
			String filename = intent
					.getStringExtra("com.cyvaro.extra.FILENAME");
			// Without a FILENAME extra, the current file is used. If both are empty, startSaver
			// does nothing.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.cyvaro.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
			if (!onlyIfChanged || hasChanges()) { // if onlyIfChanged is FALSE OR onlyIfChanged is TRUE AND
				// has changes,
				startSave(filename);
			}
		} else if (action
				.equals("com.cyvaro.AudioCache.action.LOAD_CACHE")) {
			// get filename (or use CURRENT audio cache if no valid filename is given)
			String filename = intent
					.getStringExtra("com.cyvaro.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action
				.equals("com.cyvaro.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action
				.equals("com.cyvaro.AudioCache.action.DOWNLOAD")) {
			// get from, overwrite and intent
			String fromUri = intent
					.getStringExtra("com.cyvaro.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.cyvaro.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cyvaro.extra.AUTOPLAY",
					false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvaro.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action
				.equals("com.cyvaro.AudioCache.action.DELETE")) {
			String fromUri = intent
					.getStringExtra("com.cyvaro.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// The system does not recreate the service after killing it; it runs again only on the
		// next explicit start.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	final void startSave(String filename) {
		startSaver(filename, currentMap);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	public final void setItemSize(String uri, int fileSize) {
		if (currentMap != null) {
			currentMap.setSize(uri, fileSize);
		}
	}

	public final void setItemStatusAt(String uri, int fileSize, ItemStatus status) {
		if (currentMap != null) {
			currentMap.setSizeAndStatus(uri, fileSize, status);
		}
	}

	public final void setItemStatus(String uri, ItemStatus status) {
		if (currentMap != null) {
			currentMap.setStatus(uri, status);
		}
	}

	// Sets the current cache filename and switches to its map (or creates and loads a new one)
	final void setCurrentFile(String audioCacheFilename, boolean merge) {
		// get new current map - or create a new one
		AudioCacheMap cacheMap = getMap(audioCacheFilename);
		// With no map registered for the name, an empty map is registered and loaded. When LOADED
		// arrives, this method runs again and merges that empty map into the loaded one.
		if (cacheMap == null) {
			// create map
			currentMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
			currentMap.statusListener = statusBroadcaster; // set listener for status broadcasts
			putMap(audioCacheFilename, currentMap); // add cacheMap to static mapping
			// start loader (we need to load the map we want to use
			startLoader(audioCacheFilename);
		} else {
			// re-set 'non-parcelable' values
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = statusBroadcaster;

			// if MERGE is true and currentFileCacheMap != cacheMap (i.e. we are using different
			// cacheMaps)
			// then we merge old cacheMap into new cacheMap
			if (merge && currentMap != null && cacheMap != currentMap) {
				cacheMap.mergeFrom(currentMap);
			}
			// use new cacheMap
			currentMap = cacheMap;
		}
		// currentFilename is assigned only after the loader has been started. The LOADED handler
		// accepts a result only when its filename equals currentFilename, and then calls back here
		// with merge true.
		currentFilename = audioCacheFilename;
	}

	public final boolean download(String fromUri, boolean overwrite,
							boolean autoplay, PendingIntent intent) {
		// A uri already being downloaded returns success without a second download or a
		// notification.
		if (isPending(fromUri)) {
			return true; // if already being downloaded, return success
		}
		// if map is valid download item (or return false)
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			// if file is already cached AND overwrite is false, then
			// return without downloading
			if (!overwrite && currentMap.isCached(fromUri)) {
				// file already exists (and overwrite is false) - broadcast
				// change of status
				String path = currentMap.getPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					currentMap.setStatus(fromUri, ItemStatus.READY); // make sure status is "ready"
					broadcastAlreadyCached(fromUri, path);
					return true;
				}
			}
			// only perform download IF we have access to network
			if (ConnectivityUtil.isOnline()) {
				currentMap.setStatus(fromUri, ItemStatus.QUEUED);
				final File file = new File(currentMap.getDirectory()); // directory to create
				file.mkdirs(); // make sure directory is created
				// The destination path is stored in the map before the download starts, and
				// TO_PATH is read back from the map.
				String destFile = currentMap.createFilePath(fromUri);
				currentMap.setPath(fromUri,
						destFile); // make sure directory/filename is
				// stored already
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra(
						"com.cyvaro.extra.FROM_URI",
						fromUri);
				downloaderIntent.putExtra(
						"com.cyvaro.extra.TO_PATH",
						currentMap.getPath(fromUri));
				downloaderIntent.putExtra(
						"com.cyvaro.extra.ACCEPT_HEADER",
						"audio/*");
				downloaderIntent
						.putExtra("com.cyvaro.extra.AUTOPLAY",
								autoplay);
				// The receiver compares this name with currentFilename to decide which cache map
				// the result belongs to.
				downloaderIntent.putExtra(
						"com.cyvaro.extra.AUDIO_CACHE_FILENAME",
						currentFilename);
				downloaderIntent.putExtra(
						"com.cyvaro.extra.TIMESTAMP",
						System.currentTimeMillis());
				if (intent != null) {
					downloaderIntent
							.putExtra(
									"com.cyvaro.extra.AUTOPLAY_INTENT",
									intent); // add autoplay pendingIntent to download item
				}
				// Overwriting is decided here, never in the downloader.
				downloaderIntent.putExtra(
						"com.cyvaro.extra.OVERWRITE",
						false); // never let the downloader overwrite
				// Responses of type text/html are refused, so an HTML page is not stored as an
				// audio file.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent
						.putStringArrayListExtra(
								"com.cyvaro.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptableMimeTypes);
				// Each download that is started counts one active download and keeps the service in
				// the foreground. finishDownload decrements the count again.
				showForegroundNotification(getNotificationBuilder()
						.setContentText("").build()); // show download notification
				startService(downloaderIntent);
				trackPending(fromUri); // add as pending download
				return true; // success
			}
		}
		return false; // failed to add download job
	}

	public final String getCurrentPath() {
		if (currentMap != null) {
			return currentMap.getDirectory();
		}
		return "";
	}

	/* Private implementation */
	// Start Loader that loads the AudioCacheMap of given filename from disk
	// (unless that file is already being loaded)
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			// While a save is running, the load is queued; the saver's receiver starts it.
			if (savingFilename != null && savingFilename.length() > 0) {
				queuedFilename = filename;
			// A second request for a file that is already loading is dropped. loadingFilename
			// returns to "" on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
			} else if (!filename.equals(loadingFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.cyvaro.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(loadIntent);
				if (filename.equals(queuedFilename)) { // if we were trying to load queued filename - remove
					queuedFilename = "";
				}
			}
		}
	}

	/* Broadcast methods to send data to listening Intents */
	private void broadcastAlreadyCached(String fromUri,
								String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.cyvaro.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyvaro.extra.FROM_URI",
				fromUri);
		broadcastIntent.putExtra(
				"com.cyvaro.extra.TO_PATH",
				filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.cyvaro.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyvaro.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.cyvaro.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyvaro.extra.FROM_URI",
				fromUri);
		broadcastIntent.putExtra(
				"com.cyvaro.extra.TO_PATH",
				filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fromUri, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.cyvaro.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyvaro.extra.FROM_URI",
				fromUri);
		broadcastIntent.putExtra(
				"com.cyvaro.extra.TO_PATH",
				filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * An empty FILE extra marks an error that is not tied to one item.
	 */
	final void broadcastError() {
		// send empty file (indicating TOTAL error)
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.cyvaro.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyvaro.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.cyvaro.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyvaro.extra.ERROR_MESSAGE",
				errorMessage);
		broadcastIntent.putExtra("com.cyvaro.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.cyvaro.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyvaro.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveIfChanged() {
		// if has changes and currentMap is not null then start save
		if (hasChanges()) {
			AudioCacheMap cacheMap = currentMap;
			if (cacheMap != null) {
				startSaver(currentFilename, cacheMap);
			}
		}
	}

	private boolean hasChanges() {
		// Both timestamps come from System.currentTimeMillis, so a status change and a save in the
		// same millisecond count as no change.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is cached, so content text and progress set for one download stay on it until
	 * overwritten. download clears the text each time.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		// The same id is used here and by the progress notify call, so each call replaces the one
		// visible download notification.
		startForeground(R.id.audio_download_notification, notification); // show some GUI notification
	}

	static void requestUpdate(AudioCacheService service, String audioCacheFilename,
							  String key, String path, Intent downloadedIntent) {
		// Nothing is sent unless filename, key and path are all non-empty. The downloaded intent's
		// extras are copied first, so the three explicit extras override any with the same keys.
		if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
				key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent updateIntent = new Intent("com.cyvaro.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(),
					AudioCacheUpdater.class);
			if (downloadedIntent != null) { // add DownloadedIntent extras to updateIntent
				updateIntent.putExtras(downloadedIntent.getExtras());
			}
			updateIntent.putExtra("com.cyvaro.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
			updateIntent.putExtra("com.cyvaro.extra.KEY", key);
			updateIntent.putExtra("com.cyvaro.extra.PATH", path);
			ContextCompat.startForegroundService(service, updateIntent);
		}
	}

	final boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null
				&& pendingDownloads.contains(fromUri));
	}

	// Download given item
	public final boolean downloadItem(String uri) {
		boolean overwrite = false;
		boolean autoplay = false;
		PendingIntent pendingIntent = null;
		return download(uri, overwrite, autoplay, pendingIntent);
	}

	// Delete given item
	public final boolean deleteItem(final String uri) {
		// Deletion proceeds only when online and the item is cached. It returns true once those
		// hold, even when no path is stored.
		if (currentMap != null && uri != null && uri.length() > 0) {
			if (ConnectivityUtil.isOnline() &&
					currentMap.isCached(uri)) {
				final String path = currentMap.getPath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// delete file in background
						AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
							@Override
							public void onDeleteResult(boolean result) {
								if (result) {
									// These run in the delete callback, after the file is gone, so
									// status and broadcast follow the real result.
									currentMap.setSaved(uri, false);
									currentMap.setStatus(uri, ItemStatus.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						fileDeleter.execute(path);
					} else {
						// With the file already missing, the item is reset at once and no DELETED
						// is broadcast.
						currentMap.setSaved(uri, false);
						currentMap.setStatus(uri, ItemStatus.READY); // no file to delete from - just set status
					}
				}
				return true; // success
			}
		}
		return false; // failure
	}

	// Return item with given url
	public final CacheItem getItem(String uri) {
		if (currentMap != null) {
			return currentMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	// True if current map contains item with given url
	public final boolean hasItem(String uri) {
		if (currentMap != null) {
			return currentMap.hasItem(uri);
		}
		return false;
	}

	public final boolean isCached(String uri) {
		if (currentMap != null) {
			return currentMap.isCached(uri);
		}
		return false;
	}

	public final String getItemPath(String uri) {
		if (currentMap != null) {
			return currentMap.getPath(uri);
		}
		return "";
	}

	public final String getItemName(String uri) {
		if (currentMap != null) {
			return currentMap.getName(uri);
		}
		return "";
	}

	@Override
	public final void setStatusListener(CacheServiceApi.CacheStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public final void setItemFlag(String uri, boolean flag) {
		if (currentMap != null) {
			currentMap.setSaved(uri, flag);
		}
	}

	private String getFileName(String filePath) {
		if (filePath == null) {
			return "";
		}
		// For "/music/a.mp3" this gives "a.mp3", and for "C:\x\b.mp3" it gives "b.mp3". A
		// backslash is looked for only when there is no slash, and a path with neither is returned
		// unchanged.
		int index = filePath.lastIndexOf('/');
		if (index < 0) {
			index = filePath.lastIndexOf('\\');
		}
		if (index >= 0) {
			filePath = filePath.substring(index + 1);
		}
		return filePath;
	}

	private void trackPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	private void removePending(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri); // remove from pending downloads set
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null; // release set
			}
		}
	}

	private void finishDownload() {
		activeDownloads--; // decrement active downloads
		// The clamp absorbs extra finish calls. Saving and removing the notification happen only
		// when the count reaches 0.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged(); // save when no downloads are active - if cache HAS changes
			stopForeground(true); // remove download icon
		}
	}

	// AudioCacheUpdaterReceiver receives results from AudioCacheUpdater
	// on SAVED it runs the autoplay intent and broadcasts DOWNLOADED,
	// and a pending download for the key is finished on SAVED, CANCELLED and ERROR
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only downloads for a non-current cache file reach this point, through requestUpdate.
			if ("com.cyvaro.AudioCacheUpdater.broadcast.SAVED".equals(action)) { // each song has been updated - check if any action should be taken
				final String remoteAudioUri = intent.getStringExtra("com.cyvaro.extra.KEY");
				if (remoteAudioUri != null && remoteAudioUri.length() > 0) {
					final String filePath = intent.getStringExtra("com.cyvaro.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.cyvaro.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvaro.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) { // if pendingIntent is set then run it
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) { // do nothing
							}
						}
					}
					// Results not tracked as pending are still rebroadcast as DOWNLOADED but do
					// not change activeDownloads.
					if (isPending(remoteAudioUri)) { // if pending download exists for this remoteUri
						removePending(remoteAudioUri); // remove from list of pending downloads
						broadcastDownloaded(remoteAudioUri, filePath); // filePath should match file saved in cacheMap
						finishDownload(); // decrement active downloads (ie check if foreground-notification should be hidden, for example)
					} else { // send normal download message
						broadcastDownloaded(remoteAudioUri, filePath);
					}
				}
			} else if ("com.cyvaro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String remoteAudioUri = intent.getStringExtra("com.cyvaro.extra.KEY");
				if (remoteAudioUri != null && remoteAudioUri.length() > 0) {
					// if pending download exists for this remoteUri
					if (isPending(remoteAudioUri)) {
						removePending(remoteAudioUri); // remove from list of pending downloads
						finishDownload(); // decrement active downloads (ie check if foreground-notification should be hidden)
					}
				}
			} else if ("com.cyvaro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String remoteAudioUri = intent
						.getStringExtra("com.cyvaro.extra.KEY");
				if (remoteAudioUri != null && remoteAudioUri.length() > 0) {
					// if pending download exists for this remoteUri
					if (isPending(remoteAudioUri)) {
						removePending(remoteAudioUri); // remove from list of pending downloads
						finishDownload(); // decrement active downloads (ie check if foreground-notification should be hidden)
					}
				}
			}
		}
	}

	// BroadcastReceiver that receives broadcasts from FileDownloader (downloading, downloaded,
	// progress, cancelled and error) and updates the current map, notification and listeners
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.cyvaro.extra.AUDIO_CACHE_FILENAME");
			// The downloader echoes the cache filename it was started with. A download that began
			// under another file still counts as "other", even if that file was current when the
			// download started.
			final boolean forCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

			if ("com.cyvaro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fileFrom = intent
						.getStringExtra("com.cyvaro.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0) {
					// When the result is not for the current file, it is still applied if the
					// current map holds the same uri. currentMap must be non-null here; onDestroy
					// unregisters this receiver before nulling it.
					if (forCurrentFile || currentMap.hasItem(fileFrom)) {
						final String filePath = intent
								.getStringExtra("com.cyvaro.extra.TO_PATH");
						currentMap.setStatus(fileFrom,
								ItemStatus.DOWNLOADING); // make sure item is marked as DOWNLOADING while downloading
						// Tracking the uri again on DOWNLOADING also covers downloads this
						// instance did not queue. The set ignores duplicates.
						trackPending(fileFrom); // track pending download
						// REBROADCAST to indicate downloading
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.cyvaro.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.cyvaro.extra.FROM_URI", fileFrom);
						broadcastIntent.putExtra("com.cyvaro.extra.TO_PATH", filePath);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			if ("com.cyvaro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fileFrom = intent
						.getStringExtra("com.cyvaro.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0) {
					if (forCurrentFile || currentMap.hasItem(fileFrom)) { // if this map have this item OR it's the *current* cache filename
						final String filePath = intent
								.getStringExtra("com.cyvaro.extra.TO_PATH");
						currentMap.setSaved(fileFrom, true); // set item as saved
						currentMap.setStatus(fileFrom,
								ItemStatus.DOWNLOADED); // set it as DOWNLOADED
						// check if downloaded song has an autoplay intent
						boolean autoplay = intent.getBooleanExtra("com.cyvaro.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent
									.getParcelableExtra("com.cyvaro.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {// if pendingIntent is set then run it
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) { // do nothing
								}
							}
						}

						// finishIt must be computed before removePending, because removePending
						// clears the pending flag that isPending reads. A result for the current
						// file finishes a download even if this instance never tracked it as
						// pending.
						boolean finishIt = (forCurrentFile || isPending(fileFrom)); // if it's *current* file OR a *pending* file
						removePending(fileFrom); // remove from list of pending downloads
						// REBROADCAST to indicate downloaded
						broadcastDownloaded(fileFrom, filePath);
						if (finishIt) {
							finishDownload(); // decrement active downloads (ie check if foreground-notification should
							// be hidden, for example)
						}
					}
					// if NOT current cache filename, let AudioCacheUpdater store the path in that cache file
					if (!forCurrentFile) {
						final String filePath = intent
								.getStringExtra("com.cyvaro.extra.TO_PATH");
						requestUpdate(AudioCacheService.this, audioCacheFilename, fileFrom, filePath, intent);
					}
				}
			} else if ("com.cyvaro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileFrom = intent
						.getStringExtra("com.cyvaro.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0) {
					if (forCurrentFile || currentMap.hasItem(fileFrom)) { // if this map have this item OR it's the *current* cache filename
						long progressBytes = intent.getLongExtra(
								"com.cyvaro.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
								"com.cyvaro.extra.TOTAL_BYTES", 0);
						// update notification
						String filePath = intent
								.getStringExtra("com.cyvaro.extra.TO_PATH");
						String fileName = "";
						if (filePath != null) {
							fileName = getFileName(filePath);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes,
										(int) progressBytes, false).build(); // show how large part that have been
						// downloaded
						notificationManager
								.notify(R.id.audio_download_notification,
										notification); // update notification with info about how much of the audio
						// have been downloaded
					}
				}
			} else if ("com.cyvaro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileFrom = intent
						.getStringExtra("com.cyvaro.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0) {
					if (forCurrentFile || currentMap.hasItem(fileFrom)) { // if this map have this item OR it's the *current* cache filename
						currentMap.setStatus(fileFrom, ItemStatus.CANCELLED);
					}
					if (forCurrentFile || isPending(fileFrom)) { // if it's *current* file OR a pending download
						removePending(fileFrom); // remove from list of pending downloads
						finishDownload(); // decrement active downloads (ie check if foreground-notification should be hidden)
					}
				}
			} else if ("com.cyvaro.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileFrom = intent
						.getStringExtra("com.cyvaro.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0) {
					if (forCurrentFile || currentMap.hasItem(fileFrom)) { // if this map have this item OR it's the *current* cache filename
						currentMap.setStatus(fileFrom, ItemStatus.ERROR);
						final String fileMessage = intent
								.getStringExtra("com.cyvaro.extra.ERROR_MESSAGE");
						if (fileMessage != null && fileMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.cyvaro.AudioCache.broadcast.ERROR");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cyvaro.extra.ERROR_MESSAGE",
									fileMessage);
							broadcastIntent.putExtra("com.cyvaro.extra.FILE", fileFrom);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
					}
					if (forCurrentFile || isPending(fileFrom)) { // if it's *current* file OR a pending download
						removePending(fileFrom); // remove from list of pending downloads
						finishDownload(); // decrement active downloads (ie check if foreground-notification should be hidden)
					}
				}
			}
		}
	}

	// BroadcastReceiver that receives broadcasts from AudioCacheLoader when a file has been loaded
	// (or merged and deleted), cancelled, not found or failed, and switches the current map
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cyvaro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String audioCacheFilename = intent
						.getStringExtra("com.cyvaro.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.cyvaro.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// merge the loaded map and delete its file
						if (AudioCacheService.mergeAndDelete(AudioCacheService.this, audioCacheFilename)) {
							lastChangeTime = System.currentTimeMillis(); // set local variable (to signify cache changes)
							broadcastLoaded(audioCacheFilename); // broadcast loaded file (even if actually deleted)
							// do NOT reset loadingFilename in this case (since the file is only deleted, not loaded)
						}
					} else {
						// A LOADED result for any file other than currentFilename is ignored, and
						// loadingFilename is left unchanged for it.
						if (audioCacheFilename.equals(currentFilename)) {
							setCurrentFile(
									audioCacheFilename,
									true); // switch to the loaded map and merge the current one into it
							if (audioCacheFilename.equals(queuedFilename)) { // if we were trying to load queued filename - remove it
								queuedFilename = "";
							}
							lastChangeTime = System.currentTimeMillis(); // set local variable (to signify cache changes)
							broadcastLoaded(audioCacheFilename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.cyvaro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.cyvaro.extra.FILENAME");
				if (audioCacheFilename != null
						&& audioCacheFilename
						.equals(loadingFilename)) {
					// Only the load that is currently running is reported as cancelled.
					broadcastCancelled(audioCacheFilename);
					loadingFilename = "";
				}
			} else if ("com.cyvaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.cyvaro.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyvaro.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete load, a missing file is only marked as not found. No
				// error is broadcast and loadingFilename is kept.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, audioCacheFilename);
				} else if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.cyvaro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.cyvaro.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyvaro.extra.MERGE_AND_DELETE", false);
				// A failed merge-and-delete load is silent and leaves loadingFilename unchanged.
				if (!mergeAndDelete) { // only broadcast ERROR message if MERGE_AND_DELETE is FALSE
					if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) { // if currently loading
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	// BroadcastReceiver that receives results from AudioCacheSaver and starts a queued load
	// when the save is done
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cyvaro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String audioCacheFilename = intent
						.getStringExtra("com.cyvaro.extra.FILENAME");
				if (audioCacheFilename != null
						&& audioCacheFilename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();

					// out message that saving done
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cyvaro.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.cyvaro.extra.FILENAME",
							audioCacheFilename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";

					// check if loading was pending
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.cyvaro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String audioCacheFilename = intent
						.getStringExtra("com.cyvaro.extra.FILENAME");
				if (audioCacheFilename != null
						&& audioCacheFilename.equals(savingFilename)) {
					broadcastCancelled(audioCacheFilename);
					savingFilename = "";

					// check if loading was pending
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.cyvaro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String audioCacheFilename = intent
						.getStringExtra("com.cyvaro.extra.FILENAME");
				if (audioCacheFilename != null
						&& audioCacheFilename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					// check if loading was pending
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}
}
