/*
 * Process start-up in a fixed order: the global context first, then the HTTP clients and upload
 * config, app config, the message notification channel and the tracking uploader, then the cached
 * Flutter engine, and last an asynchronous OAID lookup. The whole sequence is timed as the
 * "application" trace event, which Dart can read back from Tracer.
 */
package com.talrivan.cupid;

import android.app.Application;
import android.content.Context;

import app.flutter.network.NetworkPlugin;

import com.quavatro.ingkee.base.utils.GlobalContext;
import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.talrivan.cupid.utils.NotificationChannelUtils;
import com.talrivan.cupid.utils.Tracer;
import com.talrivan.network.talrivan_network.FlutterHttp;
import com.talrivan.network.talrivan_network.OkHttpClientManager;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.talrivan.network.talrivan_network.upload.manager.UploadConfig;
import com.talrivan.oaid.LXIdentifierImpl;
import com.wellara.inke_data_analytics.track.Tracker;

import io.flutter.plugins.CommonBridgePlugin;
import io.flutter.plugins.UserInfoPlugin;

/**
 * The app's start: shared context, config, notification channels and the warmed-up Flutter engine.
 */
public class CupidApplication extends Application {
    private static final long TRACK_UPLOAD_SPAN_MS = 30_000;

    @Override
    public void onCreate() {
        super.onCreate();
        Tracer.beginEvent("application");
        // Set first, because the calls below may read the app context through GlobalContext.
        GlobalContext.setAppContext(this);
        // The client comes from the shared default builder, so it gets the library's connect, read
        // and write timeouts.
        OkHttpClientManager.init(FlutterHttp.DEFAULT_CLIENT_BUILDER_SUPPLIER.get().build(), this);
        NewNetworkManager.getInstance().init(this);
        NetworkPlugin.init(this, new UploadConfig() {
            @Override
            public String getUid() {
                // Looked up on every call, so an upload made after login carries the current uid.
                return UserInfoPlugin.getUid(CupidApplication.this);
            }

            @Override
            public String getBizName() {
                return "cupid";
            }

            @Override
            public String getTokenUrl() {
                // Read when an upload asks for it, not here, so it uses the server URL that
                // CupidConfig.init below has set up.
                return CupidConfig.serverUrl() + CupidConfig.UPLOAD_TOKEN_PATH;
            }

            @Override
            public Context getContext() {
                return CupidApplication.this;
            }
        });
        CupidConfig.init(this);
        NotificationChannelUtils.initMsgChannel(this);
        // Initialised only if no Tracker exists yet, so an existing instance and its pending
        // batches are never replaced. Batches go to TrackUploader, with 30_000 ms (30 seconds) as
        // the span.
        if (Tracker.getInstance() == null) {
            Tracker.init(new TrackUploader(), TRACK_UPLOAD_SPAN_MS);
        }
        // The engine is warmed here so that MainActivity can attach to it by its cached id.
        FlutterEngineManager.getInstance().setupFlutterEngine(this);
        // The callback may come after onCreate has returned; the OAID goes to both the tracking
        // arguments (null is stored as "") and the Dart bridge.
        LXIdentifierImpl.getInstance().fetchDeviceIds(this, values -> {
            String oaid = values.get("oaid");
            TrackerArgumentsManager.getInstance().setOaidUm(oaid);
            CommonBridgePlugin.getInstance().onGetOaidUm(oaid);
        });
        Tracer.endEvent("application");
    }
}
