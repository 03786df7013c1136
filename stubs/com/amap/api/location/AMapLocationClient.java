// Stand-in for AMap's location SDK (a device service that is not served). It answers from
// Android's LocationManager: the last known fix, or a fix of the providers that the mode names (a
// recent one, else the next one within the option's timeout); the address comes from Geocoder. Errors carry AMap's codes:
// 12 without a location permission, 13 when no fix comes, 15 for a mock fix when mocks are off.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    /** A fix this recent answers a request at once, as Android's current-location request does. */
    private static final long RECENT_MS = 30_000;
    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private LocationListener updates;
    private Runnable timeout;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** The newest fix that any provider still holds; null without one or without permission. */
    public AMapLocation getLastKnownLocation() {
        if (!permitted()) {
            return null;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest == null ? null : withAddress(newest);
    }

    public void startLocation() {
        stopUpdates();
        if (!permitted()) {
            deliver(new AMapLocation("lbs", AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"));
            return;
        }
        List<String> providers = new ArrayList<>();
        for (String provider : providers(option.locationMode)) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            deliver(new AMapLocation("lbs", AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位服务没有开启"));
            return;
        }
        for (String provider : providers) {
            Location recent = locationManager.getLastKnownLocation(provider);
            if (recent != null && System.currentTimeMillis() - recent.getTime() < RECENT_MS) {
                deliver(withAddress(recent));
                return;
            }
        }
        updates = fix -> {
            if (option.onceLocation) {
                stopUpdates();
            }
            if (!option.mockEnable && fix.isFromMockProvider()) {
                deliver(new AMapLocation(fix.getProvider(), AMapLocation.ERROR_CODE_FAILURE_SIMULATION_LOCATION, "模拟位置"));
            } else {
                deliver(withAddress(fix));
            }
        };
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
        }
        timeout = () -> {
            stopUpdates();
            deliver(new AMapLocation("lbs", AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位超时，没有得到位置"));
        };
        // Here httpTimeOut bounds the whole wait for a fix; in AMap it is the network request
        // timeout.
        handler.postDelayed(timeout, option.httpTimeOut);
    }

    public void onDestroy() {
        stopUpdates();
        listener = null;
    }

    private void stopUpdates() {
        if (updates != null) {
            locationManager.removeUpdates(updates);
            updates = null;
        }
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    private void deliver(AMapLocation location) {
        AMapLocationListener current = listener;
        if (current != null) {
            current.onLocationChanged(location);
        }
    }

    private boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static String[] providers(AMapLocationClientOption.AMapLocationMode mode) {
        switch (mode) {
            case Battery_Saving:
                return new String[]{LocationManager.NETWORK_PROVIDER};
            case Device_Sensors:
                return new String[]{LocationManager.GPS_PROVIDER};
            default:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }

    private AMapLocation withAddress(Location fix) {
        AMapLocation location = new AMapLocation(fix);
        if (!option.needAddress || !Geocoder.isPresent()) {
            return location;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                location.country = address.getCountryName();
                location.province = address.getAdminArea();
                location.city = address.getLocality();
                location.district = address.getSubLocality();
                // Geocoder's postal code fills adCode here, whereas AMap gives the administrative
                // division code.
                location.adCode = address.getPostalCode();
            }
        } catch (java.io.IOException e) {
            // No address: the fix is still good.
        }
        return location;
    }
}
