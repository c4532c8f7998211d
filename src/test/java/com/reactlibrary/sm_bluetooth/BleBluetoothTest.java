/*
 * Exercises the module's BLE path under Robolectric, with the test playing the peer by hand. A
 * test calls a module method through JsHost, then answer fires the connection callback on the
 * newest shadow GATT with a chosen service, and the module's discovery, notification setup and
 * events follow from that. Writes are observed by swapping the GATT callback for a recorder, and
 * timeouts by moving the main looper's clock forward. The static device list is cleared before
 * each test because it outlives any one module instance.
 */
package com.reactlibrary.sm_bluetooth;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static com.reactlibrary.sm_bluetooth.ClassicBluetoothTest.assertError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleBluetoothTest {
    private static final String MAC_A = "00:11:22:33:44:55";
    private static final String MAC_B = "00:11:22:33:44:66";
    /**
     * SERVICE, TRANSMIT and RECEIVE are the UUIDs connectBle looks for when none are passed, as
     * the tests that omit them show.
     */
    static final UUID SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID TRANSMIT = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID RECEIVE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor on the receive characteristic that the module must write
     * ENABLE_NOTIFICATION_VALUE to.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A second descriptor on the same characteristic, which the module must leave unwritten.
     */
    private static final UUID DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private JsHost host;
    private SMOSmBluetoothModule module;
    private ShadowBluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // mDeviceList is static, so links from an earlier test would otherwise still count here.
        SMOSmBluetoothModule.mDeviceList.clear();
        // Granting location permission lets scans start without a prompt, and the BLE feature flag
        // must be on, since without it both BLE calls are refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        // JsHost.start waits for the module's looper thread, so its handlers exist before any call
        // is made.
        host = JsHost.start();
        module = host.module;
    }

    private static BluetoothDevice device(String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // Names the device after the MAC's last octet, so 00:11:22:33:44:66 gives BLE 66, which is
        // the name searchBle reports.
        shadowOf(device).setName("BLE " + mac.substring(15));
        return device;
    }

    /**
     * Builds the peer's service: a writable transmit characteristic and a notifying receive
     * characteristic that carries both descriptors.
     */
    static BluetoothGattService service(UUID service, UUID transmit, UUID receive) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(transmit,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(receive,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        rx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(rx);
        return gattService;
    }

    /** The module's newest GATT connection to mac. */
    private static BluetoothGatt latestGatt(String mac) {
        List<BluetoothGatt> gatts = shadowOf(device(mac)).getBluetoothGatts();
        // Each connect adds a new GATT to the device, so the last one belongs to the most recent
        // connect; with none yet, get(-1) throws.
        return gatts.get(gatts.size() - 1);
    }

    /** The peer answers the module's GATT connection, offering the given service. */
    static BluetoothGatt answer(String mac, BluetoothGattService offered) {
        BluetoothGatt gatt = latestGatt(mac);
        // The service only becomes visible to the module's service discovery once it is added
        // here.
        shadowOf(gatt).addDiscoverableService(offered);
        // Allowing notification on each characteristic lets the module's request to enable
        // notifications succeed on the shadow.
        for (BluetoothGattCharacteristic characteristic : offered.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        // Firing the connected state on the module's own callback starts its discovery, so this
        // must come after the module's connect call has created the GATT.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private BluetoothGatt connected(String mac, boolean isReset) throws Exception {
        // isReset true keeps a single link, while false adds the device to the multi-device list,
        // as the mode tests show.
        assertTrue(host.call(module::connectBle, "macAddress", mac, "isReset", isReset).map.getBoolean("success"));
        BluetoothGatt gatt = answer(mac, service(SERVICE, TRANSMIT, RECEIVE));
        // The connected event comes from a module thread, so the test waits for it.
        ReadableMap event = host.awaitEvent("bluetoothType", "connected");
        assertTrue(event.getBoolean("isBle"));
        assertEquals(mac, event.getString("deviceid"));
        return gatt;
    }

    /** Records each write the peer receives, with its write type. */
    private static List<byte[]> writesTo(BluetoothGatt gatt, List<Integer> types) {
        // From here the shadow reports writes on this GATT to the recorder and no longer to the
        // module's callback.
        List<byte[]> writes = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The same characteristic object carries every chunk, so its value is copied at
                // each write.
                writes.add(c.getValue().clone());
                // types is passed in so that writes to several GATTs can be recorded in one shared
                // order.
                types.add(c.getWriteType());
            }
        });
        return writes;
    }

    @Test
    public void searchBleListsEachScannedDeviceOnceAndConnectsThePickedOne() {
        // searchBle answers only after a device is picked, so the reply is read later.
        JsHost.Reply reply = host.call(module::searchBle);
        // This is the module's active LE scan; reporting MAC_A twice checks that repeat sightings
        // are not listed again.
        BluetoothAdapter.LeScanCallback scan = adapter.getLeScanCallbacks().iterator().next();
        scan.onLeScan(device(MAC_A), -50, new byte[0]);
        scan.onLeScan(device(MAC_B), -60, new byte[0]);
        scan.onLeScan(device(MAC_A), -40, new byte[0]);
        ClassicBluetoothTest.waitForTheDialog();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Three sightings give two entries, and the scan has already stopped by the time the list
        // shows.
        assertEquals(2, dialog.getListView().getCount());
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        // Index 1 is MAC_B, the second distinct device seen.
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();

        assertTrue(reply.map.getBoolean("success"));
        assertEquals("BLE 66", reply.map.getString("name"));
        assertEquals(MAC_B, reply.map.getString("macAddress"));
        // Picking a device connects at once, so exactly one GATT was opened to MAC_B.
        assertEquals(1, shadowOf(device(MAC_B)).getBluetoothGatts().size());
        // The GATT is never answered, so the connect stays pending and both a new search and a new
        // connect are refused.
        assertError("正在连接蓝牙,请稍候...", host.call(module::searchBle));
        assertError("正在连接蓝牙,请稍候...", host.call(module::connectBle, "macAddress", MAC_A));
    }

    @Test
    public void withoutTheBleFeatureBothAreRefused() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertError("设备不支持", host.call(module::searchBle));
        assertError("设备不支持", host.call(module::connectBle, "macAddress", MAC_A));
    }

    @Test
    public void connectBleEnablesNotificationsAndReportsConnected() throws Exception {
        // A single-mode connect; the checks below read the state the module left on the shadow
        // GATT.
        BluetoothGatt gatt = connected(MAC_A, true);
        BluetoothGattDescriptor ccc = gatt.getService(SERVICE).getCharacteristic(RECEIVE).getDescriptor(CCC);
        // Enabling notifications must write only to CCC, leaving the other descriptor's value
        // null.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());
        assertNull(gatt.getService(SERVICE).getCharacteristic(RECEIVE).getDescriptor(DESCRIPTION).getValue());

        BluetoothGattCharacteristic rx = gatt.getService(SERVICE).getCharacteristic(RECEIVE);
        rx.setValue(new byte[]{9, 8, 7});
        // Simulates a notification from the peer by calling the module's callback directly.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        ReadableMap event = host.awaitEvent("bluetoothType", "receive");
        assertTrue(event.getBoolean("isBle"));
        // Received bytes reach JS as Base64 without line breaks, so 9, 8, 7 arrives as the NO_WRAP
        // encoding of those three bytes.
        assertEquals(Base64.encodeToString(new byte[]{9, 8, 7}, Base64.NO_WRAP), event.getString("message"));
    }

    @Test
    public void connectBleUsesTheUuidsGiven() throws Exception {
        UUID s = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        UUID tx = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
        UUID rx = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
        // Custom service and characteristic UUIDs replace the defaults; the peer offers only
        // these, so a connected event proves they were used.
        host.call(module::connectBle, "macAddress", MAC_A, "uuidService", s.toString(),
                "uuidTransmitCharUuid", tx.toString(), "uuidReceiveCharUuid", rx.toString());
        answer(MAC_A, service(s, tx, rx));
        assertTrue(host.awaitEvent("bluetoothType", "connected").getBoolean("isBle"));
    }

    @Test
    public void aFailedDiscoveryOrAMissingServiceOrCharacteristicGivesNotConnect() throws Exception {
        host.call(module::connectBle, "macAddress", MAC_A);
        // Case 1 is a missing service: the module reports notConnect for the MAC and closes the
        // GATT.
        BluetoothGatt gatt = answer(MAC_A, service(UUID.randomUUID(), TRANSMIT, RECEIVE));
        assertEquals(MAC_A, host.awaitEvent("bluetoothType", "notConnect").getString("deviceid"));
        assertTrue(shadowOf(gatt).isClosed());

        host.call(module::connectBle, "macAddress", MAC_A);
        // Runs the main looper half a second on, so any work the module posted for the previous
        // attempt runs before the next connect.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Case 2 has the service present but not the receive characteristic.
        answer(MAC_A, service(SERVICE, TRANSMIT, UUID.randomUUID()));
        host.awaitEvent("bluetoothType", "notConnect");

        host.call(module::connectBle, "macAddress", MAC_A);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        BluetoothGatt failed = latestGatt(MAC_A);
        // Case 3 is a failed discovery, fired directly without a connection-state step, which
        // still ends with notConnect and a closed GATT.
        shadowOf(failed).getGattCallback().onServicesDiscovered(failed, BluetoothGatt.GATT_FAILURE);
        host.awaitEvent("bluetoothType", "notConnect");
        assertTrue(shadowOf(failed).isClosed());
    }

    @Test
    public void noAnswerWithinTenSecondsGivesNotConnect() throws Exception {
        // MAC_B's connect at 0 s arms a 10 s timer, which keeps running after closeConnectBle.
        connected(MAC_B, true);
        host.call(module::closeConnectBle);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // MAC_A's connect at 3 s arms its own timer, due at 13 s.
        host.call(module::connectBle, "macAddress", MAC_A);
        // Idles to 12 s, which is past MAC_B's deadline but one second short of MAC_A's.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        // The earlier connect's timer has run out, and leaves this pending one alone.
        BluetoothGatt pending = latestGatt(MAC_A);
        assertFalse(shadowOf(pending).isClosed());
        // While MAC_A is pending, other connects are refused and no event has been sent.
        assertError("正在连接蓝牙,请稍候...", host.call(module::connectBle, "macAddress", MAC_B));
        assertTrue(host.events.isEmpty());
        // At 13 s the deadline passes, so the pending GATT is closed and a fresh connect is
        // accepted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MAC_A, host.awaitEvent("bluetoothType", "notConnect").getString("deviceid"));
        assertTrue(shadowOf(pending).isClosed());
        assertTrue(host.call(module::connectBle, "macAddress", MAC_A).map.getBoolean("success"));
    }

    @Test
    public void inMultiModeTheTimerOfAClosedPendingConnectLeavesTheOtherLinks() throws Exception {
        // In multi mode MAC_A is linked, then MAC_B's connect is closed while it is still pending.
        BluetoothGatt a = connected(MAC_A, false);
        host.call(module::connectBle, "macAddress", MAC_B);
        host.call(module::closeConnectBle, "macAddress", MAC_B);
        // MAC_B's timer runs out here and must end only MAC_B's attempt.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(shadowOf(a).isClosed());
        assertEquals(MAC_A, host.call(module::isConnectBle).map.getArray("devices").getString(0));
    }

    @Test
    public void writeBleMessageSendsTwentyByteWritesOfTheChosenType() throws Exception {
        assertError("未连接到蓝牙设备", host.call(module::writeBleMessage, "message", "AQ=="));
        BluetoothGatt gatt = connected(MAC_A, true);
        List<Integer> types = new ArrayList<>();
        List<byte[]> writes = writesTo(gatt, types);
        // The 45 bytes 0..44 are split into 20-byte writes: 0–19, 20–39 and a final 40–44.
        byte[] payload = new byte[45];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        assertTrue(host.call(module::writeBleMessage, "message", Base64.encodeToString(payload, Base64.NO_WRAP)).map.getBoolean("success"));
        assertEquals(3, writes.size());
        assertEquals(20, writes.get(0).length);
        assertEquals(20, writes.get(1).length);
        assertArrayEquals(new byte[]{40, 41, 42, 43, 44}, writes.get(2));

        // response picks the write type: 1 gives no-response, 2 gives signed and 5 gives default;
        // the first three entries in the expected list are the chunks above, which used the
        // default type because response was absent.
        host.call(module::writeBleMessage, "message", "AQ==", "response", 1);
        host.call(module::writeBleMessage, "message", "AQ==", "response", 2);
        host.call(module::writeBleMessage, "message", "AQ==", "response", 5);
        assertEquals(List.of(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                BluetoothGattCharacteristic.WRITE_TYPE_SIGNED, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT), types);
    }

    @Test
    public void multiModeWritesToAllOrOneMac() throws Exception {
        List<Integer> types = new ArrayList<>();
        List<byte[]> a = writesTo(connected(MAC_A, false), types);
        List<byte[]> b = writesTo(connected(MAC_B, false), types);
        // Without pushAll set, one write goes to every multi-mode link.
        assertTrue(host.call(module::writeBleMessage, "message", "AQ==").map.getBoolean("success"));
        // pushAll false with a MAC writes to that link only, so MAC_A still has one write and
        // MAC_B has two.
        assertTrue(host.call(module::writeBleMessage, "message", "Ag==", "pushAll", false, "macAddress", MAC_B).map.getBoolean("success"));
        assertEquals(1, a.size());
        assertEquals(2, b.size());
        assertArrayEquals(new byte[]{2}, b.get(1));
        // A MAC with no link gets a different error from the one for having no link at all.
        assertError("未连接到该蓝牙设备", host.call(module::writeBleMessage, "message", "AQ==", "pushAll", false, "macAddress", "00:11:22:33:44:99"));
    }

    @Test
    public void isConnectBleAndCloseConnectBleInBothModes() throws Exception {
        assertError("未连接到蓝牙设备", host.call(module::isConnectBle));
        BluetoothGatt single = connected(MAC_A, true);
        // Single mode answers with the device's name and MAC; multi mode below answers with a
        // devices array of MACs.
        ReadableMap answer = host.call(module::isConnectBle).map;
        assertEquals("BLE 55", answer.getString("name"));
        assertEquals(MAC_A, answer.getString("macAddress"));
        assertTrue(host.call(module::closeConnectBle).map.getBoolean("success"));
        assertTrue(shadowOf(single).isClosed());

        BluetoothGatt a = connected(MAC_A, false);
        BluetoothGatt b = connected(MAC_B, false);
        assertEquals(2, host.call(module::isConnectBle).map.getArray("devices").size());
        // closeConnectBle with a MAC ends that link only; with clear true it ends all the
        // remaining ones.
        host.call(module::closeConnectBle, "macAddress", MAC_A);
        assertTrue(shadowOf(a).isClosed());
        assertEquals(MAC_B, host.call(module::isConnectBle).map.getArray("devices").getString(0));
        host.call(module::closeConnectBle, "clear", true);
        assertTrue(shadowOf(b).isClosed());
        assertError("未连接到蓝牙设备", host.call(module::isConnectBle));
    }

    @Test
    public void closeAlsoClosesBleLinks() throws Exception {
        BluetoothGatt single = connected(MAC_A, true);
        // A single link and a multi-mode link can exist together, and close must end both.
        BluetoothGatt multi = connected(MAC_B, false);
        assertTrue(host.call(module::close).map.getBoolean("success"));
        assertTrue(shadowOf(single).isClosed());
        assertTrue(shadowOf(multi).isClosed());
    }
}
