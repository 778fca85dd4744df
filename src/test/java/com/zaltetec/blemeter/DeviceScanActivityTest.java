/*
 * Drives DeviceScanActivity under Robolectric with a shadowed Bluetooth adapter: scan results are
 * pushed straight into the callback the activity registered, then the list rows, the database
 * tables and the detail intent are checked. The other tests cover the toast when Bluetooth is off
 * and the permission request, with scanning running only while permissions are granted and the
 * activity is resumed.
 */
package com.zaltetec.blemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    // Flags; Apple's company id 76 (0x004C); service UUID 0xFD6F; tx power -59; local name "Phone".
    private static final byte[] PHONE = {
            2, 0x01, 0x06, 5, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15, 3, 0x03, 0x6F, (byte) 0xFD,
            2, 0x0A, (byte) 0xC5, 6, 0x09, 'P', 'h', 'o', 'n', 'e' };
    // Flags and local name "Tag" only.
    private static final byte[] TAG = { 2, 0x01, 0x06, 4, 0x09, 'T', 'a', 'g' };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same adapter the activity gets through BluetoothManager, so its shadow shows the scan
     * callbacks the activity registers.
     */
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    /**
     * Confirms the launcher intent resolves to this activity, then runs it to resumed so onResume
     * has had its chance to start scanning.
     */
    private DeviceScanActivity startFromLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DeviceScanActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceScanActivity.class, launch).setup().get();
    }

    /**
     * Parses raw advertisement bytes into a ScanRecord; the timestamp is 0 as the activity does
     * not read it.
     */
    private ScanResult result(String address, byte[] advertisement, int rssi) {
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), rssi, 0);
    }

    @Test
    public void scanListsRecordsAndOpensDetails() {
        // The pair the activity requests on API 31 and up, as the permission test below asserts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        DeviceScanActivity activity = startFromLauncher();

        // The only registered callback is the activity's own, so calling it stands in for the
        // Bluetooth stack.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:01", PHONE, -60));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:02", TAG, -80));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:01", PHONE, -70));

        ListAdapter rows = activity.getListAdapter();
        // Two addresses give two rows; the second PHONE result updates the first row.
        assertEquals(2, rows.getCount());
        // The row shows the last RSSI, -70, while 2.0 m comes from the average of -60 and -70:
        // 10^((-59 + 65) / 20).
        assertTrue(rows.getItem(0).toString().startsWith("Phone\nAA:BB:CC:DD:EE:01\nApple, Inc.\nRSSI -70 dBm, 2.0 m"));
        // TAG carries no manufacturer data, so the fallback label is shown.
        assertTrue(rows.getItem(1).toString().startsWith("Tag\nAA:BB:CC:DD:EE:02\nUnknown manufacturer\n"));

        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "addressTable"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "uuidTable", "iscta = 1 AND address = 'AA:BB:CC:DD:EE:01'"));
        // Only PHONE advertises a service UUID, and its second result counts on the same pair
        // instead of adding a row.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "uuidTable"));
        db.close();

        // Position 0 is the first device seen, PHONE.
        activity.getListView().performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Phone", detail.getStringExtra("name"));
        assertEquals("0000fd6f-0000-1000-8000-00805f9b34fb", detail.getStringExtra("uuid"));
        // Two results give pings 2 and an average of -65 dBm.
        assertEquals(2, detail.getIntExtra("pings", 0));
        assertEquals(-65.0, detail.getDoubleExtra("avgrssi", 0), 1e-9);
        assertEquals(Math.pow(10, 6 / 20.0), detail.getDoubleExtra("distance", 0), 1e-9);
        // The detail intent is started for real to check the manufacturer extra reaches its view.
        DeviceDetailActivity shown = Robolectric.buildActivity(DeviceDetailActivity.class, detail).setup().get();
        assertEquals("Apple, Inc.", ((TextView) shown.findViewById(R.id.detail_manufacturer)).getText().toString());
    }

    @Test
    public void bluetoothOffShowsToastAndDoesNotScan() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Without setEnabled the adapter reports off here, so onResume stops at the toast.
        startFromLauncher();
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void asksForPermissionsAndScansOnlyWhileGrantedAndInFront() {
        shadowOf(adapter).setEnabled(true);
        // No permissions are granted, so onCreate asks for them and onResume does not scan.
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(asked));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf(app).grantPermissions(asked);
        // Granting alone starts nothing; a pause and resume is needed before onResume checks
        // again.
        controller.pause().resume();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        controller.pause();
        // Pausing stops the scan and removes the callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
