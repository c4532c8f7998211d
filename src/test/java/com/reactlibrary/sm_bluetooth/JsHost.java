/*
 * Plays the React Native host for tests. Modules are created with this context, JS calls become
 * direct calls with a Reply that captures the callback map, and every pluginResult event the
 * module emits is queued until a test takes it with awaitEvent. start follows app start-up order:
 * it resumes an activity, then creates the module, then waits for the module's looper thread.
 */
package com.reactlibrary.sm_bluetooth;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The host's part of React Native for tests and the example: the context a module is created
 * with, whose JS side records every "pluginResult" event.
 */
public class JsHost extends BridgeReactContext {
    /**
     * Module threads append while the test thread scans and removes, so a copy-on-write list
     * avoids concurrent-modification failures.
     */
    public final List<ReadableMap> events = new CopyOnWriteArrayList<>();
    public HostActivity activity;
    public SMOSmBluetoothModule module;

    public JsHost(Context context) {
        super(context);
    }

    /** Starts as a React Native app does: resumes its activity, then takes the module from the package. */
    public static JsHost start() throws InterruptedException {
        JsHost host = new JsHost(RuntimeEnvironment.getApplication());
        host.activity = Robolectric.setupActivity(HostActivity.class);
        // Resuming makes the activity current for the module; without it, calls fail with the init
        // error, as withoutAnActivityInitFails shows.
        host.onHostResume(host.activity);
        host.module = (SMOSmBluetoothModule) new SMOSmBluetoothPackage().createNativeModules(host).get(0);
        // JS calls come long after start-up: let the module's looper thread set up its handlers.
        for (int i = 0; i < 500 && host.module.mBleHandler == null; i++) {
            Thread.sleep(10);
        }
        return host;
    }

    /** Calls a @ReactMethod as JS does, with params given as keys and values. */
    public Reply call(BiConsumer<ReadableMap, Callback> method, Object... keysAndValues) {
        Reply reply = new Reply();
        // If the module answers synchronously, the map is set before this returns; otherwise it
        // stays null until a later callback.
        method.accept(JavaOnlyMap.of(keysAndValues), reply);
        return reply;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Every JS module request gets this emitter; only pluginResult events are kept and all
        // others are dropped.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
            if ("pluginResult".equals(eventName)) {
                events.add((ReadableMap) data);
            }
        };
        return jsInterface.cast(emitter);
    }

    /** Takes the first event whose key holds value, waiting up to 5 s for the module's threads. */
    public ReadableMap awaitEvent(String key, String value) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit.
        for (int i = 0; i < 500; i++) {
            for (ReadableMap event : events) {
                if (event.hasKey(key) && value.equals(event.getString(key))) {
                    // Removing the match lets a later wait for the same value find the next event.
                    events.remove(event);
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no event with " + key + " " + value + " in " + events);
    }

    /** What JS gets back from one call. */
    public static class Reply implements Callback {
        public ReadableMap map;

        @Override
        public void invoke(Object... args) {
            // Only the first argument is kept, and a later invoke overwrites it.
            map = (ReadableMap) args[0];
        }
    }

    /** React Native's activity, which asks for permissions on the module's behalf. */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        public PermissionListener listener;
        public int requestCode;

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            // Records the request instead of prompting, so a test can answer by calling listener
            // with the same code.
            this.requestCode = requestCode;
            this.listener = listener;
        }
    }
}
