package com.wellara.inke_data_analytics.track;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注一个类或者局部变量是用户埋点。
 */
@Target({ElementType.TYPE, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Track {
	/**
	 * 事件ID
	 */
	String md_eid();

	/**
	 * 事件类型
	 */
	LogType md_etype();

	/**
	 * 是否携带当前页面的路径信息
	 */
	boolean isCarryPathInfo() default false;

	/**
	 * 是否实时发送埋点；为false时批量发送。
	 */
	boolean isRealTime();
}
