/*
 * Exercises the module's classic Bluetooth path under Robolectric. Tests bond shadow devices, call
 * module methods through JsHost and act as the peer through the sockets in ShadowPeerDevice,
 * feeding input and reading what the module wrote. Timed steps, such as the 5 s search, are driven
 * by idling the main looper. The enable and permission prompts are answered by calling
 * onActivityResult or the recorded listener by hand. Its assertError and waitForTheDialog are also
 * used by the BLE tests.
 */
package com.reactlibrary.sm_bluetooth;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothTest {
    private static final String MAC_A = "00:11:22:33:44:55";
    private static final String MAC_B = "00:11:22:33:44:66";
    private JsHost host;
    private SMOSmBluetoothModule module;
    private ShadowBluetoothAdapter adapter;
    /**
     * setBondedDevices replaces the adapter's whole bonded set, so bonded devices accumulate here
     * and the full set is passed each time.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        SMOSmBluetoothModule.mDeviceList.clear();
        // The static socket map would otherwise hand a test the sockets left from an earlier one.
        ShadowPeerDevice.sockets.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        host = JsHost.start();
        module = host.module;
    }

    private BluetoothDevice device(String mac, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        // Only bonded devices are registered with the adapter; others can only be reported through
        // discovery.
        if (bondState == BluetoothDevice.BOND_BONDED) {
            bonded.add(device);
            adapter.setBondedDevices(bonded);
        }
        return device;
    }

    private ShadowBluetoothSocket connected(String mac, boolean isReset) throws Exception {
        // isReset true uses the single link, while false uses the multi-device list.
        assertTrue(host.call(module::connect, "macAddress", mac, "isReset", isReset).map.getBoolean("success"));
        ReadableMap event = host.awaitEvent("bluetoothType", "connected");
        assertEquals(mac, event.getString("deviceid"));
        assertFalse(event.getBoolean("isBle"));
        // Returns the socket the module opened to this MAC, looked up in the ShadowPeerDevice map.
        return shadowOf(ShadowPeerDevice.sockets.get(mac));
    }

    static byte[] received(ShadowBluetoothSocket socket) throws Exception {
        // Reads only what is already buffered, so it never waits; a second call after the sink is
        // drained returns an empty array.
        InputStream sink = socket.getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    /** The 5 s search wait, then the dialog that it posts to the UI thread. */
    static void waitForTheDialog() {
        // The first idle runs the 5 s search wait, which posts the dialog; the second idle runs
        // that posted task.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static void assertError(String error, JsHost.Reply reply) {
        // A failed reply carries success false and the message under error.
        assertFalse(reply.map.getBoolean("success"));
        assertEquals(error, reply.map.getString("error"));
    }

    @Test
    public void openAnswersAtOnceOrAfterTheEnablePrompt() {
        // An enabled adapter answers at once.
        assertTrue(host.call(module::open).map.getBoolean("success"));

        adapter.setEnabled(false);
        JsHost.Reply reply = host.call(module::open);
        // When the adapter is disabled, the reply stays null while the enable prompt is up, until
        // the result for request code 325 arrives.
        assertNull(reply.map);
        Intent prompt = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // JsHost passes the activity result on as React Native would, which completes the waiting
        // reply.
        host.onActivityResult(host.activity, 325, Activity.RESULT_OK, null);
        assertTrue(reply.map.getBoolean("success"));

        reply = host.call(module::open);
        host.onActivityResult(host.activity, 325, Activity.RESULT_CANCELED, null);
        assertError("蓝牙未开启", reply);
        // A refused prompt leaves the adapter off, so connect is refused as well.
        assertError("蓝牙未开启", host.call(module::connect, "macAddress", MAC_A));
    }

    @Test
    public void withoutAnActivityInitFails() {
        // This host never resumed an activity, so the module has none to work with.
        JsHost bare = new JsHost(RuntimeEnvironment.getApplication());
        SMOSmBluetoothModule alone = (SMOSmBluetoothModule) new SMOSmBluetoothPackage().createNativeModules(bare).get(0);
        assertError("初始化失败", bare.call(alone::open));
    }

    @Test
    public void closeDisablesTheAdapterAndEndsEveryLink() throws Exception {
        device(MAC_A, "A", BluetoothDevice.BOND_BONDED);
        device(MAC_B, "B", BluetoothDevice.BOND_BONDED);
        connected(MAC_A, true);
        // The MAC_A socket is the single link and the MAC_B socket a multi-mode one; close must
        // end both.
        BluetoothSocket single = ShadowPeerDevice.sockets.get(MAC_A);
        connected(MAC_B, false);
        BluetoothSocket multi = ShadowPeerDevice.sockets.get(MAC_B);

        assertTrue(host.call(module::close).map.getBoolean("success"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(single.isConnected());
        assertFalse(multi.isConnected());
    }

    @Test
    public void searchListsBondedAndFoundDevicesAndConnectsThePickedOne() throws Exception {
        device(MAC_A, "A", BluetoothDevice.BOND_BONDED);
        device(MAC_B, "B", BluetoothDevice.BOND_BONDED);
        // An unbonded device that only discovery reports.
        BluetoothDevice found = device("00:11:22:33:44:77", "Found", BluetoothDevice.BOND_NONE);

        JsHost.Reply reply = host.call(module::search);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Discovery results arrive as ACTION_FOUND broadcasts carrying the device.
        host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        waitForTheDialog();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The two bonded devices come first and then the found ones, so the found device sits at
        // index 2.
        assertEquals(3, dialog.getListView().getCount());
        assertEquals("Found", dialog.getListView().getItemAtPosition(2));
        // dialogShow events tell JS when the list opens and, after a pick, when it closes.
        assertTrue(host.awaitEvent("type", "dialogShow").getBoolean("isOpen"));
        shadowOf(dialog).clickOnItem(2);
        ShadowLooper.idleMainLooper();

        assertFalse(host.awaitEvent("type", "dialogShow").getBoolean("isOpen"));
        assertTrue(reply.map.getBoolean("success"));
        assertEquals("Found", reply.map.getString("name"));
        assertEquals("00:11:22:33:44:77", reply.map.getString("macAddress"));
        // The unbonded device that was picked received the PIN 0000 before the connect.
        assertArrayEquals("0000".getBytes(), shadowOf(found).getPin());
        assertEquals("00:11:22:33:44:77", host.awaitEvent("bluetoothType", "connected").getString("deviceid"));
    }

    @Test
    public void searchAnswersCancelNothingFoundAndPermissionResults() {
        device(MAC_A, "A", BluetoothDevice.BOND_BONDED);
        JsHost.Reply reply = host.call(module::search);
        waitForTheDialog();
        // Case 1: cancelling the dialog answers with an error.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertError("取消", reply);

        // Case 2: with nothing bonded and nothing found, the reply is an error after the wait.
        adapter.setBondedDevices(new HashSet<>());
        reply = host.call(module::search);
        waitForTheDialog();
        assertError("没有搜索到蓝牙设备", reply);

        // Case 3: without location permission the module asks through the activity with request
        // code 323, and a denial ends the call with an error.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
        reply = host.call(module::search);
        assertEquals(323, host.activity.requestCode);
        host.activity.listener.onRequestPermissionsResult(323, new String[]{ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertError("相关权限未允许", reply);

        // Case 4: stopping discovery first lets the next assertion show that the grant started a
        // new one, while the reply still waits for a pick.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        reply = host.call(module::search);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        host.activity.listener.onRequestPermissionsResult(323, new String[]{ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertNull(reply.map);
    }

    @Test
    public void connectAnswersForBondedUnbondedAndEmptyMacs() throws Exception {
        device(MAC_A, "A", BluetoothDevice.BOND_BONDED);
        connected(MAC_A, true);
        // A second link to the same MAC is refused while the first one exists.
        assertError("蓝牙已连接,如需更改,请先断开连接", host.call(module::connect, "macAddress", MAC_A));
        // MAC_B was never bonded here, so there is no device to connect to.
        assertError("未连接到指定蓝牙设备,请确认此设备已匹配", host.call(module::connect, "macAddress", MAC_B, "isReset", false));
        assertError("mac地址错误", host.call(module::connect, "macAddress", ""));
    }

    @Test
    public void receivedBytesArriveAsBase64AndTheEndOfTheLinkAsDisconnect() throws Exception {
        device(MAC_A, "A", BluetoothDevice.BOND_BONDED);
        ShadowBluetoothSocket socket = connected(MAC_A, true);
        // Bytes fed to the socket's input arrive as a receive event, Base64-encoded and tagged
        // with the MAC.
        socket.getInputStreamFeeder().write(new byte[]{1, 2, 3});
        ReadableMap event = host.awaitEvent("bluetoothType", "receive");
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), event.getString("message"));
        assertEquals(MAC_A, event.getString("deviceid"));

        // Ending the input stream is reported to JS as disConnect for that MAC.
        socket.getInputStreamFeeder().close();
        assertEquals(MAC_A, host.awaitEvent("bluetoothType", "disConnect").getString("deviceid"));
    }

    @Test
    public void writeMessageReachesOneOrEveryPeer() throws Exception {
        String hello = Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP);
        assertError("未连接到蓝牙设备", host.call(module::writeMessage, "message", hello));
        device(MAC_A, "A", BluetoothDevice.BOND_BONDED);
        device(MAC_B, "B", BluetoothDevice.BOND_BONDED);
        ShadowBluetoothSocket a = connected(MAC_A, true);
        assertTrue(host.call(module::writeMessage, "message", hello).map.getBoolean("success"));
        assertArrayEquals("hello".getBytes(), received(a));

        // The single link is closed before both devices are linked in multi mode.
        host.call(module::closeConnect);
        a = connected(MAC_A, false);
        ShadowBluetoothSocket b = connected(MAC_B, false);
        // Without pushAll set, the message goes to every multi-mode link.
        assertTrue(host.call(module::writeMessage, "message", hello).map.getBoolean("success"));
        assertArrayEquals("hello".getBytes(), received(a));
        assertArrayEquals("hello".getBytes(), received(b));
        assertTrue(host.call(module::writeMessage, "message", hello, "pushAll", false, "macAddress", MAC_B).map.getBoolean("success"));
        // received drained MAC_A's sink above, so zero bytes here shows this write went to MAC_B
        // only.
        assertEquals(0, received(a).length);
        assertArrayEquals("hello".getBytes(), received(b));
        assertError("未连接到该蓝牙设备", host.call(module::writeMessage, "message", hello, "pushAll", false, "macAddress", "00:11:22:33:44:99"));
    }

    @Test
    public void isConnectAndCloseConnectInBothModes() throws Exception {
        assertError("未连接到蓝牙设备", host.call(module::isConnect));
        device(MAC_A, "A", BluetoothDevice.BOND_BONDED);
        device(MAC_B, "B", BluetoothDevice.BOND_BONDED);
        connected(MAC_A, true);
        ReadableMap answer = host.call(module::isConnect).map;
        assertEquals("A", answer.getString("name"));
        assertEquals(MAC_A, answer.getString("macAddress"));
        assertTrue(host.call(module::closeConnect).map.getBoolean("success"));
        // closeConnect disconnects the socket the module held.
        assertFalse(ShadowPeerDevice.sockets.get(MAC_A).isConnected());

        connected(MAC_A, false);
        connected(MAC_B, false);
        // Multi mode lists MACs under devices instead of giving one name and MAC.
        ReadableArray devices = host.call(module::isConnect).map.getArray("devices");
        assertEquals(2, devices.size());
        // A MAC closes that link only; clear true closes whatever remains.
        host.call(module::closeConnect, "macAddress", MAC_A);
        assertFalse(ShadowPeerDevice.sockets.get(MAC_A).isConnected());
        devices = host.call(module::isConnect).map.getArray("devices");
        assertEquals(1, devices.size());
        assertEquals(MAC_B, devices.getString(0));
        host.call(module::closeConnect, "clear", true);
        assertFalse(ShadowPeerDevice.sockets.get(MAC_B).isConnected());
        assertError("未连接到蓝牙设备", host.call(module::isConnect));
    }
}
