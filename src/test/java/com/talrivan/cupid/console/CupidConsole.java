package com.talrivan.cupid.console;

import com.talrivan.cupid.CupidTestRunner;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrivan.cupid.CupidApplication;
import com.talrivan.cupid.LauncherActivity;
import com.talrivan.cupid.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start console: runs the app under Robolectric as a phone would, from the launcher, and
 * plays the Dart side. A line "channel method [json]" calls a method channel; what native code
 * sends to Dart, each command that the beauty renderer receives, and each broadcast the app sends
 * are printed as they arrive. The console also plays the device and the system: a home launcher,
 * started services, destroyed finished screens, a geocoder. Commands: :screen, :tap ID [N],
 * :tap WINDOW, :overlay, :location LAT LON [PROVINCE CITY DISTRICT], :answer allow|deny (to a
 * permission request), :listen CHANNEL, :start CLASS [json extras], :device MAKER, :quit.
 */
@RunWith(CupidTestRunner.class)
@Config(application = CupidConsole.Device.class, shadows = CupidConsole.DeviceGeocoder.class)
public class CupidConsole {
    private static final String EOF = "\u0000eof";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The back stack of running screens, the top one last. */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int broadcastsShown;
    private int serviceStarts;
    private Activity current;
    private ShadowActivity.PermissionsRequest shownRequest;
    private int renderedShown;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(CupidConsole.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        DartExecutor dart = FlutterEngineManager.getInstance().getFlutterEngine().getDartExecutor();
        dart.setReceiver(message -> System.out.println(message));
        // The device plays the app's sounds: each lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        startActivity(new Intent(app, LauncherActivity.class));
        System.out.println("cupid console: channel method [json] | :screen :tap ID [N] :tap WINDOW :rotate :overlay"
                + " :location LAT LON [PROVINCE CITY DISTRICT] :answer allow|deny :listen CHANNEL :start CLASS [json]"
                + " :device MAKER :quit");
        List<Object[]> pending = new ArrayList<>();
        long realLast = System.currentTimeMillis();
        long endBy = Long.MAX_VALUE;
        while (System.currentTimeMillis() < endBy && !(endBy != Long.MAX_VALUE && pending.isEmpty())) {
            String line = endBy == Long.MAX_VALUE ? lines.poll(50, TimeUnit.MILLISECONDS) : null;
            if (line != null) {
                if (line.equals(EOF) || line.trim().equals(":quit")) {
                    // Replies still on their way get ten seconds.
                    endBy = System.currentTimeMillis() + 10_000;
                    continue;
                }
                line = line.trim();
                try {
                    if (!line.isEmpty()) {
                        command(line, dart, pending);
                    }
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - realLast)));
            realLast = now;
            startPending();
            List<ShadowLog.LogItem> rendered = ShadowLog.getLogsForTag("VideoFilterGLTex2D");
            for (; renderedShown < rendered.size(); renderedShown++) {
                // The resource paths that every command repeats are left out.
                System.out.println("renderer: " + rendered.get(renderedShown).msg.replaceAll("\"(resource|temp|white)_path\":\"[^\"]*\",?", ""));
            }
            for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
                Object[] call = it.next();
                if (((DartExecutor.Reply) call[1]).isDone()) {
                    System.out.println(call[0] + " -> " + call[1]);
                    it.remove();
                }
            }
        }
    }

    private void command(String line, DartExecutor dart, List<Object[]> pending) throws Exception {
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case ":screen":
                printScreen();
                return;
            case ":tap":
                String[] target = line.split("\\s+");
                View view = find(target[1]);
                if (view == null) {
                    System.out.println("! no view " + target[1]);
                } else if (target.length > 2) {
                    tapLink((TextView) view, Integer.parseInt(target[2]));
                } else {
                    System.out.println("tapped " + target[1] + ": " + view.performClick());
                }
                return;
            case ":rotate":
                for (ActivityController<? extends Activity> controller : running) {
                    if (controller.get() == current) {
                        current = controller.recreate().get();
                        System.out.println("screen rotated: " + current.getClass().getName());
                        return;
                    }
                }
                System.out.println("! no screen");
                return;
            case ":overlay":
                ShadowSettings.setCanDrawOverlays(true);
                System.out.println("overlay permission granted");
                return;
            case ":location":
                String[] at = line.split("\\s+");
                LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    Location location = new Location(provider);
                    location.setLatitude(Double.parseDouble(at[1]));
                    location.setLongitude(Double.parseDouble(at[2]));
                    location.setTime(System.currentTimeMillis());
                    shadowOf(locationManager).setProviderEnabled(provider, true);
                    shadowOf(locationManager).simulateLocation(location);
                }
                if (at.length > 5) {
                    Address address = new Address(java.util.Locale.CHINA);
                    address.setAdminArea(at[3]);
                    address.setLocality(at[4]);
                    address.setSubLocality(at[5]);
                    DeviceGeocoder.places.put(Arrays.asList(Double.parseDouble(at[1]), Double.parseDouble(at[2])), address);
                }
                System.out.println("location set");
                return;
            case ":answer":
                answerPermissions("allow".equals(parts[1]));
                return;
            case ":listen":
                dart.listen(parts[1], null);
                System.out.println("listening to " + parts[1]);
                return;
            case ":start":
                String name = parts[1].startsWith(".") ? app.getPackageName() + parts[1] : parts[1];
                Intent intent = new Intent().setClassName(app, name);
                if (parts.length > 2) {
                    Map<?, ?> extras = (Map<?, ?>) fromJson(new JSONTokener(parts[2]).nextValue());
                    for (Map.Entry<?, ?> extra : extras.entrySet()) {
                        String key = (String) extra.getKey();
                        Object value = extra.getValue();
                        if (value instanceof Integer) {
                            intent.putExtra(key, (int) (Integer) value);
                        } else if (value instanceof Long) {
                            intent.putExtra(key, (long) (Long) value);
                        } else if (value instanceof Double) {
                            intent.putExtra(key, (double) (Double) value);
                        } else if (value instanceof Boolean) {
                            intent.putExtra(key, (boolean) (Boolean) value);
                        } else {
                            intent.putExtra(key, String.valueOf(value));
                        }
                    }
                }
                startActivity(intent);
                return;
            case ":device":
                ShadowBuild.setManufacturer(parts[1]);
                ShadowBuild.setBrand(parts[1]);
                System.out.println("device maker " + parts[1]);
                return;
            default:
                if (parts.length < 2) {
                    System.out.println("! usage: channel method [json]");
                    return;
                }
                Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                pending.add(new Object[]{parts[0] + " " + parts[1], dart.call(parts[0], parts[1], arguments)});
        }
    }

    /** The user's answer to the screen's open permission request. */
    private void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = current == null ? null : shadowOf(current).getLastRequestedPermission();
        if (request == null) {
            System.out.println("! no permission request");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, current, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        System.out.println((allow ? "allowed " : "denied ") + java.util.Arrays.toString(request.requestedPermissions));
    }

    /** The activity manager's part: activities and services that the app started. */
    private void startPending() {
        ShadowActivity.PermissionsRequest request = current == null ? null : shadowOf(current).getLastRequestedPermission();
        if (request != null && request != shownRequest) {
            shownRequest = request;
            System.out.println("permission requested: " + java.util.Arrays.toString(request.requestedPermissions)
                    + " (:answer allow|deny)");
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                startActivity(intent);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            startService(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("service destroyed: " + intent.getComponent().getShortClassName());
            }
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
            Intent broadcast = broadcasts.get(broadcastsShown);
            System.out.println("broadcast: " + broadcast.getAction() + " " + extras(broadcast.getExtras()));
        }
        // The activity manager destroys finished screens; the last one still running is shown.
        for (Iterator<ActivityController<? extends Activity>> it = running.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                it.remove();
                controller.close();
                System.out.println("screen destroyed: " + controller.get().getClass().getName());
                if (controller.get() == current) {
                    current = running.isEmpty() ? null : running.get(running.size() - 1).get();
                }
            }
        }
    }

    /** The system's part: creates the service on its first start, then hands it each start. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++serviceStarts);
            System.out.println("service started: " + intent.getComponent().getShortClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("! no service " + name);
        }
    }

    private static String extras(Bundle bundle) {
        Map<String, Object> values = new java.util.TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                values.put(key, bundle.get(key));
            }
        }
        return values.toString();
    }

    /** Clicks the Nth link (from 1) of a text view, in the order they stand in the text. */
    private static void tapLink(TextView view, int n) {
        CharSequence text = view.getText();
        ClickableSpan[] links = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
        if (n < 1 || n > links.length) {
            System.out.println("! no link " + n + " (" + links.length + " links)");
            return;
        }
        Arrays.sort(links, Comparator.comparingInt(((Spanned) text)::getSpanStart));
        ClickableSpan link = links[n - 1];
        link.onClick(view);
        System.out.println("tapped link " + n + ": " + text.subSequence(((Spanned) text).getSpanStart(link), ((Spanned) text).getSpanEnd(link)));
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("no screen for " + intent);
                return;
            }
            name = info.activityInfo.name;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            int mode = app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0).launchMode;
            ActivityController<? extends Activity> controller = null;
            // As the launch mode says: a singleTask screen is brought back and the screens above it
            // close, a singleTop one on top gets the intent; otherwise a new screen opens.
            for (int i = running.size() - 1; i >= 0 && controller == null; i--) {
                Activity open = running.get(i).get();
                if (open.getClass() == type && !open.isFinishing() && (mode == ActivityInfo.LAUNCH_SINGLE_TASK
                        || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE || mode == ActivityInfo.LAUNCH_SINGLE_TOP && i == running.size() - 1)) {
                    controller = running.get(i);
                    running.subList(i + 1, running.size()).forEach(above -> above.get().finish());
                }
            }
            if (controller != null) {
                controller.newIntent(intent).resume();
            } else {
                controller = Robolectric.buildActivity(type, intent).setup();
                running.add(controller);
            }
            current = controller.get();
            System.out.println("screen: " + name);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            System.out.println("opened outside the app: " + intent);
        }
    }

    private void printScreen() {
        System.out.println("activity: " + (current == null ? "none" : current.getClass().getName()
                + (current.isFinishing() ? " (finishing)" : "")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getClass().getName().startsWith("com.talrivan")) {
                System.out.println("floating window " + window.getClass().getSimpleName() + ":");
                print(window, "  ");
            }
        }
        if (current != null && !current.isFinishing()) {
            System.out.println("content:");
            print(current.getWindow().getDecorView(), "  ");
        }
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId() + " [" + notification.getChannelId() + "] \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
    }

    private void print(View view, String indent) {
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                    : view instanceof WebView ? " " + ((WebView) view).getUrl() : "";
            String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
            System.out.println(indent + app.getResources().getResourceEntryName(view.getId())
                    + " " + view.getClass().getSimpleName() + text + " " + visibility);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** A view by its id name, in the open dialog, the current screen, then the other windows; or
     *  the first clickable view of the floating window of that class name. */
    private View find(String idName) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View clickable = window.getClass().getSimpleName().equals(idName) ? firstClickable(window) : null;
            if (clickable != null) {
                return clickable;
            }
        }
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (current != null) {
            roots.add(current.getWindow().getDecorView());
        }
        roots.addAll(WindowManagerGlobal.getInstance().getWindowViews());
        for (View root : roots) {
            View found = id == 0 ? null : root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View firstClickable(View view) {
        if (view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstClickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device: a stock home launcher is installed before the app starts. */
    public static class Device extends CupidApplication {
        @Override
        public void onCreate() {
            ResolveInfo home = new ResolveInfo();
            home.activityInfo = new ActivityInfo();
            home.activityInfo.packageName = "com.android.launcher3";
            home.activityInfo.name = "com.android.launcher3.Launcher";
            shadowOf(getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
            super.onCreate();
        }
    }

    /** The device's geocoder: the address that :location gave for a place, none elsewhere. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final Map<List<Double>, Address> places = new HashMap<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = places.get(Arrays.asList(latitude, longitude));
            return address == null || maxResults < 1 ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(address));
        }
    }

    /** JSON as Flutter's standard codec delivers it: Integer, Double, HashMap, ArrayList. */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        return json == JSONObject.NULL ? null : json;
    }
}
