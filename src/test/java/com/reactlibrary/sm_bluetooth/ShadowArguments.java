/*
 * Makes Arguments.createMap and createArray return pure-Java JavaOnlyMap and JavaOnlyArray, so the
 * module's results and events can be built and read in JVM tests.
 */
package com.reactlibrary.sm_bluetooth;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: React Native's JNI-backed maps can't load on the JVM, so Arguments answers with
 * its own Java maps, on every thread.
 */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        // Each call yields a new empty map, so no state is shared between results.
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
