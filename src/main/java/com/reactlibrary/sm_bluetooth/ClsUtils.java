/*
 * Reaches device pairing calls by reflection: each helper looks up a public method by name on the
 * given class and invokes it on the device, passing any failure to the caller.
 */
package com.reactlibrary.sm_bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 蓝牙配对工具,通过反射调用设备类的配对方法
 */
public class ClsUtils {
    // 设置配对码
    public static void setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        // The PIN is passed as the string's bytes in the platform default charset.
        setPinMethod.invoke(btDevice, str.getBytes());
    }

    // 取消用户输入
    public static void cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method cancelMethod = btClass.getMethod("cancelPairingUserInput");
        cancelMethod.invoke(device);
    }
}
