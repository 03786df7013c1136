// Stand-in for Flutter's FlutterActivity (the engine is a host, not rebuilt): the host activity
// on a cached engine. It attaches the engine's ActivityAware plugins, drives their lifecycle,
// hands on new intents and permission results, and detaches when destroyed (for a configuration
// change, so that the plugins reattach to the new activity).
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Flutter's FlutterActivity, which sets a FlutterView as its content in onCreate, this stub
 * sets no content view, so the activity shows none of the Dart UI.
 */
public class FlutterActivity extends Activity implements LifecycleOwner {
    private final HostLifecycle lifecycle = new HostLifecycle(this);
    private FlutterEngine flutterEngine;
    private PlatformPlugin platformPlugin;

    /** The id of the cached engine to host, from the intent's "cached_engine_id". */
    public String getCachedEngineId() {
        return getIntent().getStringExtra("cached_engine_id");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String engineId = getCachedEngineId();
        flutterEngine = engineId == null ? null : FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("The requested cached FlutterEngine did not exist: " + engineId);
        }
        flutterEngine.getPlugins().attachToActivity(this, lifecycle);
        platformPlugin = providePlatformPlugin(this, flutterEngine);
        configureFlutterEngine(flutterEngine);
        lifecycle.move(Lifecycle.Event.ON_CREATE);
    }

    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        return new PlatformPlugin(activity, flutterEngine.getPlatformChannel());
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.move(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.move(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.move(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.move(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.move(Lifecycle.Event.ON_DESTROY);
        if (flutterEngine != null && isChangingConfigurations()) {
            flutterEngine.getPlugins().detachFromActivityForConfigChanges();
        } else if (flutterEngine != null) {
            flutterEngine.getPlugins().detachFromActivity();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityPluginBinding binding = flutterEngine.getPlugins().getActivityPluginBinding();
        if (binding != null) {
            binding.onNewIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityPluginBinding binding = flutterEngine.getPlugins().getActivityPluginBinding();
        if (binding != null) {
            binding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The activity's lifecycle; an observer added late first hears the events it missed. */
    private static final class HostLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
        private volatile State state = State.INITIALIZED;

        HostLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
            Event[] ups = {Event.ON_CREATE, Event.ON_START, Event.ON_RESUME};
            State[] reached = {State.CREATED, State.STARTED, State.RESUMED};
            for (int i = 0; i < ups.length && state.isAtLeast(reached[i]); i++) {
                dispatch(observer, ups[i]);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void move(Event event) {
            switch (event) {
                case ON_CREATE:
                case ON_STOP:
                    state = State.CREATED;
                    break;
                case ON_START:
                case ON_PAUSE:
                    state = State.STARTED;
                    break;
                case ON_RESUME:
                    state = State.RESUMED;
                    break;
                default:
                    state = State.DESTROYED;
            }
            for (LifecycleObserver observer : observers) {
                dispatch(observer, event);
            }
        }

        private void dispatch(LifecycleObserver observer, Event event) {
            // Only LifecycleEventObserver instances hear events here; a DefaultLifecycleObserver
            // or other observer type, which AndroidX's LifecycleRegistry would adapt and notify,
            // gets nothing from this lifecycle.
            if (observer instanceof LifecycleEventObserver) {
                ((LifecycleEventObserver) observer).onStateChanged(owner, event);
            }
        }
    }
}
