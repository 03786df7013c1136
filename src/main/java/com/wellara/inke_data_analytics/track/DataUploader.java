package com.wellara.inke_data_analytics.track;

import java.util.List;

/**
 * 关于{@link DataUploader#upload(List, Runnable, Runnable)}中参数onSuccess和onFailure的约定：
 * 无论是upload方法是异步执行还是同步执行，实现者都有义务在上传结果返回之后，调用onSuccess或者onFailure，两个参数之一。
 * 其中，onSuccess表示数据已经发送成功，而onFailure表示数据发送失败，需要重发！
 */
public interface DataUploader {
	/**
	 * 上传一批埋点数据
	 *
	 * @param data 要上传的数据。本方法不应修改{@code TrackData}中的数据。
	 * @param onSuccess 上传成功后的回调
	 * @param onFailure 上传失败后的回调
	 */
	void upload(List<TrackData> data, Runnable onSuccess, Runnable onFailure);
}
