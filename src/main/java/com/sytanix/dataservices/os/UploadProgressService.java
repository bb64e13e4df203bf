/*
 * Keeps an upload progress string per id in a static cache of at most 50 entries and posts each
 * update on the event bus.
 */
package com.sytanix.dataservices.os;

import android.support.v4.util.LruCache;

import com.sytanix.service.events.UploadProgressEvent;
import com.sytanix.util.EventBusHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UploadProgressService {
	@Inject
	EventBusHelper event;

	/**
	 * Being static, the cache is shared by all instances; past 50 ids the least recently used is
	 * evicted, and getProgress then returns null for it.
	 */
	final public static LruCache<Long, String> progressCache = new LruCache<Long, String>(50);

	static public void putProgress(Long i, String s) {
		progressCache.put(i, s);
		EventBusHelper.post(new UploadProgressEvent(i, s));
	}

	static public String getProgress(Long i) {
		return progressCache.get(i);
	}
}
