/*
 * Registers the Bluetooth bridge with React Native: the host calls createNativeModules with its
 * context and gets back one new SMOSmBluetoothModule and no view managers.
 */
package com.reactlibrary.sm_bluetooth;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * React Native应用注册的包,提供SMOSmBluetooth模块
 */
public class SMOSmBluetoothPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call, so every host context gets its own instance.
        return Collections.<NativeModule>singletonList(new SMOSmBluetoothModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
