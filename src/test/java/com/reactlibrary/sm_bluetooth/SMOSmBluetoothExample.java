/*
 * Drives the Bluetooth module through one scripted session, as app code would, and prints each
 * call's result and each awaited pluginResult event. It first fakes the hardware with Robolectric
 * shadows: an enabled adapter, a bonded printer and the BLE system feature. It then starts a
 * JsHost and uses its module over classic RFCOMM to the printer, then over BLE to the sensor. Both
 * sessions keep the same order: connect, await "connected", write Base64 bytes, read what the peer
 * got, send data back from the peer, await "receive", query state, close. The host field is set at
 * the start of run, before js or event use it.
 */
package com.reactlibrary.sm_bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.function.BiConsumer;

/**
 * What a React Native app does with the module: it registers SMOSmBluetoothPackage, and its JS
 * calls the module and listens to "pluginResult". Robolectric's Bluetooth plays the peers.
 * Run: mvn test -Dtest=SMOSmBluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class SMOSmBluetoothExample {
    /**
     * The connect call gets this address, and ShadowPeerDevice files the socket under it, so the
     * test can look the printer's socket up by it later.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String SENSOR = "00:11:22:33:44:77";
    /**
     * Set in run before any call to js or event, since both read it.
     */
    private JsHost host;

    /**
     * The params go unchanged to host.call, which here always gets them as key then value, as in
     * "macAddress", PRINTER; the map of the returned result is printed.
     */
    private void js(String name, BiConsumer<ReadableMap, Callback> method, Object... params) {
        System.out.println("JS " + name + " -> " + host.call(method, params).map);
    }

    /**
     * Asks host.awaitEvent for the event whose bluetoothType field equals the given value, and
     * prints it; an interrupt during that wait is passed up to the test.
     */
    private void event(String bluetoothType) throws InterruptedException {
        System.out.println("JS event pluginResult: " + host.awaitEvent("bluetoothType", bluetoothType));
    }

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled, the printer named, bonded and listed among the bonded devices,
        // and BLE declared, all before the host starts.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("Printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        host = JsHost.start();
        SMOSmBluetoothModule module = host.module;
        js("open", module::open);

        js("connect", module::connect, "macAddress", PRINTER);
        event("connected");
        // NO_WRAP keeps the Base64 text on one line, with no line breaks added.
        js("writeMessage", module::writeMessage, "message", Base64.encodeToString("Hello".getBytes(), Base64.NO_WRAP));
        // The socket exists only once connect has created it through ShadowPeerDevice, so this
        // lookup comes after the "connected" event.
        ShadowBluetoothSocket peer = shadowOf(ShadowPeerDevice.sockets.get(PRINTER));
        System.out.println("Printer received: " + new String(ClassicBluetoothTest.received(peer)));
        // Bytes written to the input-stream feeder are what the module reads from the socket; the
        // "receive" event is awaited next.
        peer.getInputStreamFeeder().write("OK".getBytes());
        event("receive");
        js("isConnect", module::isConnect);
        js("closeConnect", module::closeConnect);

        js("connectBle", module::connectBle, "macAddress", SENSOR);
        // The sensor answers only after connectBle has been called; its service carries the
        // transmit and receive characteristics, and the returned gatt is used to inspect writes
        // and raise notifications.
        BluetoothGatt gatt = BleBluetoothTest.answer(SENSOR, BleBluetoothTest.service(
                BleBluetoothTest.SERVICE, BleBluetoothTest.TRANSMIT, BleBluetoothTest.RECEIVE));
        event("connected");
        js("writeBleMessage", module::writeBleMessage, "message", Base64.encodeToString("Ping".getBytes(), Base64.NO_WRAP));
        System.out.println("Sensor received: " + new String(shadowOf(gatt).getLatestWrittenBytes()));
        BluetoothGattCharacteristic notify = gatt.getService(BleBluetoothTest.SERVICE).getCharacteristic(BleBluetoothTest.RECEIVE);
        notify.setValue("21.5C".getBytes());
        // Calling the captured GATT callback directly plays the sensor's notification of the new
        // receive value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        event("receive");
        js("isConnectBle", module::isConnectBle);
        js("closeConnectBle", module::closeConnectBle);
    }
}
