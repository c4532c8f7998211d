/*
 * Checks the package as React Native's host uses it. It must create exactly one native module,
 * named SMOSmBluetooth, whose open answers with success true once the adapter is enabled. It must
 * create no view managers.
 */
package com.reactlibrary.sm_bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMOSmBluetoothPackageTest {
    @Test
    public void hostFindsTheModuleByNameAndItAnswers() throws Exception {
        JsHost host = JsHost.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        List<NativeModule> modules = new SMOSmBluetoothPackage().createNativeModules(host);
        assertEquals(1, modules.size());
        assertEquals("SMOSmBluetooth", modules.get(0).getName());

        // The cast is needed because the list holds NativeModule, which has no open method.
        assertTrue(host.call(((SMOSmBluetoothModule) modules.get(0))::open).map.getBoolean("success"));
        assertTrue(new SMOSmBluetoothPackage().createViewManagers(host).isEmpty());
    }
}
