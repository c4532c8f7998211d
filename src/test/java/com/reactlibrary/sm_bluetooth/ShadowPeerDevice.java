/*
 * Replaces BluetoothDevice's insecure RFCOMM socket creation with a bare Robolectric socket. Each
 * socket is registered in a static map under the device's address, so a test can reach the peer
 * end after the module connects.
 */
package com.reactlibrary.sm_bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The peer's side of the hardware: each insecure RFCOMM socket a device hands out is one of
 * Robolectric's sockets, kept by address so that a test can feed it and read what it was sent.
 */
@Implements(BluetoothDevice.class)
public class ShadowPeerDevice extends ShadowBluetoothDevice {
    /**
     * Static, so tests reach it by class name. A second socket for the same address replaces the
     * first, and nothing here clears entries between tests.
     */
    public static final Map<String, BluetoothSocket> sockets = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        // The uuid is not used, so every service UUID gets the same kind of socket.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        sockets.put(device.getAddress(), socket);
        return socket;
    }
}
