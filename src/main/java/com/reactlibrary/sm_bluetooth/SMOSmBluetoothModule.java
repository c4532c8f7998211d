/*
 * Bridges Android Bluetooth to React Native JS as the module "SMOSmBluetooth", covering classic
 * socket links and BLE gatt links. Each JS method first runs getOpenActivity or getNowActivity,
 * which store the callback, the params and the sticky options. It then answers once through
 * callbackWithSuccess, callbackWithError or a direct invoke that clears mCallBack. With mIsReset
 * true one link lives in mBTSocket or mBTGatt; with it false many links live in arrayBluetooth or
 * arrayBle, keyed by MAC string. Searches fill mDeviceList and, after 5 s, show a picker whose
 * choice starts a link. Link threads post to handlers on a private looper, and bluetoothReceive
 * turns those messages into "pluginResult" events.
 */
package com.reactlibrary.sm_bluetooth;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.app.Activity.RESULT_OK;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.smobiler.alertview.AlertView;
import com.smobiler.alertview.OnDismissListener;
import com.smobiler.alertview.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One module instance holds all state, so every field is shared across JS calls. mCallBack holds
 * the single pending JS reply, and a newer call overwrites it. The class listens for activity
 * results to learn how the enable prompt ended, and for permission results to resume a search.
 */
public class SMOSmBluetoothModule extends ReactContextBaseJavaModule implements ActivityEventListener, PermissionListener {
    protected static final String TAG = "ReactNativeJS";
    private final ReactApplicationContext reactContext;
    /**
     * Fetched again on every call by getOpenActivity; null there means the device has no adapter
     * and the call fails with "初始化失败".
     */
    private BluetoothAdapter btAdapt;// 本地蓝牙适配器
    /**
     * Refreshed on every call. It hosts the enable prompt, the search receiver, the picker dialogs
     * and the toasts.
     */
    private static Activity mCurrentActivity;// 调用模块的Activity
    /**
     * Permission request codes: BLUETOOTH_PERMISSION makes onRequestPermissionsResult rerun
     * search, and BLUETOOTHBLE_PERMISSION makes it rerun searchBle.
     */
    private static final int BLUETOOTH_PERMISSION = 323;
    private static final int BLUETOOTHBLE_PERMISSION = 324;
    /**
     * Request code for the system enable prompt that open starts; onActivityResult answers the
     * pending callback when a result carries it.
     */
    private static final int ENABLE_BLUETOOTH = 325;
    private static final int SEARCH_BLUETOOTH = 326;
    /**
     * search clears it and seeds it with bonded devices. searchBle does not clear it, so an LE
     * scan adds to whatever an earlier search left. Both pickers index into it by the tapped
     * position.
     */
    public static List<BluetoothDevice> mDeviceList = new ArrayList<>();// 存放搜索到的蓝牙设备
    /**
     * Set by connect, connectBle and both pickers. getData reads its address to label timeout
     * messages, and isConnect and isConnectBle need it non-null to report success in single mode.
     */
    public static BluetoothDevice mChooseDevice = null;// 存放选择的蓝牙设备
    private ConnectBTThread mBTSocket = null;
    private ConnectBLEThread mBTGatt = null;
    private boolean receiverRegistered = false;// 是否注册了蓝牙广播
    /**
     * Last params map, read by connect, the write and close methods, and replayed by
     * onRequestPermissionsResult when it reruns a search.
     */
    private ReadableMap mParams = null;
    /**
     * Passed with mReceiveSleepTime to each new ConnectBTThread through setReceiveSleep; both come
     * from "receiveSleep" and "sleepTime" in params.
     */
    private boolean mReceiveSleep = false;// 是否需要休眠
    private int mReceiveSleepTime = 100;// 休眠时长
    /**
     * Picker position tapped by the user; reset to -1 before each dialog so that a dismissal
     * without a tap is answered as "取消".
     */
    private int mPosition = -1;
    /**
     * The four UUID fields come from params and are handed to each new link thread: mUuid to
     * classic threads, the other three to BLE threads.
     */
    public String mUuid = null;// socket连接的uuid
    public String mServiceUuid = null;// 服务的uuid
    public String mTransmitCharUuid = null;// 写入特征的uuid
    public String mReceiveCharUuid = null;// 接收特征的uuid
    /**
     * False while a BLE connect is pending. connectGatt and connectGattDevice clear it; any
     * message on mBleHandler or the owning 10 s timer sets it again. searchBle and connectBle
     * refuse to start while it is false.
     */
    public boolean mBleCallBack = true;// 是否回调
    /**
     * Counts BLE connects, so that a 10 s timer acts only while its own connect is the latest.
     */
    private int mBleConnectCount = 0;
    /**
     * Chooses the mode for every method: true keeps one classic and one BLE link in mBTSocket and
     * mBTGatt; false uses arrayBluetooth and arrayBle.
     */
    public boolean mIsReset = true;// 是否单例模式
    /**
     * Cleared after each invoke, so any later reply for the same request finds it null and is
     * dropped.
     */
    private Callback mCallBack;
    /**
     * Created on MyHandlerThread's looper, so it stays null until that thread has run; classic
     * link threads are given it to post status messages.
     */
    Handler mHandler = null;
    /**
     * BLE counterpart of mHandler; messages here also end the pending-connect state.
     */
    Handler mBleHandler = null;
    /**
     * Multi-device BLE links. Lookups scan from the front and act on the first entry whose
     * deviceid matches.
     */
    public ArrayList<BleBlueData> arrayBle = new ArrayList<BleBlueData>();
    public ArrayList<BlueData> arrayBluetooth = new ArrayList<BlueData>();

    /**
     * The looper thread starts here, and the handler fields are assigned on it slightly later, not
     * before the constructor returns.
     */
    public SMOSmBluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(this);// 监听activity回调
        new MyHandlerThread().start();
    }

    @Override
    public String getName() {
        return "SMOSmBluetooth";
    }

    /**
     * Every event this module sends uses the name "pluginResult"; JS tells events apart by the
     * "type" key in the map.
     */
    protected void sendEvent(ReactApplicationContext reactContext,
                             String eventName,
                             @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Gives both handlers one private looper, so classic and BLE messages are processed one at a
     * time, in order, off the UI thread. If the loop throws, the handlers are nulled and a fresh
     * thread builds new ones.
     */
    public class MyHandlerThread extends Thread {
        public void run() {
            // Looper.prepare must run before the handlers are created, because each one binds to
            // Looper.myLooper() of this thread.
            Looper.prepare();
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    bluetoothReceive(msg, false);
                }
            };
            mBleHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Any BLE message, whether connected, notConnect, disConnect or receive, ends
                    // the pending-connect state that blocks searchBle and connectBle.
                    mBleCallBack = true;
                    bluetoothReceive(msg, true);
                }
            };
            try {
                Looper.loop();
            } catch (Exception e) {
                e.printStackTrace();
                mHandler = null;
                mBleHandler = null;
                new MyHandlerThread().start();
            }
        }
    }

    // 接收蓝牙模块回调信息
    private void bluetoothReceive(Message msg, boolean isBle) {
        // Maps msg.what to a status: 0 connected, 1 notConnect, 2 disConnect, 3 receive; any other
        // code is dropped without an event. msg.obj must be a JSONObject with "device", and
        // "message" as well for code 3. For example, arrayBle with entries A and B and a BLE
        // message what=1 for B removes B and emits bluetoothType "notConnect", deviceid B, isBle
        // true.
        String type;
        WritableMap writableMap = Arguments.createMap();
        JSONObject jsonObject = (JSONObject) msg.obj;
        String device = "";
        try {
            // A missing "device" key leaves the id as "", so the event still goes out with an
            // empty deviceid.
            device = jsonObject.getString("device");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (msg.what) {
            case 0:// 蓝牙已连接
                type = "connected";
                break;
            case 1:// 蓝牙未连接
                type = "notConnect";
                if (isBle) {
                    // Only the first entry with the address is removed, and the loop breaks at
                    // once, so the index never runs past a shifted element.
                    for (int i = 0; i < arrayBle.size(); i++) {
                        if (arrayBle.get(i).deviceid.equals(device)) {
                            arrayBle.remove(i);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < arrayBluetooth.size(); i++) {
                        if (arrayBluetooth.get(i).deviceid.equals(device)) {
                            arrayBluetooth.remove(i);
                            break;
                        }
                    }
                }
                break;
            case 2:// 蓝牙连接断开
                type = "disConnect";
                break;
            case 3:// 蓝牙获取到信息
                type = "receive";
                try {
                    writableMap.putString("message", jsonObject.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                return;
        }
        // These four keys are common to all statuses; "type" marks the map as a Bluetooth status
        // rather than a dialog event.
        writableMap.putString("deviceid", device);
        writableMap.putString("type", "sm_bluetooth");
        writableMap.putBoolean("isBle", isBle);
        writableMap.putString("bluetoothType", type);
        sendEvent(reactContext, "pluginResult", writableMap);
    }

    /**
     * Uses getOpenActivity rather than getNowActivity, because the adapter is expected to be off
     * here. If it is off, the system enable prompt is launched and the reply waits for
     * onActivityResult. If it is already on, the call succeeds at once.
     */
    @ReactMethod
    public void open(ReadableMap params, final Callback callBack) {
        if (!getOpenActivity(params, callBack)) {
            return;
        }
        if (!btAdapt.isEnabled()) {
            //弹出对话框提示用户是后打开
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mCurrentActivity.startActivityForResult(enabler, ENABLE_BLUETOOTH);
        } else {
            Log.d(TAG, "蓝牙已经打开");
            callbackWithSuccess();// 返回成功
        }
    }

    /**
     * Needs the adapter enabled, so closing while it is already off answers "蓝牙未开启". Otherwise it
     * disables the adapter, closes the single links and every multi-device link, and empties both
     * lists.
     */
    @ReactMethod
    public void close(ReadableMap params, final Callback callBack) {
        if (!getNowActivity(params, callBack)) {
            return;
        }

        if (btAdapt != null && btAdapt.isEnabled()) {
            btAdapt.disable();// 断开蓝牙
        }
        // 单例
        if (mBTSocket != null) {
            mBTSocket.close();
            mBTSocket = null;
        }
        // 单例
        if (mBTGatt != null) {
            mBTGatt.close();
            mBTGatt = null;
        }
        // 多设备
        for (int i = 0; i < arrayBluetooth.size(); i++) {
            arrayBluetooth.get(i).bluetooth.close();
        }
        arrayBluetooth.clear();
        for (int i = 0; i < arrayBle.size(); i++) {
            arrayBle.get(i).bleBlue.close();
        }
        arrayBle.clear();
        callbackWithSuccess();// 返回成功
    }

    // 蓝牙搜索
    @ReactMethod
    public void search(ReadableMap params, final Callback callBack) {
        // In single mode it refuses while the classic socket is connected. Without location
        // permission it asks for it and returns without answering; the permission result reruns
        // search with the stored params and callback. Otherwise it rebuilds mDeviceList, listens
        // for discovery broadcasts, starts discovery and shows the picker 5 s later.
        if (!getNowActivity(params, callBack)) {
            return;
        }
        if (mIsReset) {
            if (mBTSocket != null && mBTSocket.isSockConnect()) {// 蓝牙处于连接状态
                callbackWithError("蓝牙已连接,如需更改,请先断开连接");
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isPermissionDenied(ACCESS_COARSE_LOCATION)) {
                ((PermissionAwareActivity) mCurrentActivity).requestPermissions(
                        new String[]{ACCESS_COARSE_LOCATION}, BLUETOOTH_PERMISSION, this);
                return;
            }
        }
        // Cancels any discovery already running so that startDiscovery below begins a fresh pass.
        if (btAdapt.isDiscovering()) {
            btAdapt.cancelDiscovery();
        }
        if (mDeviceList == null) {
            mDeviceList = new ArrayList<>();
        }
        mDeviceList.clear();
        // 获取已配对设备列表
        for (BluetoothDevice device : btAdapt.getBondedDevices()) {
            mDeviceList.add(device);
        }
        // 注册一个action的BroadcastReceiver,如果有蓝牙设备被发现，searchDevices就会被调用
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND); // 设备找到时
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 设备找完时
        // Registered on the current activity. It is unregistered by callbackWithSuccess,
        // callbackWithError or blueToothDialog, guarded by receiverRegistered.
        mCurrentActivity.registerReceiver(searchDevices, filter);
        receiverRegistered = true;
        btAdapt.startDiscovery();// 搜索设备
        // The 5 s timer, not the discovery-finished broadcast, decides when the picker appears; it
        // runs on the looper of the thread that called search.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                blueToothDialog();
            }
        }, 5000);// 5s后停止搜索
        Toast.makeText(mCurrentActivity, "蓝牙设备扫描中...", Toast.LENGTH_LONG).show();// 提示开始查找设备
    }

    // 蓝牙4.0搜索
    @ReactMethod
    public void searchBle(ReadableMap params, final Callback callBack) {
        // Same shape as search, but it first checks that the device supports BLE and that no BLE
        // connect is pending. It registers no receiver: LE results arrive through mLeScanCallback.
        if (!getNowActivity(params, callBack)) {
            return;
        }
        if (!mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callbackWithError("设备不支持");
            return;
        }
        if (!mBleCallBack) {
            callbackWithError("正在连接蓝牙,请稍候...");
            return;
        }
        if (mIsReset) {
            if (mBTGatt != null && mBTGatt.isConnect()) {
                callbackWithError("蓝牙已连接,如需更改,请先断开连接");
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isPermissionDenied(ACCESS_COARSE_LOCATION)) {
                ((PermissionAwareActivity) mCurrentActivity).requestPermissions(
                        new String[]{ACCESS_COARSE_LOCATION}, BLUETOOTHBLE_PERMISSION, this);
                return;
            }
        }

        // Stopping with the same callback before starting resets a scan left running by an earlier
        // call.
        btAdapt.stopLeScan(mLeScanCallback);
        btAdapt.startLeScan(mLeScanCallback);// 搜索设备
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bleToothDialog();
            }
        }, 5000);// 5s后停止搜索
        Toast.makeText(mCurrentActivity, "蓝牙设备扫描中...", Toast.LENGTH_LONG).show();// 提示开始查找设备
    }

    /**
     * Connects classic Bluetooth to a MAC taken from params, among bonded devices only. An empty
     * MAC answers "mac地址错误"; a MAC that matches no bonded device answers the pairing error.
     * Success is reported as soon as the thread is started; the link result arrives later as
     * pluginResult events.
     */
    @ReactMethod
    public void connect(ReadableMap params, final Callback callBack) {
        if (!getNowActivity(params, callBack)) {
            return;
        }
        String macAddress = "";
        if (mParams.hasKey("macAddress")) {
            macAddress = mParams.getString("macAddress");
        }
        if (!mIsReset) {// 多设备
            // In multi mode an existing entry for the address is refused only while its socket is
            // connected; otherwise a new entry is appended beside it.
            for (int i = 0; i < arrayBluetooth.size(); i++) {
                BlueData data = arrayBluetooth.get(i);
                if (data.deviceid.equals(macAddress)) {
                    if (data.bluetooth.isSockConnect()) {
                        callbackWithError("蓝牙已连接,如需更改,请先断开连接");
                        return;
                    }
                }
            }
        } else {// 单设备
            if (mBTSocket != null && mBTSocket.isSockConnect()) {// 蓝牙处于连接状态
                callbackWithError("蓝牙已连接,如需更改,请先断开连接");
                return;
            }
        }
        // String equality is exact, so the address must match getAddress() character for
        // character, including letter case.
        if (macAddress.length() > 0) {
            boolean flag = false;
            for (BluetoothDevice device : btAdapt.getBondedDevices()) {
                if (!device.getAddress().equals(macAddress)) {
                    continue;
                }
                flag = true;
                mChooseDevice = device;
                if (mIsReset) {// 单例
                    // An old socket is closed first and the new thread starts 500 ms later on this
                    // thread's looper; the reply does not wait for that delay.
                    if (mBTSocket != null) {
                        mBTSocket.close();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBTSocket = new ConnectBTThread(device, mHandler, mUuid);// 创建并启动线程
                                mBTSocket.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                                mBTSocket.start();
                            }
                        }, 500);
                    } else {
                        mBTSocket = new ConnectBTThread(device, mHandler, mUuid);// 创建并启动线程
                        mBTSocket.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                        mBTSocket.start();
                    }
                } else {// 多设备
                    ConnectBTThread bluetooth = new ConnectBTThread(mChooseDevice, mHandler, mUuid);// 创建并启动线程
                    bluetooth.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                    bluetooth.start();
                    BlueData data = new BlueData(bluetooth, mChooseDevice.getAddress());
                    arrayBluetooth.add(data);
                }
                break;
            }
            if (!flag) {
                callbackWithError("未连接到指定蓝牙设备,请确认此设备已匹配");
                return;
            }
            callbackWithSuccess();// 返回成功
        } else {
            callbackWithError("mac地址错误");
        }
    }

    /**
     * Unlike connect, the device comes from getRemoteDevice, so it need not be bonded. The check
     * order is BLE support, the single-mode connected check, the pending-connect flag, then the
     * multi-mode duplicate check. The reply is success as soon as the connect is started, and the
     * outcome arrives as events or as a notConnect after 10 s.
     */
    @ReactMethod
    public void connectBle(ReadableMap params, final Callback callBack) {
        if (!getNowActivity(params, callBack)) {
            return;
        }
        String macAddress = "";
        if (mParams.hasKey("macAddress")) {
            macAddress = mParams.getString("macAddress");
        }
        if (!mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callbackWithError("设备不支持");
            return;
        }
        if (mIsReset) {
            if (mBTGatt != null && mBTGatt.isConnect()) {
                callbackWithError("蓝牙已连接,如需更改,请先断开连接");
                return;
            }
        }
        if (!mBleCallBack) {
            callbackWithError("正在连接蓝牙,请稍候...");
            return;
        }
        if (!mIsReset) {
            for (int i = 0; i < arrayBle.size(); i++) {
                BleBlueData data = arrayBle.get(i);
                if (data.deviceid.equals(macAddress)) {
                    if (data.bleBlue.isConnect()) {
                        callbackWithError("蓝牙已连接,如需更改,请先断开连接");
                        return;
                    }
                }
            }
        }

        if (macAddress.length() > 0 && btAdapt.getRemoteDevice(macAddress) != null) {
            mChooseDevice = btAdapt.getRemoteDevice(macAddress);
            if (mIsReset) {
                // In single mode any old gatt is closed, whether connected or not, and the new
                // connect starts 500 ms later.
                if (mBTGatt != null) {
                    mBTGatt.close();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectGatt();
                        }
                    }, 500);
                } else {
                    connectGatt();
                }
            } else {
                connectGattDevice();
            }
            callbackWithSuccess();// 返回成功
        } else {
            callbackWithError("mac地址错误");
        }
    }

    // 关闭连接经典模式
    @ReactMethod
    public void closeConnect(ReadableMap params, final Callback callBack) {
        // Always answers success, even when nothing matched. In single mode it closes the one
        // socket. In multi mode "clear": true closes every entry and empties the list; otherwise
        // it closes and removes the first entry whose deviceid equals "macAddress".
        if (!getNowActivity(params, callBack)) {
            return;
        }
        String macAddress = "";
        if(mIsReset){
            if (mBTSocket != null) {
                mBTSocket.close();
                mBTSocket = null;
            }
        }else{
            if (mParams.hasKey("macAddress")) {
                macAddress = mParams.getString("macAddress");
            }
            boolean clear = false;
            if (mParams.hasKey("clear")) {
                clear = mParams.getBoolean("clear");
            }
            for (int i = 0; i < arrayBluetooth.size(); i++) {
                BlueData data = arrayBluetooth.get(i);
                if (clear) {
                    data.bluetooth.close();
                } else if (data.deviceid.equals(macAddress)) {
                    data.bluetooth.close();
                    arrayBluetooth.remove(i);
                    break;
                }
            }
            if (clear) {
                arrayBluetooth.clear();
            }
        }

        callbackWithSuccess();// 返回成功
    }

    // 关闭连接低功耗模式
    @ReactMethod
    public void closeConnectBle(ReadableMap params, final Callback callBack) {
        // BLE twin of closeConnect with the same rules for "clear" and "macAddress", acting on
        // mBTGatt or arrayBle.
        if (!getNowActivity(params, callBack)) {
            return;
        }
        String macAddress = "";
        if(mIsReset){
            if (mBTGatt != null) {
                mBTGatt.close();
                mBTGatt = null;
            }
        }else{
            if (mParams.hasKey("macAddress")) {
                macAddress = mParams.getString("macAddress");
            }
            boolean clear = false;
            if (mParams.hasKey("clear")) {
                clear = mParams.getBoolean("clear");
            }
            for (int i = 0; i < arrayBle.size(); i++) {
                BleBlueData data = arrayBle.get(i);
                if (clear) {
                    data.bleBlue.close();
                } else if (data.deviceid.equals(macAddress)) {
                    data.bleBlue.close();
                    arrayBle.remove(i);
                    break;
                }
            }
            if (clear) {
                arrayBle.clear();
            }
        }

        callbackWithSuccess();// 返回成功
    }

    // 发送数据经典模式
    @ReactMethod
    public void writeMessage(ReadableMap params, final Callback callBack) {
        // In multi mode "pushAll" defaults to true and sends "message" to every connected entry.
        // That path succeeds whenever the list is non-empty, even if no entry was connected or no
        // message was given. With pushAll false, the first entry matching "macAddress" must be
        // connected and a message present; for example, an unknown MAC leaves bluetooth null and
        // answers "未连接到该蓝牙设备". Single mode needs a connected socket and a message.
        if (!getNowActivity(params, callBack)) {
            return;
        }
        if (!mIsReset) {// 多设备
            boolean pushAll = true;
            if (mParams.hasKey("pushAll")) {
                pushAll = mParams.getBoolean("pushAll");
            }
            String macAddress = "";
            if (mParams.hasKey("macAddress")) {
                macAddress = mParams.getString("macAddress");
            }
            ConnectBTThread bluetooth = null;
            for (int i = 0; i < arrayBluetooth.size(); i++) {
                BlueData data = arrayBluetooth.get(i);
                if (pushAll) {
                    bluetooth = data.bluetooth;
                    if (bluetooth != null && bluetooth.isSockConnect()) {
                        if (mParams.hasKey("message")) {
                            bluetooth.sendMessage(mParams.getString("message"));
                        }
                    }
                } else if (data.deviceid.equals(macAddress)) {
                    bluetooth = data.bluetooth;
                    break;
                }
            }
            if (!pushAll) {
                if (bluetooth != null && bluetooth.isSockConnect() && mParams.hasKey("message")) {
                    bluetooth.sendMessage(mParams.getString("message"));
                    callbackWithSuccess();// 返回成功
                } else {
                    callbackWithError("未连接到该蓝牙设备");
                }
            } else {
                if (arrayBluetooth.size() == 0) {
                    callbackWithError("未连接到蓝牙设备");
                } else {
                    callbackWithSuccess();// 返回成功
                }
            }
        } else {// 单设备
            if (mBTSocket != null && mBTSocket.isSockConnect()) {
                if (mParams.hasKey("message")) {
                    String message = mParams.getString("message");
                    mBTSocket.sendMessage(message);
                    callbackWithSuccess();// 返回成功
                } else {
                    callbackWithError("未连接到蓝牙设备");
                }
            } else {
                callbackWithError("未连接到蓝牙设备");
            }
        }
    }

    /**
     * Same rules as writeMessage for BLE links, plus an optional integer "response" (default 0)
     * passed through to ConnectBLEThread.sendMessage alongside the text.
     */
    @ReactMethod
    public void writeBleMessage(ReadableMap params, final Callback callBack) {
        if (!getNowActivity(params, callBack)) {
            return;
        }
        if (!mIsReset) {// 多设备
            boolean pushAll = true;
            if (mParams.hasKey("pushAll")) {
                pushAll = mParams.getBoolean("pushAll");
            }
            String macAddress = "";
            if (mParams.hasKey("macAddress")) {
                macAddress = mParams.getString("macAddress");
            }
            ConnectBLEThread bluetooth = null;
            for (int i = 0; i < arrayBle.size(); i++) {
                BleBlueData data = arrayBle.get(i);
                if (pushAll) {
                    bluetooth = data.bleBlue;
                    if (bluetooth != null && bluetooth.isConnect()) {
                        if (mParams.hasKey("message")) {
                            int response = 0;
                            if (mParams.hasKey("response")) {
                                response = mParams.getInt("response");
                            }
                            bluetooth.sendMessage(mParams.getString("message"), response);
                        }
                    }
                } else if (data.deviceid.equals(macAddress)) {
                    bluetooth = data.bleBlue;
                    break;
                }
            }
            if (!pushAll) {
                if (bluetooth != null && bluetooth.isConnect() && mParams.hasKey("message")) {
                    int response = 0;
                    if (mParams.hasKey("response")) {
                        response = mParams.getInt("response");
                    }
                    bluetooth.sendMessage(mParams.getString("message"), response);
                    callbackWithSuccess();// 返回成功
                } else {
                    callbackWithError("未连接到该蓝牙设备");
                }
            } else {
                if (arrayBle.size() == 0) {
                    callbackWithError("未连接到蓝牙设备");
                } else {
                    callbackWithSuccess();// 返回成功
                }
            }
        } else {// 单设备
            if (mBTGatt != null && mBTGatt.isConnect()) {
                int response = 0;
                if (mParams.hasKey("message")) {
                    String message = mParams.getString("message");
                    if (mParams.hasKey("response")) {
                        response = mParams.getInt("response");
                    }
                    mBTGatt.sendMessage(message, response);
                    callbackWithSuccess();// 返回成功
                } else {
                    callbackWithError("未连接到蓝牙设备");
                }
            } else {
                callbackWithError("未连接到蓝牙设备");
            }
        }
    }

    // 获取连接到的设备名称和mac地址
    @ReactMethod
    public void isConnect(ReadableMap params, final Callback callBack) {
        // Returns early without answering when no callback was passed. Single mode reports the
        // socket's device name and address. Multi mode answers with "devices", an array of
        // connected deviceids, and success is true only when at least one is listed.
        if (!getNowActivity(params, callBack)) {
            return;
        }
        if (mCallBack == null) {
            return;
        }
        if (mIsReset) {
            if (mBTSocket != null && mBTSocket.isSockConnect() && mChooseDevice != null) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putBoolean("success", true);
                writableMap.putString("error", "");
                writableMap.putString("name", mBTSocket.getDevice().getName());
                writableMap.putString("macAddress", mBTSocket.getDevice().getAddress());
                mCallBack.invoke(writableMap);
                mCallBack = null;
            } else {
                callbackWithError("未连接到蓝牙设备");
            }
        } else {
            WritableArray array = Arguments.createArray();
            for (int i = 0; i < arrayBluetooth.size(); i++) {
                BlueData data = arrayBluetooth.get(i);
                if(data.bluetooth != null){
                    if(data.bluetooth.isSockConnect()){
                        array.pushString(data.deviceid);
                    }
                }
            }
            WritableMap writableMap = Arguments.createMap();
            boolean success =  array.size() > 0;
            String error =  array.size() > 0 ? "" : "未连接到蓝牙设备";
            writableMap.putBoolean("success",success);
            writableMap.putArray("devices", array);
            writableMap.putString("error",error );
            mCallBack.invoke(writableMap);
            mCallBack = null;
        }
    }

    // 获取连接到的设备名称和mac地址
    @ReactMethod
    public void isConnectBle(ReadableMap params, final Callback callBack) {
        // BLE twin of isConnect. Single mode reports mBTGatt's device; multi mode lists the
        // deviceids of connected arrayBle entries.
        if (!getNowActivity(params, callBack)) {
            return;
        }
        if (mIsReset) {
            if (mBTGatt != null && mBTGatt.isConnect() && mChooseDevice != null) {
                if (mCallBack == null) {
                    return;
                }
                WritableMap writableMap = Arguments.createMap();
                writableMap.putBoolean("success", true);
                writableMap.putString("error", "");
                writableMap.putString("name", mBTGatt.getDevice().getName());
                writableMap.putString("macAddress", mBTGatt.getDevice().getAddress());
                mCallBack.invoke(writableMap);
                mCallBack = null;
            } else {
                callbackWithError("未连接到蓝牙设备");
            }
        } else {
            WritableArray array = Arguments.createArray();
            for (int i = 0; i < arrayBle.size(); i++) {
                BleBlueData data = arrayBle.get(i);
                if(data.bleBlue != null){
                    if(data.bleBlue.isConnect()){
                        array.pushString(data.deviceid);
                    }
                }
            }
            WritableMap writableMap = Arguments.createMap();
            boolean success =  array.size() > 0;
            String error =  array.size() > 0 ? "" : "未连接到蓝牙设备";
            writableMap.putBoolean("success",success);
            writableMap.putArray("devices", array);
            writableMap.putString("error",error );
            mCallBack.invoke(writableMap);
            mCallBack = null;
        }
    }

    // 返回成功调用
    private void callbackWithSuccess() {
        // When no callback is pending it returns before the receiver check, so a registered search
        // receiver stays registered in that case.
        if (mCallBack == null) {
            return;
        }
        // Any method that answers while a search receiver is registered ends those broadcasts. The
        // receiverRegistered flag keeps unregisterReceiver from running twice, which would throw.
        if (receiverRegistered) {
            mCurrentActivity.unregisterReceiver(searchDevices);// 取消注册广播
            receiverRegistered = false;
        }
        WritableMap writableMap = Arguments.createMap();
        writableMap.putBoolean("success", true);
        writableMap.putString("error", "");
        mCallBack.invoke(writableMap);
        mCallBack = null;
    }

    // 返回错误调用
    private void callbackWithError(String info) {
        // The error is logged even when no callback is pending; only the reply and the receiver
        // cleanup depend on mCallBack.
        Log.d(TAG, "返回错误:" + info);
        if (mCallBack == null) {
            return;
        }
        if (receiverRegistered) {
            mCurrentActivity.unregisterReceiver(searchDevices);// 取消注册广播
            receiverRegistered = false;
        }
        WritableMap writableMap = Arguments.createMap();
        writableMap.putBoolean("success", false);
        writableMap.putString("error", info);
        mCallBack.invoke(writableMap);
        mCallBack = null;
    }

    // 广播接收器，当远程蓝牙设备被发现时，回调函数onReceiver会被执行
    private BroadcastReceiver searchDevices = new BroadcastReceiver() {
        // Discovery results add only unbonded devices not already in mDeviceList. The finished
        // broadcast is only logged, because the 5 s timer in search drives the picker.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "进入蓝牙回调");
            String action = intent.getAction();// 获取广播的动作
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    String str = device.getName() + "|" + device.getAddress();
                    Log.d(TAG, "获取到的信息为" + str);
                    if (!checkData(mDeviceList, device)) {
                        mDeviceList.add(device);
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d(TAG, "搜索完成");
            }
        }
    };

    // 对用户选择的未配对设备进行一键配对
    private void pairChosenDevice(BluetoothDevice device) {
        // Acts only on unbonded devices. The two reflective calls through ClsUtils are wrapped
        // separately, so a failure in setting the PIN does not skip cancelling the pairing prompt.
        if (device == null || device.getBondState() != BluetoothDevice.BOND_NONE) {
            return;
        }
        try {
            ClsUtils.setPin(device.getClass(), device, "0000"); // 手机和蓝牙采集器配对
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ClsUtils.cancelPairingUserInput(device.getClass(), device);// 一键配对
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 校验设备是否已被保存
    private boolean checkData(List<BluetoothDevice> array, BluetoothDevice device) {
        // Linear scan using BluetoothDevice.equals; called once per scan or discovery hit to keep
        // mDeviceList free of repeats.
        for (BluetoothDevice l : array) {
            if (l.equals(device)) {
                return true;
            }
        }
        return false;
    }

    //检查权限
    public boolean isPermissionDenied(String permission) {
        // Reads the current activity afresh rather than mCurrentActivity; any result other than
        // PERMISSION_GRANTED counts as denied.
        return ContextCompat.checkSelfPermission(this.getCurrentActivity(), permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Required by ActivityEventListener; new intents play no part in this module.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * Only the two request codes are handled. For ENABLE_BLUETOOTH with RESULT_OK the pending
     * callback gets success directly; any other result code for either request answers "蓝牙未开启".
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ENABLE_BLUETOOTH:
                    if (mCallBack == null) {
                        return;
                    }
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putBoolean("success", true);
                    writableMap.putString("error", "");
                    mCallBack.invoke(writableMap);
                    mCallBack = null;
                    Log.d(TAG, "蓝牙启动成功");
                    break;
                case SEARCH_BLUETOOTH:
                    Log.d(TAG, "蓝牙启动成功");
                    break;
            }
        } else {
            if (requestCode == ENABLE_BLUETOOTH || requestCode == SEARCH_BLUETOOTH) {
                callbackWithError("蓝牙未开启");
            }
        }
    }

    /**
     * A request counts as granted only if every entry is PERMISSION_GRANTED; an empty result array
     * leaves isGranted true. Unknown request codes are ignored.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode,
                                              String[] permissions,
                                              int[] grantResults) {
        switch (requestCode) {
            case BLUETOOTH_PERMISSION: {
                boolean isGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }
                // Reruns the search with the stored mParams and mCallBack, so getNowActivity sees
                // the same values and the permission check now passes.
                if (isGranted) {
                    //执行相应操作
                    search(mParams, mCallBack);
                } else {
                    callbackWithError("相关权限未允许");
                }
                return true;
            }
            case BLUETOOTHBLE_PERMISSION: {
                boolean isGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }
                if (isGranted) {
                    //执行相应操作
                    searchBle(mParams, mCallBack);
                } else {
                    callbackWithError("相关权限未允许");
                }
                return true;
            }
            default: {
                return true;
            }
        }
    }

    // 弹出蓝牙设备列表经典模式
    private void blueToothDialog() {
        // Discovery stops before the dialog. When the list is empty, callbackWithError also
        // unregisters the receiver.
        if (btAdapt.isDiscovering()) {
            // Runs 5 s after search. The picker lists each device by name, or by address when the
            // name is null. Only the dismissal answers JS: with no tap it reports "取消"; otherwise
            // it pairs the chosen device, starts a classic link and replies with its name and
            // address.
            btAdapt.cancelDiscovery();
        }
        if (mDeviceList.size() == 0) {
            callbackWithError("没有搜索到蓝牙设备");
            return;
        }
        if (receiverRegistered) {
            mCurrentActivity.unregisterReceiver(searchDevices);// 取消注册广播
            receiverRegistered = false;
        }
        // Cleared so that a dismissal without a tap, such as a cancel, cannot reuse the index
        // picked in an earlier dialog.
        mPosition = -1;
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] str = new String[mDeviceList.size()];
                for (int i = 0; i < mDeviceList.size(); i++) {
                    String item = mDeviceList.get(i).getName();
                    if (item == null) {
                        item = mDeviceList.get(i).getAddress();
                    }
                    str[i] = item;
                }
                final AlertView alertView = new AlertView("提示", "请选择需要连接的蓝牙", null, null, str, mCurrentActivity, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object obj, int position) {
                        mPosition = position;
                    }
                }).setCancelable(true);
                alertView.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(Object obj) {
                        // 弹窗消失
                        sendDialogShow(false);
                        if (mPosition == -1) {
                            callbackWithError("取消");
                        } else {
                            // mPosition indexes mDeviceList as it stands at dismissal time.
                            mChooseDevice = mDeviceList.get(mPosition);
                            if (mCallBack == null) {
                                return;
                            }
                            pairChosenDevice(mChooseDevice);
                            if (mIsReset) {
                                if (mBTSocket != null) {
                                    mBTSocket.close();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBTSocket = new ConnectBTThread(mChooseDevice, mHandler, mUuid);// 创建并启动线程
                                            mBTSocket.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                                            mBTSocket.start();
                                        }
                                    }, 500);
                                } else {
                                    mBTSocket = new ConnectBTThread(mChooseDevice, mHandler, mUuid);// 创建并启动线程
                                    mBTSocket.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                                    mBTSocket.start();
                                }
                            } else {
                                // In multi mode the chosen address is refused only while a listed
                                // entry for it is connected; otherwise a new entry is appended.
                                for (int i = 0; i < arrayBluetooth.size(); i++) {
                                    BlueData data = arrayBluetooth.get(i);
                                    if (data.deviceid.equals(mChooseDevice.getAddress())) {
                                        if (data.bluetooth.isSockConnect()) {
                                            callbackWithError("蓝牙已连接,如需更改,请先断开连接");
                                            return;
                                        }
                                    }
                                }
                                ConnectBTThread bluetooth = new ConnectBTThread(mChooseDevice, mHandler, mUuid);// 创建并启动线程
                                bluetooth.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                                bluetooth.start();
                                BlueData data = new BlueData(bluetooth, mChooseDevice.getAddress());
                                arrayBluetooth.add(data);
                            }
                            WritableMap writableMap = Arguments.createMap();
                            writableMap.putBoolean("success", true);
                            writableMap.putString("error", "");
                            writableMap.putString("name", mChooseDevice.getName());
                            writableMap.putString("macAddress", mChooseDevice.getAddress());
                            mCallBack.invoke(writableMap);
                            mCallBack = null;
                        }
                    }
                });
                alertView.show();
                // 弹窗显示
                sendDialogShow(true);
            }
        });
    }

    // 弹出蓝牙设备列表低功耗模式
    private void bleToothDialog() {
        // The scan stops before the list is built. callbackWithError handles the empty case.
        btAdapt.stopLeScan(mLeScanCallback);
        // Runs 5 s after searchBle. No pairing step is done for BLE. In single mode an old gatt is
        // closed only when it is connected, and the new connect then waits 500 ms; connectBle
        // instead closes any non-null gatt.
        if (mDeviceList.size() == 0) {
            callbackWithError("没有搜索到蓝牙设备");
            return;
        }
        mPosition = -1;
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] str = new String[mDeviceList.size()];
                for (int i = 0; i < mDeviceList.size(); i++) {
                    String item = mDeviceList.get(i).getName();
                    if (item == null) {
                        item = mDeviceList.get(i).getAddress();
                    }
                    str[i] = item;
                }

                final AlertView alertView = new AlertView("提示", "请选择需要连接的蓝牙", null, null, str, mCurrentActivity, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object obj, int position) {
                        mPosition = position;
                    }
                }).setCancelable(true);
                alertView.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(Object obj) {
                        // 弹窗消失
                        sendDialogShow(false);
                        if (mPosition == -1) {
                            callbackWithError("取消");
                        } else {
                            mChooseDevice = mDeviceList.get(mPosition);
                            if (mCallBack == null) {
                                return;
                            }
                            if (mIsReset) {
                                if (mBTGatt != null && mBTGatt.isConnect()) {
                                    mBTGatt.close();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectGatt();
                                        }
                                    }, 500);
                                } else {
                                    connectGatt();
                                }
                            } else {
                                for (int i = 0; i < arrayBle.size(); i++) {
                                    BleBlueData data = arrayBle.get(i);
                                    if (data.deviceid.equals(mChooseDevice.getAddress())) {
                                        if (data.bleBlue.isConnect()) {
                                            callbackWithError("蓝牙已连接,如需更改,请先断开连接");
                                            return;
                                        }
                                    }
                                }
                                connectGattDevice();
                            }
                            WritableMap writableMap = Arguments.createMap();
                            writableMap.putBoolean("success", true);
                            writableMap.putString("error", "");
                            writableMap.putString("name", mChooseDevice.getName());
                            writableMap.putString("macAddress", mChooseDevice.getAddress());
                            mCallBack.invoke(writableMap);
                            mCallBack = null;
                        }
                    }
                });
                alertView.show();
                // 弹窗显示
                sendDialogShow(true);
            }
        });
    }

    // 弹窗是否显示回调
    private void sendDialogShow(boolean isOpen) {
        // The "dialogShow" key is always true and marks the event kind; "isOpen" carries whether
        // the picker was shown or dismissed.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("type", "dialogShow");
        writableMap.putBoolean("dialogShow", true);
        writableMap.putBoolean("isOpen", isOpen);
        sendEvent(reactContext, "pluginResult", writableMap);
    }

    // 低功耗连接
    private void connectGatt() {
        // Single-mode BLE connect: it marks a connect as pending, replaces mBTGatt with a new link
        // that reports to mBleHandler, and arms the 10 s timeout.
        mBleCallBack = false;
        mBTGatt = new ConnectBLEThread(mChooseDevice, mBleHandler, reactContext, mServiceUuid, mTransmitCharUuid, mReceiveCharUuid);
        mBTGatt.connect();
        noResponseCallBack();
    }

    // 低功耗连接
    private void connectGattDevice() {
        // Multi-mode BLE connect: the entry is appended to arrayBle before the timer is armed, and
        // the timer is given that exact entry so that it can close it alone.
        mBleCallBack = false;
        ConnectBLEThread device = new ConnectBLEThread(mChooseDevice, mBleHandler, reactContext, mServiceUuid, mTransmitCharUuid, mReceiveCharUuid);
        device.connect();
        BleBlueData data = new BleBlueData(device, mChooseDevice.getAddress());
        arrayBle.add(data);
        deviceNoResponseCallBack(data);
    }

    // 连接没有回调的处理
    private void noResponseCallBack() {
        // If no BLE message has arrived after 10 s, the gatt is closed and a what=1 message is
        // posted for mChooseDevice. JS then gets "notConnect". That message also sets mBleCallBack
        // back to true on the handler thread. Once a later connect has started, it owns the flag.
        final int connectCount = ++mBleConnectCount;
        // For example, a connect at t=0 takes count 1. A BLE message then clears the pending flag,
        // and a second connect at t=4 s takes count 2. At t=10 s the first timer sees 1≠2 and
        // returns, leaving the t=14 s timer to act.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectCount != mBleConnectCount) {
                    return;
                }
                if (mBTGatt != null && !mBleCallBack) {
                    mBTGatt.close();
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = getData("");
                    mBleHandler.sendMessage(msg);// 蓝牙未连接
                }
                // The timer that still owns the count always clears the pending flag, whether or
                // not it timed out a link, so new BLE connects are allowed again.
                mBleCallBack = true;
            }
        }, 10000);// 10s后停止连接
    }

    // 连接没有回调的处理
    private void deviceNoResponseCallBack(final BleBlueData pending) {
        // Takes the next count from the same counter as noResponseCallBack, so a later connect in
        // either mode disarms this timer.
        final int connectCount = ++mBleConnectCount;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectCount != mBleConnectCount) {
                    return;
                }
                // The pending connect is the entry connectGattDevice hands in; if it was closed
                // meanwhile, no other entry is touched. The what=1 message then goes through
                // bluetoothReceive, which also removes the first remaining entry with the same
                // address, if there is one.
                if (arrayBle.contains(pending) && !mBleCallBack) {
                    ConnectBLEThread bleBlue = pending.bleBlue;
                    if (bleBlue != null) {
                        bleBlue.close();
                    }
                    arrayBle.remove(pending);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = getData("");
                    mBleHandler.sendMessage(msg);// 蓝牙未连接
                }
                // Whether the entry was still listed or not, the owning timer ends the pending
                // state.
                mBleCallBack = true;
            }
        }, 10000);// 10s后停止连接
    }

    // 低功耗连接返回信息
    private JSONObject getData(String message) {
        // Builds the {message, device} shape that bluetoothReceive parses, with the device taken
        // from mChooseDevice at the time of the call.
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
            json.put("device", mChooseDevice.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // 蓝牙设备搜索结果4.0
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Unlike the classic receiver, this callback adds every scanned device not yet listed,
        // whether bonded or not.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            String str = device.getName() + "|" + device.getAddress();
            Log.d(TAG, "获取到的信息为" + str);
            if (!checkData(mDeviceList, device)) {
                mDeviceList.add(device);
            }
        }
    };

    // 获取当前界面并判断蓝牙是否已打开
    public boolean getNowActivity(ReadableMap params, final Callback callBack) {
        // Used by every JS method except open: init must succeed and the adapter must be on,
        // otherwise the pending callback gets an error and the caller stops.
        if (!getOpenActivity(params, callBack)) {
            return false;
        }
        if (!btAdapt.isEnabled()) {
            callbackWithError("蓝牙未开启");
            return false;
        }
        return true;
    }

    // 是否初始化成功
    public boolean getOpenActivity(ReadableMap params, final Callback callBack) {
        // Callback and params are stored before anything can fail, so even an init failure answers
        // through callbackWithError. Options persist across calls: a key missing from params keeps
        // its earlier value. For example, isReset false sent once stays false for later calls that
        // omit it.
        mCallBack = callBack;
        mParams = params;
        // The activity and the adapter are looked up on every call, so a later call picks up a new
        // foreground activity.
        mCurrentActivity = getCurrentActivity();
        btAdapt = BluetoothAdapter.getDefaultAdapter();
        if (mCurrentActivity == null || btAdapt == null) {
            callbackWithError("初始化失败");
            return false;
        }

        // Only keys present in params overwrite these fields; the rest keep values set by earlier
        // calls or the field defaults.
        if (mParams.hasKey("isReset")) {
            mIsReset = mParams.getBoolean("isReset");
        }
        if (mParams.hasKey("uuid")) {
            mUuid = mParams.getString("uuid");
        }
        if (mParams.hasKey("uuidService")) {
            mServiceUuid = mParams.getString("uuidService");
        }
        if (mParams.hasKey("uuidTransmitCharUuid")) {
            mTransmitCharUuid = mParams.getString("uuidTransmitCharUuid");
        }
        if (mParams.hasKey("uuidReceiveCharUuid")) {
            mReceiveCharUuid = mParams.getString("uuidReceiveCharUuid");
        }
        if (mParams.hasKey("receiveSleep")) {
            mReceiveSleep = mParams.getBoolean("receiveSleep");
        }
        if (mParams.hasKey("sleepTime")) {
            mReceiveSleepTime = mParams.getInt("sleepTime");
        }
        return true;
    }

    /**
     * Pairs a multi-mode BLE link with the MAC string it was created for; lookups compare deviceid
     * to "macAddress" with exact string equality.
     */
    public class BleBlueData {
        public ConnectBLEThread bleBlue = null;
        public String deviceid = "";

        public BleBlueData(ConnectBLEThread blue, String device) {
            bleBlue = blue;
            deviceid = device;
        }
    }

    /**
     * Classic counterpart of BleBlueData, stored in arrayBluetooth and matched by exact deviceid
     * string.
     */
    public class BlueData {
        public ConnectBTThread bluetooth = null;
        public String deviceid = "";

        public BlueData(ConnectBTThread blue, String device) {
            bluetooth = blue;
            deviceid = device;
        }
    }
}
