/*
 * Creates one FlutterEngine early, stores it in FlutterEngineCache under ENGINE_ID and registers
 * plugins on it, so later Flutter screens can reuse it. setupFlutterEngine builds the engine
 * without automatic plugin registration and then blocks the calling thread while a pool thread
 * adds the app's plugins and the generated ones. A lock and condition make the caller wait until
 * the pool thread signals or ten seconds pass. setupDartRuntime is separate and starts the default
 * Dart entrypoint only if the engine is not already running Dart.
 */
package com.talrivan.cupid.flutter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talrivan.cupid.push.PushLinkPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugins.CommonBridgePlugin;
import io.flutter.plugins.CommonPlugin;
import io.flutter.plugins.DevicePlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.plugins.HostLifeCyclePlugin;
import io.flutter.plugins.HuaweiMarketChannelPlugin;
import io.flutter.plugins.HumeFlutterPlugin;
import io.flutter.plugins.NotificationPlugin;
import io.flutter.plugins.TracePlugin;
import io.flutter.plugins.UserInfoPlugin;
import io.flutter.plugins.WebviewPlugin;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Flutter engine，用于提前加载 flutter engine，预热。
 */
public class FlutterEngineManager {
    /**
     * This key is used for both the put in setupFlutterEngine and the lookup in getFlutterEngine.
     */
    public static final String ENGINE_ID = "com.talrivan.cupid_engine";
    private static final String TAG = "FlutterEngineManager";
    /**
     * Shared by loadFlutterPlugin and its background task so that the caller can wait for plugin
     * loading to finish.
     */
    private ReentrantLock mReentrantLock = new ReentrantLock();
    private Condition mSetupCondition = mReentrantLock.newCondition();

    private FlutterEngineManager() {
    }

    /**
     * Found by reflection so the code still works when the shim class is not present; in that case
     * it stays null and isLoadShimPlugin returns false.
     */
    private static Class<? extends FlutterPlugin> ShimRegistrarAggregate;

    static {
        try {
            ShimRegistrarAggregate = (Class<? extends FlutterPlugin>) Class
                    .forName("io.flutter.embedding.engine.plugins.shim"
                            + ".ShimPluginRegistry$ShimRegistrarAggregate");
        } catch (ClassNotFoundException e) {
            Log.i(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The holder class creates the single instance the first time getInstance is called.
     */
    public static FlutterEngineManager getInstance() {
        return Singleton.sFlutterEngineManager;
    }

    /**
     * 应用启动之后预热 flutter engine.
     */
    public void setupFlutterEngine(Context context) {
        // automaticallyRegisterPlugins 为 false，插件由 loadFlutterPlugin 手动注册。
        FlutterEngine engine = new FlutterEngine(context, null, false, false);
        // The engine is cached before its plugins load, so getFlutterEngine already returns it
        // while loading is in progress.
        FlutterEngineCache.getInstance().put(ENGINE_ID, engine);
        loadFlutterPlugin(engine);
    }

    /**
     * 启动 Dart runtime 并执行 main 入口函数对应的 dart 代码
     */
    public void setupDartRuntime(FlutterEngine flutterEngine) {
        // Prevents a second entrypoint run on an engine that is already executing Dart.
        if (flutterEngine.getDartExecutor().isExecutingDart()) {
            return;
        }
        DartExecutor.DartEntrypoint entrypoint =
                DartExecutor.DartEntrypoint.createDefault();
        flutterEngine.getDartExecutor().executeDartEntrypoint(entrypoint);
    }

    /**
     * 在子线程中加载插件，并等待加载完成。
     */
    private void loadFlutterPlugin(FlutterEngine flutterEngine) {
        // Held from before the task starts until await releases it, so the task's signal cannot
        // come before the wait and be lost.
        mReentrantLock.lock();
        // Plugin registration runs on AsyncTask's shared pool while the calling thread waits
        // below.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // HostLifeCyclePlugin acts as a marker, so the app's own plugins are added only once
            // per engine even if loading runs again.
            if (!flutterEngine.getPlugins().has(HostLifeCyclePlugin.class)) {
                flutterEngine.getPlugins().add(new HostLifeCyclePlugin());
                flutterEngine.getPlugins().add(new PushLinkPlugin());

                flutterEngine.getPlugins().add(new TracePlugin());
                flutterEngine.getPlugins().add(new HumeFlutterPlugin());
                flutterEngine.getPlugins().add(new WebviewPlugin());
                flutterEngine.getPlugins().add(new UserInfoPlugin());
                flutterEngine.getPlugins().add(new NotificationPlugin());
                flutterEngine.getPlugins().add(new CommonPlugin());
                flutterEngine.getPlugins().add(new HuaweiMarketChannelPlugin());
                flutterEngine.getPlugins().add(new DevicePlugin());
                flutterEngine.getPlugins().add(CommonBridgePlugin.getInstance());
            }
            // Runs every time, outside the marker check, so generated plugins are registered on
            // each call.
            GeneratedPluginRegistrant.registerWith(flutterEngine);
            try {
                // signalAll must be called while holding the lock; the caller's await has released
                // it, so the task can acquire it here.
                mReentrantLock.lock();
                mSetupCondition.signalAll();
            } finally {
                mReentrantLock.unlock();
            }
        });

        // await gives up the lock while it waits and returns after the signal or after the
        // timeout, and the caller continues either way.
        try {
            // 等待 FlutterEngine Plugin 加载完毕再执行别的操作，最多等待 10 秒
            mSetupCondition.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Matches the lock taken before the task was submitted.
            mReentrantLock.unlock();
        }
    }

    /**
     * Reports whether the shim aggregate plugin is registered on the given engine.
     */
    public boolean isLoadShimPlugin(FlutterEngine flutterEngine) {
        if (ShimRegistrarAggregate != null) {
            return flutterEngine.getPlugins().has(ShimRegistrarAggregate);
        }
        return false;
    }

    /**
     * 获取 FlutterEngine
     */
    public FlutterEngine getFlutterEngine() {
        // Returns null if setupFlutterEngine has not put an engine under ENGINE_ID.
        return FlutterEngineCache.getInstance().get(ENGINE_ID);
    }

    private static class Singleton {
        private static final FlutterEngineManager sFlutterEngineManager = new FlutterEngineManager();
    }
}
