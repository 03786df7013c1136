/*
 * Keeps connection and HTTP timeout values in one private SharedPreferences file, with one
 * TimeoutSetting per key, each with a default and the shared 1 to 100 range check. applyTimeouts
 * pushes new values into the settings. getValue falls back to the default whenever the stored
 * value is missing or out of range. The settings are built during class initialization, so
 * AppContext must already hold a context when this class is first used.
 */
package app.net.config;

import android.content.SharedPreferences;

import lib.mapping.function.Validator;

import app.core.common.AppContext;

public class ConnectionConfig {
   /**
    * Accepts 1 to 100 inclusive: 0 and 101 fail, so setValue ignores them and getValue returns the
    * default.
    */
   public static final Validator<Integer> percentValidator = value -> value > 0 && value <= 100;
   public static final TimeoutSetting connectSetting = new TimeoutSetting("connect", 10, percentValidator);
   public static final TimeoutSetting handshakeSetting = new TimeoutSetting("handshake", 10, percentValidator);
   public static final TimeoutSetting loginSetting = new TimeoutSetting("login", 10, percentValidator);
   public static final TimeoutSetting heartbeatSetting = new TimeoutSetting("heartbeat-interval", 10, percentValidator);
   public static final TimeoutSetting subscribeSetting = new TimeoutSetting("subscribe", 10, percentValidator);
   public static final TimeoutSetting httpBackConnSetting = new TimeoutSetting("http_back_conn_timeout", 5, percentValidator);
   public static final TimeoutSetting httpBackReadSetting = new TimeoutSetting("http_back_read_timeout", 100, percentValidator);

   // Non-positive values leave the stored setting unchanged.
   public static void applyTimeouts(int ping, int connect, int handshake, int login, int subscribe, int httpBackConn, int httpBackRead) {
      // Writes only a positive value that differs from the current one. For example, ping 30
      // against a stored 10 is saved, while connect 150 passes here but is dropped by the range
      // check in setValue.
      if (ping > 0 && heartbeatSetting.getValue() != ping) {
         heartbeatSetting.setValue(ping);
      }

      if (connect > 0 && connectSetting.getValue() != connect) {
         connectSetting.setValue(connect);
      }

      if (handshake > 0 && handshakeSetting.getValue() != handshake) {
         handshakeSetting.setValue(handshake);
      }

      if (login > 0 && loginSetting.getValue() != login) {
         loginSetting.setValue(login);
      }

      if (subscribe > 0 && subscribeSetting.getValue() != subscribe) {
         subscribeSetting.setValue(subscribe);
      }

      if (httpBackConn > 0 && httpBackConnSetting.getValue() != httpBackConn) {
         httpBackConnSetting.setValue(httpBackConn);
      }

      if (httpBackRead > 0 && httpBackReadSetting.getValue() != httpBackRead) {
         httpBackReadSetting.setValue(httpBackRead);
      }
   }

   public static class TimeoutSetting {
      public final String key;
      public final int defaultValue;
      public final Validator<Integer> validator;
      public final SharedPreferences preferences;

      public TimeoutSetting(String key, int defaultValue, Validator<Integer> validator) {
         // Mode 0 is Context.MODE_PRIVATE, and every setting opens the same file, so keys must be
         // distinct.
         this.preferences = AppContext.getContext().getSharedPreferences("Connection_Time", 0);
         this.key = key;
         this.defaultValue = defaultValue;
         this.validator = validator;
      }

      public void setValue(int value) {
         if (!this.validator.test(value)) {
            return;
         }

         this.preferences.edit().putInt(this.key, value).apply();
      }

      public int getValue() {
         int value = this.preferences.getInt(this.key, this.defaultValue);
         // A stored value outside the range is never returned; the default takes its place.
         if (!this.validator.test(value)) {
            return this.defaultValue;
         } else {
            return value;
         }
      }
   }
}
