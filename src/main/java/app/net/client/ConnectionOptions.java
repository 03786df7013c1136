/*
 * Mutable bundle of settings for one client connection: the required ConnectionSettings, plus
 * strategy, scheduler, retry, timeout, ping and batch values, providers for config, tokens and
 * JSON, a cipher, and the factory that builds the channel handler. Fields are public and set
 * directly after construction.
 */
package app.net.client;

import app.core.client.handler.ChannelHandler;
import app.core.client.handler.ConnectionHandler;
import app.core.client.handler.HandlerFactory;
import app.core.client.log.impl.TagLogger;
import app.core.client.listener.protocol.Strategy;
import app.core.client.listener.target.ConnectTarget;
import app.core.client.listener.settings.ConnectionSettings;
import app.core.client.listener.codec.ResultWrapper;
import lib.mapping.function.HttpCall;
import app.mapping.Transformer;
import app.core.client.listener.auth.token.TokenRequest;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class ConnectionOptions {
   /**
    * Builds a ConnectionHandler from the options and gives it a TagLogger tagged with that class's
    * simple name.
    */
   public static final HandlerFactory defaultHandlerFactory = (options) -> {
      ChannelHandler init = new ConnectionHandler(options);
      init.setLogger(new TagLogger(ConnectionHandler.class.getSimpleName()));
      return init;
   };
   public final ConnectionSettings config;
   public Strategy strategy;
   public boolean enabled;
   public ScheduledExecutorService scheduler;
   public int retryCount;
   public int connectTimeoutMs;
   public int readTimeoutMs;
   public int writeTimeoutMs;
   public int pingIntervalMs;
   public HttpCall<ConnectTarget> configProvider;
   public Transformer<TokenRequest, String> tokenProvider;
   public HttpCall<JSONObject> jsonProvider;
   public ResultWrapper cipher;
   public int batchSize;
   public HandlerFactory handlerFactory;

   public ConnectionOptions(ConnectionSettings config) {
      // Defaults: disabled, 10 retries, 5000 for each timeout and the ping interval, batches of
      // 200; the scheduler, providers and cipher stay null until set.
      this.strategy = Strategy.DEFAULT;
      this.enabled = false;
      this.retryCount = 10;
      this.connectTimeoutMs = 5000;
      this.readTimeoutMs = 5000;
      this.writeTimeoutMs = 5000;
      this.pingIntervalMs = 5000;
      this.batchSize = 200;
      this.handlerFactory = defaultHandlerFactory;
      this.config = config;
   }
}
