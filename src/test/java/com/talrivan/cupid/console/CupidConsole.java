package com.talrivan.cupid.console;

import com.talrivan.cupid.CupidTestRunner;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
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
 * sends to Dart, and each command that the beauty renderer receives, is printed as it arrives.
 * Commands: :screen, :tap ID, :overlay, :location LAT LON, :answer allow|deny (to a permission
 * request), :listen CHANNEL, :quit.
 */
@RunWith(CupidTestRunner.class)
public class CupidConsole {
    private static final String EOF = "\u0000eof";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ActivityController<? extends Activity>> running = new HashMap<>();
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
        System.out.println("cupid console: channel method [json] | :screen :tap ID :overlay :location LAT LON :answer allow|deny :listen CHANNEL :quit");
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
                View view = find(parts[1]);
                System.out.println(view == null ? "! no view " + parts[1] : "tapped " + parts[1] + ": " + view.performClick());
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
                System.out.println("location set");
                return;
            case ":answer":
                answerPermissions("allow".equals(parts[1]));
                return;
            case ":listen":
                dart.listen(parts[1], null);
                System.out.println("listening to " + parts[1]);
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
            System.out.println("service started: " + intent.getComponent().getShortClassName());
        }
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
            ActivityController<? extends Activity> controller = running.get(name);
            if (controller != null && !controller.get().isFinishing()) {
                controller.newIntent(intent).resume();
            } else {
                controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
                running.put(name, controller);
            }
            current = controller.get();
            System.out.println("screen: " + name);
        } catch (ClassNotFoundException e) {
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
    }

    private void print(View view, String indent) {
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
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

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(0, dialog.getWindow().getDecorView());
        }
        if (current != null) {
            roots.add(current.getWindow().getDecorView());
        }
        for (View root : roots) {
            View found = id == 0 ? null : root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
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
