/*
 * AudioCacheMap.setStatus calls a listener of this type after each status change.
 */
package com.cyvaro;

// Implemented by AudioCacheService; a bound client registers here for the status changes of the cache
public interface CacheServiceApi {
	interface CacheStatusListener {
		void onStatusChanged(String uri, CacheItem.ItemStatus status);
	}

	void setStatusListener(CacheStatusListener statusListener);
}
