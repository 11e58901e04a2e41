/*
 * A plain mutable holder; AudioCacheMap edits its fields under its own lock and parcels them into
 * its cache file.
 */
package com.cyvaro;

import android.os.Parcel;
import android.os.Parcelable;

// One entry of the audio cache map: local path, status, size and whether the file is saved in the cache
public class CacheItem implements Parcelable {
	public enum ItemStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public ItemStatus status = ItemStatus.READY;
	public int size = 0;
	public boolean saved = false;

	CacheItem() {
	}

	// Returned for an uri that the map does not hold
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Fields are read in the order writeToParcel writes them. status travels as its enum name, so
	 * a name not in ItemStatus makes valueOf throw IllegalArgumentException, which
	 * AudioCacheMap.load reports as IOException.
	 */
	private CacheItem(Parcel in) {
		path = in.readString();
		status = ItemStatus.valueOf(in.readString());
		size = in.readInt();
		saved = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(status.name());
		dest.writeInt(size);
		dest.writeInt(saved ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			return new CacheItem(in);
		}

		@Override
		public CacheItem[] newArray(int size) {
			return new CacheItem[size];
		}
	};
}
