/*
 * Forwards Heytap push results to an optional delegate; with a null delegate the callbacks are
 * simply ignored, so callers need not pass one.
 */
package com.quavatro.ikpush.platform.oppo;

import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * Hands every Heytap push callback on to the service it wraps, when there is one.
 */
public class OppoResultBackAdapter implements ICallBackResultService {
    private final ICallBackResultService wrapped;

    public OppoResultBackAdapter(ICallBackResultService wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onRegister(int code, String registerID) {
        if (wrapped != null) {
            // code and registerID reach the delegate unchanged.
            wrapped.onRegister(code, registerID);
        }
    }
}
