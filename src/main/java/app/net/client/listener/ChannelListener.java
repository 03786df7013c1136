/*
 * Callbacks for a client channel's life: a connect attempt and its outcome with a time value,
 * activity changes, user events, errors, shutdown and each read result.
 */
package app.net.client.listener;

import app.core.client.listener.target.ConnectTarget;

public interface ChannelListener {
   void onConnectStart();

   void onConnectSuccess(ConnectTarget target, long time);

   void onConnectFailed(Throwable cause, long time);

   void onConnectCanceled(ConnectTarget target, long time);

   void onChannelActive();

   void onChannelInActive();

   void onUserEvent(Object event);

   void onExceptionCaught(Throwable cause);

   void onShutdown();

   void onChannelRead(ResultWrapper result);
}
