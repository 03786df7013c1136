/*
 * Enumerates event categories and maps each constant to a lowercase name that getName looks up.
 */
package com.wellara.inke_data_analytics.track;

import com.util.app_utils.utils.CollectionUtils;

import java.io.Serializable;
import java.util.Map;

public enum LogType implements Serializable {
	Click, Visit, Basic, Quality, Action, Batch, Other;

	public static final Map<LogType, String> type2NameMap = CollectionUtils.dict(
			CollectionUtils.pair(Click, "click"),
			CollectionUtils.pair(Visit, "visit"),
			CollectionUtils.pair(Basic, "basic"),
			CollectionUtils.pair(Quality, "quality"),
			CollectionUtils.pair(Action, "action"),
			CollectionUtils.pair(Batch, "batch"),
			CollectionUtils.pair(Other, "other")
	);

	/**
	 * Returns the mapped name; for example, Click gives "click".
	 */
	public static String getName(LogType type) {
		return type2NameMap.get(type);
	}
}
