/*
 * Buffers events in one lock-guarded list and hands whole batches to a DataUploader, which puts a
 * failed batch back at the front. A background handler repeats upload every span. A real-time
 * send, or any send during the protected period after construction, uploads at once. init must run
 * before getInstance or track.
 */
package com.wellara.inke_data_analytics.track;

import android.os.Handler;

import com.util.app_utils.thread.ThreadPools;
import com.google.gson.internal.$Gson$Preconditions;
import com.quavatro.ingkee.tracker.Trackers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Tracker {

	/**
	 * For this long after construction, every send uploads immediately, whatever its realTime
	 * flag; the default is 15 seconds.
	 */
	public static volatile long REAL_TIME_SEND_SPAN_AFTER_START_IN_MILLS = TimeUnit.SECONDS.toMillis(15);
	/**
	 * When the list grows past this cap, entries are dropped from the front, so with 5002 entries
	 * the first two are removed.
	 */
	public static volatile int MAX_COUNT_RETAIN_IN_QUEUE = 5000;

	private final Object lock = new Object();
	/**
	 * 存储所有埋点参数
	 */
	private final List<TrackData> trackDataList = new ArrayList<>(200);

	private final Runnable uploadAction = new Runnable() {
		@Override
		public void run() {
			upload();
		}
	};

	private final DataUploader dataUploader;
	private final long uploadSpanInMills;
	private final Handler uploadHandler;

	private Tracker(DataUploader dataUploader, long uploadSpanInMills) {
		this.dataUploader = dataUploader;
		this.uploadSpanInMills = uploadSpanInMills;
		startTimestamp = System.currentTimeMillis();

		uploadHandler = new Handler(ThreadPools.LIGHT_WORK_BG_THREAD.get().getLooper());
		uploadHandler.postDelayed(uploadAction, uploadSpanInMills);
	}

	private static Tracker INSTANCE;

	/**
	 * Throws IllegalStateException on a second call, so the uploader and span are fixed once set.
	 */
	public static void init(DataUploader dataUploader, long uploadSpanInMills) {
		if (INSTANCE != null) {
			throw new IllegalStateException("Tracker已经初始化！");
		}
		INSTANCE = new Tracker(dataUploader, uploadSpanInMills);
	}

	public static Tracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Sends one event from its md_* map (md_eid, md_etype, md_einfo…), at once when "realTime" is
	 * true. An event whose id is in Trackers' filterMap is dropped.
	 */
	public static void track(Map<?, ?> map) {
		String eventId = text(map.get("md_eid"));
		if (eventId != null && Trackers.getInstance().filterMap.containsKey(eventId)) {
			return;
		}
		TrackData data = TrackDataPool.obtainTrackData();
		// A pooled instance may still hold an earlier event's values, so it is cleared before
		// being filled.
		data.recycle();
		data.eventId = eventId;
		// A present md_etime key wins even when its value is null; only a missing key falls back
		// to the current time in milliseconds.
		data.when = map.containsKey("md_etime") ? text(map.get("md_etime")) : String.valueOf(System.currentTimeMillis());
		data.type = text(map.get("md_etype"));
		data.info = map.get("md_einfo");
		data.logId = text(map.get("md_logid"));
		data.mod = text(map.get("md_mod"));
		data.session = text(map.get("md_session"));
		data.seq = text(map.get("seq"));
		data.userId = text(map.get("md_userid"));
		data.chk = text(map.get("md_chk"));
		data.path = text(map.get("md_path"));
		// Only a Boolean true under "realTime" counts; the string "true" or a missing key means
		// batch sending.
		getInstance().sendTrackData(data, Boolean.TRUE.equals(map.get("realTime")));
	}

	private static String text(Object value) {
		// Keeps null as null instead of turning it into the text "null".
		return value == null ? null : String.valueOf(value);
	}

	public long getUploadSpanInMills() {
		return uploadSpanInMills;
	}

	public DataUploader getDataUploader() {
		return dataUploader;
	}

	private void upload() {
		// Removing the pending callback before reposting leaves a single scheduled upload, so an
		// immediate upload also restarts the periodic delay.
		uploadHandler.removeCallbacks(uploadAction);
		final List<TrackData> trackDataList = stealTrackData();

		if (!trackDataList.isEmpty()) {
			dataUploader.upload(
					trackDataList,
					new Runnable() {
						@Override
						public void run() {
						}
					},
					new Runnable() {
						@Override
						public void run() {
							// The failure callback requeues the same batch for a later round; the
							// success callback does nothing.
							resendAsNonRealTime(trackDataList);
						}
					});
		}
		uploadHandler.postDelayed(uploadAction, uploadSpanInMills);
	}

	/**
	 * 发送一条埋点数据
	 *
	 * @param trackData  埋点数据
	 * @param realTime   是否实时发送，或者批量发送
	 */
	public void sendTrackData(TrackData trackData, boolean realTime) {
		$Gson$Preconditions.checkNotNull(trackData);
		synchronized (lock) {
			trackDataList.add(trackData);
			checkOverflow(trackDataList);
		}

		// This upload runs on the calling thread, not on the handler's looper.
		if (realTime || isInStartRealTimeProtectedPeriod()) {
			upload();
		}
	}

	/**
	 * 开始时间毫秒数
	 */
	private final long startTimestamp;

	private boolean isInStartRealTimeProtectedPeriod() {
		return System.currentTimeMillis() - startTimestamp <= REAL_TIME_SEND_SPAN_AFTER_START_IN_MILLS;
	}

	private void resendAsNonRealTime(Collection<TrackData> trackDataList) {
		synchronized (lock) {
			// Inserting at index 0 keeps the failed batch ahead of newer events; if the cap is
			// then exceeded, these entries are dropped first.
			this.trackDataList.addAll(0, $Gson$Preconditions.checkNotNull(trackDataList));
			checkOverflow(this.trackDataList);
		}
	}

	private void checkOverflow(List<TrackData> trackDataList) {
		while (trackDataList.size() > MAX_COUNT_RETAIN_IN_QUEUE) {
			trackDataList.remove(0);
		}
	}

	private List<TrackData> stealTrackData() {
		final List<TrackData> ret;

		synchronized (lock) {
			if (trackDataList.isEmpty()) {
				return Collections.emptyList();
			}

			// The list is copied and cleared under the lock, so the uploader works on a list that
			// no other caller changes.
			ret = new ArrayList<>(trackDataList);
			trackDataList.clear();
		}

		return ret;
	}
}
