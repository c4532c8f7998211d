/*
 * Manages one GATT connection to a Bluetooth Low Energy device and reports its progress to a
 * Handler as JSON objects holding a message and the device address. connect() opens the link, and
 * the callback then discovers services, enables notifications on the receive characteristic and
 * posts what 0. A disconnect or a failed lookup posts what 1 and closes the link. Values from
 * notifications and reads are posted Base64-encoded as what 3. sendMessage() decodes Base64 text
 * and writes the bytes to the transmit characteristic in chunks of at most 20. mBTGatt and
 * mIsConnect are set both by the callback and by the public methods.
 */
package com.reactlibrary.sm_bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接低功耗蓝牙的线程
 */
public class ConnectBLEThread {
    private Context mContext;
    private BluetoothDevice mBTDevice;
    private BluetoothGatt mBTGatt;
    private Handler mHandler;
    /**
     * Set true only after a successful service discovery and set false by close(); isConnect()
     * reports it.
     */
    private boolean mIsConnect = false;

    /**
     * Each instance keeps its own UUIDs, so a connection to another device with other UUIDs leaves
     * this one's unchanged.
     */
    public UUID UUID_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public UUID UUID_TRANSMIT_CHARACTERISTIC = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");//检测服务器端服务特征值
    public UUID UUID_RECEIVE_CHARACTERISTIC = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");//检测服务器端服务特征值
    /**
     * Standard client characteristic configuration descriptor, whose value switches notifications
     * or indications on at the remote device.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");//通知开关描述符

    /**
     * These methods are invoked by the Bluetooth stack rather than by this class's callers, so
     * every result leaves through mHandler.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only STATE_CONNECTED starts the setup, and status is not checked here. The RSSI read
            // and service discovery are issued back to back, and setup continues in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //读取设备RSSI
                gatt.readRemoteRssi();
                //发现服务
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect at any point, including one after a finished setup, is reported as
                // what 1 and closes the gatt.
                connectFailed();
            } else {
                // Intermediate states such as connecting or disconnecting drop this gatt and open
                // a fresh one; connect() then replaces mBTGatt.
                close();
                connect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is reported like a missing service.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stored again here, so sendMessage writes through the gatt that completed
                // discovery.
                mBTGatt = gatt;
                BluetoothGattService mService = gatt.getService(UUID_SERVICE);
                if (mService == null) {
                    connectFailed();
                    return;
                }
                BluetoothGattCharacteristic mTransmitCharacteristic = mService.getCharacteristic(UUID_TRANSMIT_CHARACTERISTIC);
                BluetoothGattCharacteristic mReceiveCharacteristic = mService.getCharacteristic(UUID_RECEIVE_CHARACTERISTIC);
                if (mTransmitCharacteristic == null || mReceiveCharacteristic == null) {
                    connectFailed();
                    return;
                }
                //启用特征通知
                boolean result = gatt.setCharacteristicNotification(mReceiveCharacteristic, true);
                // If enabling fails locally, no descriptor is written, yet the connection is still
                // reported below.
                if (result) {
                    List<BluetoothGattDescriptor> descriptors = mReceiveCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        if (descriptor != null && UUID_CLIENT_CONFIG.equals(descriptor.getUuid())) {
                            // Indication is used only when the characteristic lacks the notify
                            // property. The chosen value is written to the client configuration
                            // descriptor alone, so only one descriptor write is pending.
                            if ((mReceiveCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                            gatt.writeDescriptor(descriptor);
                            Log.d("ReactNativeJS", "startRead: 监听收数据");
                        }
                    }
                }
                // An empty what 0 marks a finished setup. It is posted even when notifications
                // could not be enabled, and mIsConnect becomes true only after the post.
                Message msg = new Message();
                msg.what = 0;
                msg.obj = getData("");
                mHandler.sendMessage(msg);
                mIsConnect = true;
            } else {
                connectFailed();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("ReactNativeJS", "蓝牙通知回调");
            // NO_WRAP keeps the Base64 text on one line; for example, the bytes 0x01 0x02 become
            // AQI=.
            String data = Base64.encodeToString(characteristic.getValue(), Base64.NO_WRAP);
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = getData(data);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("ReactNativeJS", "蓝牙读取回调");
            // status is not checked, so a failed read still posts whatever value the
            // characteristic holds, as the same what 3 used for notifications.
            String data = Base64.encodeToString(characteristic.getValue(), Base64.NO_WRAP);
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = getData(data);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write results are only logged; sendMessage does not wait for them between chunks.
            Log.d("ReactNativeJS", "蓝牙写入回调" + status);
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    /**
     * A null or empty string keeps the default UUID. All three parse in one try block, so a
     * malformed one is logged and the ones after it keep their defaults.
     */
    public ConnectBLEThread(BluetoothDevice device, Handler h, Context context, String serviceUuid,
            String sendUuid, String receiveUuid) {
        mBTDevice = device;
        mHandler = h;
        mContext = context;
        try {
            if (serviceUuid != null && serviceUuid.length() > 0) {
                UUID_SERVICE = UUID.fromString(serviceUuid);
            }
            if (sendUuid != null && sendUuid.length() > 0) {
                UUID_TRANSMIT_CHARACTERISTIC = UUID.fromString(sendUuid);
            }
            if (receiveUuid != null && receiveUuid.length() > 0) {
                UUID_RECEIVE_CHARACTERISTIC = UUID.fromString(receiveUuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ReactNativeJS", e.toString());
        }
    }

    /**
     * autoConnect false asks for a direct connection attempt, whose outcome arrives in
     * onConnectionStateChange. On an exception mBTGatt is null, so both send methods then do
     * nothing.
     */
    public void connect() {
        try {
            mBTGatt = mBTDevice.connectGatt(mContext, false, mGattCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ReactNativeJS", e.toString());
            mBTGatt = null;
        }
    }

    /**
     * Posts an empty what 1 first, then closes, which also clears mIsConnect.
     */
    private void connectFailed() {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = getData("");
        mHandler.sendMessage(msg);
        close();
    }

    /**
     * Builds the payload that every posted message carries: the message text, either Base64 or
     * empty, and the device's hardware address.
     */
    private JSONObject getData(String message) {
        JSONObject info = new JSONObject();
        try {
            info.put("message", message);
            info.put("device", mBTDevice.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public void sendMessage(String message, int writeType) {
        if (mBTGatt != null) {
            try {
                // A missing service makes the getCharacteristic call throw on null; the catch
                // below logs it and nothing is sent.
                BluetoothGattService service = mBTGatt.getService(UUID_SERVICE);
                BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(UUID_TRANSMIT_CHARACTERISTIC);
                // Malformed Base64 throws and is caught below. An empty decode result skips the
                // loop, so nothing is written.
                byte[] activeMessageByte = Base64.decode(message, Base64.NO_WRAP);
                int activeMessageByteLength = activeMessageByte.length;
                int activeMessageByteIndex = 0;

                // Counts every slot, filled or not, so after the last chunk it exceeds the index
                // by the number of unused slots.
                int activeMessageByteAllLength = 0;
                while (activeMessageByteLength > activeMessageByteIndex) {
                    // Each pass fills one 20-byte chunk, the attribute payload that fits the
                    // default BLE MTU.
                    byte[] messageByte = new byte[20];
                    for (int i = 0; i < messageByte.length; i++) {
                        if (activeMessageByteLength > activeMessageByteIndex) {
                            messageByte[i] = activeMessageByte[activeMessageByteIndex];
                            activeMessageByteIndex++;
                        }
                        activeMessageByteAllLength++;
                        try {
                            // The 10 ms pause runs for all 20 slots, including empty ones. Each
                            // chunk is therefore written about 200 ms after the previous one, and
                            // this is the only spacing between writes.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (activeMessageByteLength == activeMessageByteIndex) {
                        // Trims the last chunk. For 45 bytes, the third pass ends with index 45
                        // and all-length 60, so 20 - (60 - 45) = 5 bytes are sent. For 40 bytes
                        // the difference is 0, and a full 20-byte chunk goes out.
                        byte[] messageByteNew = new byte[20 - (activeMessageByteAllLength - activeMessageByteIndex)];
                        System.arraycopy(messageByte, 0, messageByteNew, 0, messageByteNew.length);
                        sendSectionMessage(mCharacteristic, messageByteNew, writeType);
                    } else {
                        sendSectionMessage(mCharacteristic, messageByte, writeType);
                    }
                }
            } catch (Exception e) {
                Log.e("ReactNativeJS", "ON RESUME: Exception during write.", e);
            }
        }
    }


    /**
     * 发送一段指令字节
     */
    public void sendSectionMessage(BluetoothGattCharacteristic mCharacteristic, byte[] messageByte, int writeType) {
        // writeType 1 selects a write without response and 2 a signed write. Any other value, for
        // example 0, gives the default write with response; the type is set on the characteristic
        // object before each write.
        if (mBTGatt != null) {
            try {
                mCharacteristic.setValue(messageByte);
                if (writeType == 1) {
                    mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);//无需回应
                } else if (writeType == 2) {
                    mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                } else {
                    mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                // The outcome arrives later in onCharacteristicWrite, which only logs it.
                mBTGatt.writeCharacteristic(mCharacteristic);
            } catch (Exception e) {
                Log.e("ReactNativeJS", "ON RESUME: Exception during write.", e);
            }
        }
    }

    public boolean isConnect() {
        return mIsConnect;
    }

    public BluetoothDevice getDevice() {
        return mBTDevice;
    }

    /**
     * Disconnects and then releases the gatt, swallowing any exception; mBTGatt keeps its
     * reference. It is also reached from connectFailed and from the reconnect branch of the
     * callback.
     */
    public void close() {
        Log.d("ReactNativeJS", "关闭蓝牙连接");
        mIsConnect = false;
        try {
            if (mBTGatt != null) {
                mBTGatt.disconnect();
                mBTGatt.close();
            }
        } catch (Exception e) {
        }
    }
}
