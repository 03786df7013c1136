package com.talrivan.cupid;

import android.app.Application;

import com.quavatro.ingkee.base.utils.GlobalContext;
import com.talrivan.cupid.flutter.FlutterEngineManager;
import com.talrivan.cupid.utils.NotificationChannelUtils;
import com.talrivan.cupid.utils.Tracer;
import com.talrivan.oaid.LXIdentifierImpl;

import io.flutter.plugins.CommonBridgePlugin;

/**
 * The app's start: shared context, config, notification channels and the warmed-up Flutter engine.
 */
public class CupidApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Tracer.beginEvent("application");
        GlobalContext.setAppContext(this);
        CupidConfig.init(this);
        NotificationChannelUtils.initMsgChannel(this);
        FlutterEngineManager.getInstance().setupFlutterEngine(this);
        LXIdentifierImpl.getInstance().fetchDeviceIds(this, values -> {
            String oaid = values.get("oaid");
            TrackerArgumentsManager.getInstance().setOaidUm(oaid);
            CommonBridgePlugin.getInstance().onGetOaidUm(oaid);
        });
        Tracer.endEvent("application");
    }
}
