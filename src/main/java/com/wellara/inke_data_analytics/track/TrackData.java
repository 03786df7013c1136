/*
 * Mutable holder for one tracking event whose public fields Gson writes under the keys named in
 * their annotations. Instances are reused through TrackDataPool, so recycle clears them before
 * they are filled again.
 */
package com.wellara.inke_data_analytics.track;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户埋点的数据结构
 */
public class TrackData implements Serializable {
	@SerializedName("md_eid")
	public String eventId;
	@SerializedName("md_etime")
	public String when;
	@SerializedName("md_etype")
	public String type;
	/**
	 * Unlike the other fields, which hold text, info keeps the raw object taken from the event map
	 * without conversion.
	 */
	@SerializedName("md_einfo")
	public Object info;
	@SerializedName("md_logid")
	public String logId;
	@SerializedName("md_mod")
	public String mod;
	@SerializedName("md_session")
	public String session;
	@SerializedName("seq")
	public String seq;
	@SerializedName("md_userid")
	public String userId;
	@SerializedName("md_chk")
	public String chk;
	@SerializedName("md_path")
	public String path;

	/**
	 * Nulls every field so that a reused instance carries nothing from its previous event.
	 * Tracker.track calls this right after obtaining an instance from the pool.
	 */
	public void recycle() {
		eventId = null;
		when = null;
		type = null;
		info = null;
		logId = null;
		mod = null;
		session = null;
		seq = null;
		userId = null;
		this.chk = null;
		path = null;
	}

	@Override
	public String toString() {
		return "TrackData{" +
				"chk='" + chk + '\'' +
				", userId='" + userId + '\'' +
				", path='" + path + '\'' +
				", logId='" + logId + '\'' +
				", seq='" + seq + '\'' +
				", session='" + session + '\'' +
				", mod='" + mod + '\'' +
				", eventId='" + eventId + '\'' +
				", when='" + when + '\'' +
				", type='" + type + '\'' +
				", info=" + info +
				'}';
	}
}
