/*
 * Answers Dart calls on the "inke_location" Flutter method channel: location permission checks and
 * requests, the last known location, and one-off location updates. registerWith creates the
 * channel and a single handler instance. The constructor initialises the LocationManagerProxy
 * singleton before any call can arrive. onMethodCall dispatches on the method name, and
 * notifyLocationCallback turns a location into the map sent back to Dart. Permission requests
 * share one list of pending results, guarded by that list's own lock, so callers that arrive while
 * a system request is open are all answered by the single registered listener.
 */
package com.wellara.inke_location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.quavatro.ingkee.location.LocationManagerProxy;
import com.quavatro.ingkee.location.listener.IKLocationUpdateListener;
import com.quavatro.ingkee.location.log.LocationLogDelegate;
import com.quavatro.ingkee.location.model.IKLocation;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * InkeLocationPlugin
 */
public class InkeLocationPlugin implements MethodCallHandler {

  /**
   * Application context taken in the constructor, or null if registration gave no context; used to
   * initialise the location proxy and for the fine-location permission check.
   */
  private final Context mAppCxt;
  /**
   * Held softly, so get() can return null once the collector clears it; requestLocationPermission
   * then answers false.
   */
  private final SoftReference<Registrar> mRegSrf;
  /**
   * Results waiting on the one open permission request; non-empty means a system request is in
   * flight, and every access locks on this list.
   */
  private final List<Result> mPerReqResults = new ArrayList<>();
  /**
   * Created on the first request that reaches the system and registered with the registrar once;
   * later rounds reuse it.
   */
  private RequestPermissionsResultListener mPerRetListener;

  /**
   * Plugin registration.
   */
  public static void registerWith(Registrar registrar) {
    // Dart calls arrive here only when they use a channel of this same name.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "inke_location");

    InkeLocationPlugin locPlugin = new InkeLocationPlugin(registrar.context(), registrar);
    channel.setMethodCallHandler(locPlugin);
  }

  // private constructor for inner use.
  private InkeLocationPlugin(Context ctx, Registrar registrar) {
    mAppCxt = (null != ctx) ? ctx.getApplicationContext() : null;
    mRegSrf = new SoftReference<Registrar>(registrar);

    LocationManagerProxy mgrPro = LocationManagerProxy.getInstance();
    // The second argument is passed as null, and the log delegate drops every message it receives.
    mgrPro.init(mAppCxt, null,
        new LocationLogDelegate() {
          @Override
          public void locationLog(String s) {
          }
        });
  }

  @Override
  public void onMethodCall(
      MethodCall call,
      final Result result) {

    // A null call or an empty method name is answered with error code "-1" instead of reaching the
    // switch.
    String method = (null == call) ? null : call.method;
    if (TextUtils.isEmpty(method)) {
      result.error(String.valueOf(-1), "Bad method call!",
          "method is miss or null!");
    } else {
      switch (method) {
        case "hasLocationPermission": {
          LocationManagerProxy mgrInst = LocationManagerProxy.getInstance();
          boolean hasStrict = mgrInst.hasStrictLocationPermission();
          boolean hasLoose = mgrInst.hasLooseLocationPermission();
          // True when either the strict or the loose permission check reports a grant.
          result.success(hasStrict || hasLoose);
          break;
        }
        case "requestLocationPermission": {
          Registrar registrar = mRegSrf.get();
          // Null when the registrar has been collected or has no activity; both cases answer false
          // without prompting.
          Activity activity = (null != registrar) ? registrar.activity() : null;
          if (null == activity) {
            result.success(false);
          } else if (activity.isFinishing()) {
            result.success(false);
          } else {
            // Matched against requestCode in the listener, so callbacks from other requests are
            // ignored.
            final int kReqCode = 5371;
            int chk = ActivityCompat.checkSelfPermission(
                mAppCxt, Manifest.permission.ACCESS_FINE_LOCATION);
            // Only fine location is checked and requested; when it is already granted the answer
            // is true at once and no dialog is shown.
            if (PackageManager.PERMISSION_GRANTED == chk) {
              result.success(true);
            } else {
              synchronized (mPerReqResults) {
                // The first waiter starts the system request, and later waiters only join the
                // list. Example: two calls before the user answers give a list of size 2; both get
                // the same granted value and the list is cleared, so the next call starts a new
                // round.
                if (mPerReqResults.isEmpty()) {
                  mPerReqResults.add(result);
                  if (null == mPerRetListener) {
                    mPerRetListener = new RequestPermissionsResultListener() {
                      @Override
                      public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        if (requestCode == kReqCode) {
                          // Only the first grant entry counts; a null or empty array is read as
                          // denied.
                          boolean granted = null != grantResults && grantResults.length > 0
                              && PackageManager.PERMISSION_GRANTED == grantResults[0];
                          // answer every caller waiting on this request
                          synchronized (mPerReqResults) {
                            for (Result pending : mPerReqResults) {
                              pending.success(granted);
                            }
                            mPerReqResults.clear();
                          }
                        }
                        // Returning false reports the callback as not consumed, even when the code
                        // matched.
                        return false;
                      }
                    };
                    registrar.addRequestPermissionsResultListener(mPerRetListener);
                  }
                  ActivityCompat.requestPermissions(activity, new String[]
                      { Manifest.permission.ACCESS_FINE_LOCATION }, kReqCode);
                } else {
                  mPerReqResults.add(result);
                }
              }
            }
          }
          break;
        }
        case "location": {    // 获取最近的的位置
          // May be null, which notifyLocationCallback reports as an error.
          IKLocation iKLocation = LocationManagerProxy.getInstance().getLastKnownLocation();
          notifyLocationCallback(result, iKLocation);
          break;
        }
        case "updateLocation":
        case "updateAMapLocation": {  // 更新位置
          // Both method names share this path. The result is answered from whichever listener
          // callback the proxy invokes, and on failure the proxy's error code becomes the Flutter
          // error code string.
          LocationManagerProxy.getInstance().requestOnceLocationUpdates(
              InkeLocationPlugin.class.getSimpleName(), new IKLocationUpdateListener() {
                @Override
                public void onLocationUpdateSuccess(IKLocation iKLocation) {
                  notifyLocationCallback(result, iKLocation);
                }

                @Override
                public void onLocationUpdateFailed(int errorCode, String errorMsg) {
                  String errStr = String.valueOf(errorCode);
                  result.error(errStr, "Get Location failed!", errorMsg);
                }
              });
          break;
        }
        default: {
          result.notImplemented();
          break;
        }
      }
    }
  }

  /**
   * A null location becomes error "-1". Otherwise the fields go into a map under the keys Dart
   * reads; "countryCode" is filled from originCountry, and "citycode" and "adcode" use lowercase
   * keys.
   */
  private void notifyLocationCallback(final Result result, IKLocation iKLocation) {
    if (null == iKLocation) {
      result.error(String.valueOf(-1), "Location result is null!",
          "Get Location failed.Permission denied or other error!");
    } else {
      Map<String, Object> dict = new HashMap<>();
      dict.put("longitude", iKLocation.longitude);
      dict.put("latitude", iKLocation.latitude);
      dict.put("city", iKLocation.city);
      dict.put("countryCode", iKLocation.originCountry);
      dict.put("country", iKLocation.country);
      dict.put("province", iKLocation.province);
      dict.put("district", iKLocation.district);
      dict.put("citycode", iKLocation.cityCode);
      dict.put("adcode", iKLocation.adCode);

      result.success(dict);
    }
  }

  /**
   * Answers one Result from the first grant entry when the request code matches, then drops it, so
   * later callbacks with the same code do nothing.
   */
  static class PermissionResultListener implements RequestPermissionsResultListener {

    private Result mResult;
    private int mReqCode;

    public PermissionResultListener(Result result, int code) {
      mResult = result;
      mReqCode = code;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode == mReqCode) {
        if (null != mResult) {
          // A null array, an empty array and a first entry that is not granted all answer false.
          if (null == grantResults) {
            mResult.success(false);
          } else if (grantResults.length <= 0) {
            mResult.success(false);
          } else if (PackageManager.PERMISSION_GRANTED != grantResults[0]) {
            mResult.success(false);
          } else {
            mResult.success(true);
          }
          // ignore success flag, commit just once.
          mResult = null;
        }
      }

      // notify system, permission request is unhandled!
      return false;
    }
  }

}
