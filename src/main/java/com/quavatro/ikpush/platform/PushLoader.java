/*
 * Base for each vendor's push SDK wrapper. PushFacade calls init, then registerByDeviceId, at
 * start, and calls register or unRegister with the uid at login and logout.
 */
package com.quavatro.ikpush.platform;

import android.content.Context;

/**
 * One vendor's push service: set up, then its token bound to a user or to the device alone.
 */
public abstract class PushLoader {
    public abstract void init(Context context);

    public abstract void register(Context context, int uid);

    public abstract void unRegister(Context context, int uid);

    public abstract void registerByDeviceId(Context context);

    public abstract void unRegisterByDeviceId(Context context);
}
