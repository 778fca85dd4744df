/*
 * Scan results arrive through scanCallback and all go through recordResult, which keeps one
 * ScannedDevice per address in both the devices map and the list adapter, so updating that object
 * and calling notifyDataSetChanged refreshes its row in place. The same call writes a first-seen
 * address row and one row per advertised service UUID through DBHandler. onResume starts a scan
 * only with Bluetooth on and the permissions held, and onPause stops it. dbHandler is opened in
 * onCreate and closed in onDestroy. A tap copies the tapped device's current values into extras
 * for DeviceDetailActivity.
 */
package com.zaltetec.blemeter;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

/**
 * The app's start: scans for BLE advertisements while it is in front, lists one row a device,
 * records every result in the database and opens a device's details on a tap.
 */
public class DeviceScanActivity extends ListActivity {

    /** The exposure-notification service, stored as iscta. */
    private static final String CTA_UUID = "0000fd6f-0000-1000-8000-00805f9b34fb";
    /**
     * Row limit passed to shrinkAddressTable each time a new address is stored; per DBHandlerTest,
     * the table is only cut once it holds more rows than this.
     */
    private static final int MAX_ENTRIES = 1000;
    private static final int REQUEST_PERMISSIONS = 1;
    // Calibration is not available, so the distance uses a fixed RSSI at 1 m and path loss exponent.
    private static final double RSSI_AT_ONE_METRE = -59.0;
    /**
     * With these two values an average of -65 dBm gives 10^((-59 + 65) / 20) = 10^0.3, about 2.0
     * m, and an average of -59 gives exactly 1 m.
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private DBHandler dbHandler;
    private BluetoothLeScanner scanner;
    private ArrayAdapter<ScannedDevice> listAdapter;
    /**
     * Keyed by address, so repeated advertisements from one device update one entry; the adapter
     * holds the same objects, in first-seen order.
     */
    private final HashMap<String, ScannedDevice> devices = new HashMap<String, ScannedDevice>();

    /**
     * Every result is handled the same way; callbackType is not read.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            recordResult(result);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DBHandler(this);
        listAdapter = new ArrayAdapter<ScannedDevice>(this, android.R.layout.simple_list_item_1);
        setListAdapter(listAdapter);
        // Asked once per creation; if refused, each later onResume finds them still missing and
        // does not scan.
        if (!hasScanPermissions()) {
            requestPermissions(scanPermissions(), REQUEST_PERMISSIONS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing manager or adapter counts as off; the toast shows on each resume until
        // Bluetooth is on, and no scanner is kept.
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(getApplicationContext(), "Bluetooth is off", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without the permissions the request from onCreate is answered first; onResume follows.
        if (hasScanPermissions()) {
            // Kept in a field so onPause can stop the scan that uses the same callback.
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when onResume returned early, so a pause without a running scan does nothing;
        // clearing it keeps a second pause from stopping again.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbHandler is used from onCreate until here; nothing in this activity reopens it.
        dbHandler.closeDB();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions follow the adapter's first-seen order, so this is the same object recordResult
        // keeps updating.
        ScannedDevice device = listAdapter.getItem(position);
        Intent intent = new Intent(this, DeviceDetailActivity.class);
        intent.putExtra("address", device.address);
        intent.putExtra("name", device.name);
        intent.putExtra("manufacturer", device.manufacturer);
        intent.putExtra("type", device.type);
        intent.putExtra("uuid", device.uuid);
        // avgRssi and distance are computed at the moment of the tap, so the detail screen gets a
        // snapshot, not live values.
        intent.putExtra("avgrssi", device.avgRssi());
        intent.putExtra("distance", device.distance());
        intent.putExtra("pings", device.pings);
        startActivity(intent);
    }

    private String[] scanPermissions() {
        // From API 31 (S) the two Bluetooth runtime permissions replace fine location for
        // scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        }
        return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

    private boolean hasScanPermissions() {
        // Returns false at the first permission not granted; all of them must be held.
        for (String permission : scanPermissions()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void recordResult(ScanResult result) {
        BluetoothDevice bluetoothDevice = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String address = bluetoothDevice.getAddress();

        // A new address creates the device and appends its row once; later results for it reuse
        // that object.
        ScannedDevice device = devices.get(address);
        if (device == null) {
            device = new ScannedDevice(address);
            devices.put(address, device);
            listAdapter.add(device);
        }
        // Overwritten on each result: advertised local name first, then the device's own name,
        // then a fixed label, so a later advertisement without a name can change the row.
        device.name = record.getDeviceName();
        if (device.name == null) {
            device.name = bluetoothDevice.getName();
        }
        if (device.name == null) {
            device.name = "Unknown device";
        }
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        device.manufacturer = null;
        if (manufacturerData.size() > 0) {
            // Only the first manufacturer id is looked up; SparseArray keeps keys sorted, so with
            // several ids the lowest wins, and an id the table does not hold ends as the fixed
            // label below.
            device.manufacturer = ManufacturerID.manufacturers.get(manufacturerData.keyAt(0));
        }
        if (device.manufacturer == null) {
            device.manufacturer = "Unknown manufacturer";
        }
        device.type = typeName(bluetoothDevice.getType());
        List<ParcelUuid> serviceUuids = record.getServiceUuids();
        // The shown UUID is the first advertised one, or empty when the advertisement lists none.
        device.uuid = serviceUuids == null ? "" : serviceUuids.get(0).toString();
        // rssi is the latest reading for the row text, while rssiSum and pings feed avgRssi, e.g.
        // -60 then -70 gives -130 / 2 = -65.
        device.rssi = result.getRssi();
        device.rssiSum += result.getRssi();
        device.pings++;
        listAdapter.notifyDataSetChanged();

        int power = record.getTxPowerLevel();
        // -1 means no row for this address yet; only then is it inserted and the table trimmed, so
        // the trim runs once per new address.
        if (dbHandler.findAddressInDB(address) == -1) {
            dbHandler.addAddressToDB(device.name, address, device.manufacturer, device.type, power);
            dbHandler.shrinkAddressTable(MAX_ENTRIES);
        }
        if (serviceUuids != null) {
            // Each byte becomes two uppercase hex digits, e.g. 0x0A gives "0A" and -1 gives "FF",
            // so the stored string is twice the record's byte length.
            StringBuilder scanRecord = new StringBuilder();
            for (byte b : record.getBytes()) {
                scanRecord.append(String.format("%02X", b));
            }
            // One call per advertised UUID; per DBHandlerTest, a repeated address and UUID pair is
            // counted on its existing row instead of inserted again. The flag is true only for
            // CTA_UUID.
            for (ParcelUuid serviceUuid : serviceUuids) {
                String uuid = serviceUuid.toString();
                dbHandler.addUuidToDB(device.name, address, uuid, device.rssi, device.manufacturer,
                        device.pings, CTA_UUID.equals(uuid), power, scanRecord.toString());
            }
        }
    }

    /**
     * Any other type value maps to "Unknown".
     */
    private static String typeName(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "LE";
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "Classic";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "Dual";
            default:
                return "Unknown";
        }
    }

    /** What the list and the detail screen show of one device. */
    private static class ScannedDevice {
        final String address;
        String name;
        String manufacturer;
        String type;
        String uuid;
        int rssi;
        int rssiSum;
        int pings;

        ScannedDevice(String address) {
            this.address = address;
        }

        double avgRssi() {
            // recordResult raises pings in the same call that creates the entry, so the divisor is
            // at least 1 by the time a row is drawn or tapped.
            return (double) rssiSum / pings;
        }

        /** Log-distance rule: d = 10^((P - avgrssi) / (10 n)). */
        double distance() {
            return Math.pow(10, (RSSI_AT_ONE_METRE - avgRssi()) / (10 * PATH_LOSS_EXPONENT));
        }

        @Override
        public String toString() {
            // The adapter's simple_list_item_1 row shows this string: last RSSI, then distance
            // from the average, e.g. "RSSI -70 dBm, 2.0 m" after readings -60 and -70.
            return name + "\n" + address + "\n" + manufacturer + "\nRSSI " + rssi + " dBm, "
                    + String.format("%.1f", distance()) + " m";
        }
    }
}
