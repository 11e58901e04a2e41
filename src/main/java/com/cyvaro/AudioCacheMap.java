/*
 * Keeps per-link cache state in an access-ordered LinkedHashMap, so each lookup moves an entry to
 * the most recent end. Each insert past maxSize evicts the eldest entry and deletes its file in
 * the background. Public methods lock on the map itself, but setStatus releases the lock before
 * calling statusListener. The cache services read and write it through load and save. Eviction
 * results reach deleteCallback, which a loaded map leaves null until the service sets it.
 */
package com.cyvaro;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvaro.CacheItem.ItemStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// Map between item-key (link of audio) and CacheItem (local path, status, size, saved), holding at
// most maxSize items: the least recently used item is dropped and its file deleted.
// The map is Parcelable and its file in the app's private files is the marshalled Parcel.
public class AudioCacheMap implements Parcelable {
	/**
	 * With maxSize 0, every item put into it is evicted at once, so it never holds anything.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface MapDeleteCallback {
		void onDeleteResult(String fromUri, String path, boolean result);
	}

	// not parcelable: set again by the service that uses the map
	MapDeleteCallback deleteCallback;
	CacheServiceApi.CacheStatusListener statusListener;

	private final int maxSize;
	/**
	 * The third argument true orders entries by access, so getItem, isCached, item and mergeFrom
	 * count as use, and hasItem does not. Example: with maxSize 2 holding A then B, getItem(A)
	 * makes B the eldest, so putting C evicts B.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= maxSize) {
				return false;
			}
			final String fromUri = eldest.getKey();
			final String path = eldest.getValue().path;
			// An item with an empty path has no file, so it is dropped without a delete.
			if (path.length() > 0) {
				new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
					@Override
					public void onDeleteResult(boolean result) {
						if (deleteCallback != null) {
							// Runs in onPostExecute on the main thread, after the entry is already
							// gone from the map.
							deleteCallback.onDeleteResult(fromUri, path, result);
						}
					}
				}).execute(path);
			}
			return true;
		}
	};

	public AudioCacheMap(int maxSize, MapDeleteCallback deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * A missing uri gets a fresh CacheItem that is not put into the map, so changes to it are
	 * lost; the setters are what create entries.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	// True if the item is held and its file is saved in the cache
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.saved;
	}

	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	public synchronized String getName(String uri) {
		return new File(getPath(uri)).getName();
	}

	public synchronized void setSaved(String uri, boolean saved) {
		item(uri).saved = saved;
	}

	public synchronized void setSize(String uri, int size) {
		item(uri).size = size;
	}

	/**
	 * The listener runs after the lock is released, with the status just set.
	 */
	public void setStatus(String uri, ItemStatus status) {
		synchronized (this) {
			item(uri).status = status;
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	}

	public void setSizeAndStatus(String uri, int size, ItemStatus status) {
		setSize(uri, size);
		setStatus(uri, status);
	}

	// Folder the audio files are cached in
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
	}

	// Path in the cache folder, named after the uri's last segment, that no file holds yet
	public String createFilePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		File file = new File(getDirectory(), name);
		// Example: if song.mp3 and 1_song.mp3 both exist, the loop tries 2_song.mp3 next and
		// returns it if it is free. No file is created here, so two calls made before either path
		// is written can return the same path.
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	// Takes in the other map's items; an item that this map holds as saved stays
	public void mergeFrom(AudioCacheMap other) {
		// entries() copies other's items under other's lock, so other is not held while this map
		// is locked; the CacheItem objects are shared, not copied.
		for (Map.Entry<String, CacheItem> entry : other.entries().entrySet()) {
			synchronized (this) {
				if (!isCached(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	private synchronized Map<String, CacheItem> entries() {
		return new LinkedHashMap<>(items);
	}

	/**
	 * Not synchronized itself, because every caller already holds the map lock. Creating an entry
	 * can evict the eldest one.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/* Storage in the app's private file of the given name */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		Parcel parcel = Parcel.obtain();
		try {
			// Bad file content surfaces as a RuntimeException from the Parcel reads and is wrapped
			// here so callers handle only IOException; a missing file throws FileNotFoundException
			// from openFileInput instead.
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			parcel.setDataPosition(0);
			return CREATOR.createFromParcel(parcel);
		} catch (RuntimeException e) {
			throw new IOException("unreadable cache file " + filename, e);
		} finally {
			parcel.recycle();
		}
	}

	public void save(Context context, String filename) throws IOException {
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} finally {
			parcel.recycle();
		}
	}

	private AudioCacheMap(Parcel in) {
		// Reads in the order writeToParcel writes: maxSize, count, then a key and a CacheItem per
		// entry. Each put goes through removeEldestEntry, so entries beyond maxSize are evicted
		// during loading.
		this(in.readInt(), null);
		for (int count = in.readInt(); count > 0; count--) {
			items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
		}
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(maxSize);
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			dest.writeString(entry.getKey());
			entry.getValue().writeToParcel(dest, flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
