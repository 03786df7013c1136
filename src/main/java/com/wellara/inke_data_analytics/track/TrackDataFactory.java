package com.wellara.inke_data_analytics.track;

/**
 * A TrackData passed to recycleTrackData should not be read or sent afterwards by the caller.
 */
public interface TrackDataFactory {
	/**
	 * 基于一个原始数据，创建{@linkplain TrackData 埋点数据}，目的是用来上传。
	 */
	TrackData createTrackData(Object raw);

	/**
	 * 回收{@link TrackData}的空间。
	 */
	void recycleTrackData(TrackData data);
}
