/*
 * Receives one location request's outcome: a fix on success, or an error code and message.
 */
package com.quavatro.ingkee.location.listener;

import com.quavatro.ingkee.location.model.IKLocation;

/** The answer to one location request. */
public interface IKLocationUpdateListener {
    void onLocationUpdateSuccess(IKLocation location);

    void onLocationUpdateFailed(int errorCode, String errorMsg);
}
