/*
 * Creates one Flutter engine, stores it in FlutterEngineCache under a fixed key, and registers
 * plugins on it before returning. createEngine builds the engine with automatic plugin
 * registration off. registerPlugins then adds a fixed plugin set and the generated ones on a pool
 * thread, while the caller waits on a lock condition for up to 10 seconds. getEngine reads the
 * engine back from the cache, and runDartEntrypoint starts the default entrypoint once.
 */
package app.flutter.engine;

import app.feature.flutter.plugin.AppPlugin;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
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

public class FlutterEngineManager {

    public ReentrantLock lock = new ReentrantLock();
    public Condition engineReady = lock.newCondition();

    public static class SingletonHolder {
        public static final FlutterEngineManager instance = new FlutterEngineManager();

        public static FlutterEngineManager getInstance() {
            return SingletonHolder.instance;
        }
    }

    public static FlutterEngineManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public FlutterEngineManager() { }

    public FlutterEngine getEngine() {
        // Returns null until createEngine has put an engine under this key.
        return FlutterEngineCache.getInstance().get("com.talrivan.cupid_engine");
    }

    public static Class<? extends FlutterPlugin> shimRegistryClass = null;

    static {
        try {
            // Looked up by reflection so this class still loads when the shim aggregate is absent;
            // in that case the field stays null and hasShimRegistry reports false.
            shimRegistryClass = (Class<? extends FlutterPlugin>) Class.forName("io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry$ShimRegistrarAggregate");
        } catch (ClassNotFoundException e) {
            Log.i("FlutterEngineManager",android.util.Log.getStackTraceString(e));
        }
    }

    public boolean hasShimRegistry(FlutterEngine flutterEngine) {
        if (shimRegistryClass != null) {
            return flutterEngine.getPlugins().has(shimRegistryClass);
        }
        return false;
    }

    public final void registerPlugins(FlutterEngine flutterEngine) {
        // Held from before the task starts until await releases it, so the task's signal cannot
        // come before the wait and be lost.
        lock.lock();
        // Registration runs on the shared AsyncTask pool, not on the calling thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // HostLifeCyclePlugin serves as a marker: if it is already present, the hand-picked
            // set is not added again and only the generated registrant runs.
            if (!flutterEngine.getPlugins().has(HostLifeCyclePlugin.class)) {
                flutterEngine.getPlugins().add(new HostLifeCyclePlugin());
                flutterEngine.getPlugins().add(new AppPlugin());
                flutterEngine.getPlugins().add(new TracePlugin());
                flutterEngine.getPlugins().add(new HumeFlutterPlugin());
                flutterEngine.getPlugins().add(new WebviewPlugin());
                flutterEngine.getPlugins().add(new UserInfoPlugin());
                flutterEngine.getPlugins().add(new NotificationPlugin());
                flutterEngine.getPlugins().add(new CommonPlugin());
                flutterEngine.getPlugins().add(new HuaweiMarketChannelPlugin());
                flutterEngine.getPlugins().add(new DevicePlugin());
            }
            GeneratedPluginRegistrant.registerWith(flutterEngine);
            try {
                lock.lock();
                // flutter engine 准备好了
                engineReady.signalAll();
            } finally {
                lock.unlock();
            }
        });
        try {
            // await frees the lock while waiting and returns on the signal or after 10 seconds.
            // Its result is ignored, so on a timeout registerPlugins returns while registration
            // may still be running.
            engineReady.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    public void runDartEntrypoint(FlutterEngine flutterEngine) {
        // Returns early when Dart is already running on this engine, so repeated calls start the
        // entrypoint only once.
        if (flutterEngine.getDartExecutor().isExecutingDart()) {
            return;
        }
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
    }

    public void createEngine(Context context) {
        // The arguments are the context, no extra Dart VM args, automatic plugin registration off
        // and no waiting for restoration data; plugins are added by registerPlugins instead.
        FlutterEngine engine = new FlutterEngine(context, null, false, false);
        FlutterEngineCache.getInstance().put("com.talrivan.cupid_engine", engine);
        registerPlugins(engine);
    }
}
