/*
 * Static pool of reusable TrackData objects with thread-safe acquire and release. It also counts
 * how often an acquire was served from the pool versus needing a new allocation.
 */
package com.wellara.inke_data_analytics.track;

import androidx.core.util.Pools;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 埋点数据对象池管理器，用来复用TrackData对象
 */
public class TrackDataPool {
	public static final int MAX_POOL_SIZE = 100;
	/**
	 * Holds at most 100 released objects; releases beyond that are not kept.
	 */
	private static final Pools.Pool<TrackData> trackDataPool = new Pools.SynchronizedPool<>(MAX_POOL_SIZE);

	public static final AtomicInteger hitCount = new AtomicInteger(0);
	public static final AtomicInteger missCount = new AtomicInteger(0);

	private TrackDataPool() {
	}

	/**
	 * Null is ignored, and fields are not cleared here, so callers must reset instances after
	 * obtaining them.
	 */
	public static void release(TrackData data) {
		if (data == null) {
			return;
		}
		trackDataPool.release(data);
	}

	public static TrackData obtainTrackData() {
		TrackData trackData = trackDataPool.acquire();
		if (trackData == null) {
			missCount.incrementAndGet();
			trackData = new TrackData();
		} else {
			hitCount.incrementAndGet();
		}
		return trackData;
	}
}
