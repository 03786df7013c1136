/*
 * Static helpers that read annotations from an object's runtime class, including whether @Track on
 * that class asks for real-time sending.
 */
package com.wellara.inke_data_analytics.track.util;

import com.wellara.inke_data_analytics.track.Track;

import java.lang.annotation.Annotation;

public class Util {

	private Util() {

	}

	/**
	 * @param o 需要被判断的对象
	 * @return 如果对象的类被 {@code @Track(isRealTime=true)} 注解，返回true，表示需要立即发送
	 */
	public static boolean isNeedRealTimeSend(Object o) {
		// Only the class annotation is read, and a null argument throws NullPointerException.
		Track track = o.getClass().getAnnotation(Track.class);
		return track != null && track.isRealTime();
	}

	public static <T extends Annotation> T getAnnotation(Object o, Class<T> clazz) {
		return o.getClass().getAnnotation(clazz);
	}
}
