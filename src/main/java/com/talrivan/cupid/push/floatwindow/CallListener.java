/*
 * Callbacks the floating call and notification views report: answer, hang up, content tap and
 * dismissal.
 */
package com.talrivan.cupid.push.floatwindow;

/**
 * 悬浮视频通话层事件监听类
 */
public interface CallListener {

    /**
     * 接通电话
     */
    void onAnswer();

    /**
     * 挂断电话
     */
    void onHangUp();

    void onContentClick();

    void onDismissFloatPop();
}
