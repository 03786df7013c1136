/*
 * Tests the location plugin over its method channel: checking and requesting permission, one-off
 * location updates, and the cached last location. Permission dialogs are answered by calling the
 * activity's hidden dispatchRequestPermissionsResult, so the plugin receives the result the way
 * the system delivers it. Location fixes are fed in through the shadow LocationManager and
 * delivered by idling the main looper.
 */
package com.wellara.inke_location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quavatro.ingkee.location.LocationManagerProxy;
import com.talrivan.cupid.CupidTestRunner;
import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(CupidTestRunner.class)
public class LocationTest {
    private static final String CHANNEL = "inke_location";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();

    private void grantLocation() {
        // Storage is granted along with location; the last test denies it again to make an update
        // fail even though location stays allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user's answer to the permission dialog, delivered as the system does. */
    private static void answer(Activity activity, int result) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The int argument is the request code the plugin is expected to match; the names and
        // results arrays are the intent extras Activity reads back.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 5371), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void permissionIsCheckedAndRequestedForEveryWaitingCaller() {
        // Before any grant the check answers false, and needs no activity.
        assertEquals(false, dart.call(CHANNEL, "hasLocationPermission", null).value);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two requests made while the dialog is open must both be answered by the single result
        // below.
        DartExecutor.Reply first = dart.call(CHANNEL, "requestLocationPermission", null);
        DartExecutor.Reply second = dart.call(CHANNEL, "requestLocationPermission", null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The reply stays pending until the user's answer is dispatched.
        assertFalse(first.isDone());
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(false, first.value);
        assertEquals(false, second.value);

        // A request made after the first answer takes the next answer on its own.
        DartExecutor.Reply again = dart.call(CHANNEL, "requestLocationPermission", null);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, again.value);
        grantLocation();
        assertEquals(true, dart.call(CHANNEL, "hasLocationPermission", null).value);
        // Once the permission is really granted, requesting answers true with no dialog to wait
        // for.
        assertEquals(true, dart.call(CHANNEL, "requestLocationPermission", null).value);
    }

    @Test
    public void updateLocationAnswersTheFixWithItsAddressOrTheError() {
        grantLocation();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With every provider off, the update ends with error code "13" once the looper runs.
        DartExecutor.Reply off = dart.call(CHANNEL, "updateLocation", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13", off.code);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DartExecutor.Reply none = dart.call(CHANNEL, "updateLocation", null);
        // With the network provider on but no fix, advancing the clock nine seconds also ends in
        // "13", so the wait for a fix must end within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("13", none.code);

        DartExecutor.Reply update = dart.call(CHANNEL, "updateAMapLocation", null);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        fix.setTime(System.currentTimeMillis());
        // A simulated network fix must answer latitude and longitude as strings, plus address keys
        // that must be present even though their values are not checked.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> answer = (Map<?, ?>) update.value;
        assertEquals("30.25", answer.get("latitude"));
        assertEquals("120.16", answer.get("longitude"));
        assertTrue(answer.keySet().containsAll(java.util.Arrays.asList("city", "countryCode", "province", "district", "adcode")));
    }

    @Test
    public void locationAnswersTheLastKnownFixOrTheNoFixLocation() {
        grantLocation();
        // With no fix known, location answers the no-fix map, whose latitude is "200".
        Map<?, ?> noFix = (Map<?, ?>) dart.call(CHANNEL, "location", null).value;
        assertEquals("200", noFix.get("latitude"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Map<?, ?> known = (Map<?, ?>) dart.call(CHANNEL, "location", null).value;
        assertEquals("39.9", known.get("latitude"));
        // An empty method name is not a known method and answers error code "-1".
        assertTrue(dart.call(CHANNEL, "", null).code.equals("-1"));
    }

    @Test
    public void aFailedUpdateIsNotCachedAsTheLastKnownLocation() {
        grantLocation();
        assertEquals("200", ((Map<?, ?>) dart.call(CHANNEL, "location", null).value).get("latitude"));
        // Denying storage makes the next update fail. The cached location must stay the no-fix
        // one, and the proxy then reports the service as unavailable.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DartExecutor.Reply off = dart.call(CHANNEL, "updateLocation", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13", off.code);
        assertEquals("200", ((Map<?, ?>) dart.call(CHANNEL, "location", null).value).get("latitude"));
        assertFalse(LocationManagerProxy.getInstance().isLocationServiceAvailable());
    }
}
