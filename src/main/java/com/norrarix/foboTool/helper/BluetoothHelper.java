/*
 * Holds static BLE scan state and permission checks shared across the app. startScanning checks
 * permissions and the adapter, then starts a low-latency scan with the shared filter list and a
 * cached ScanCallback that forwards results to the caller's BluetoothScanCallback. startScan
 * toggles: calling it while a scan runs stops that scan instead. stopScan resets the running flag,
 * the filters and the callback, so the next scan builds a fresh callback. The adapter and scanner
 * are fetched lazily and cached. Two hex helpers format byte arrays for logs.
 */
package com.norrarix.foboTool.helper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norrarix.foboTool.FoboProtoolApplication;
import com.norrarix.foboTool.activities.UltraMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothHelper {

    public static final UUID GENERAL_SERVICE_FAF0 = UUID.fromString("0000faf0-0000-1000-8000-00805f9b34fb");
    public static final UUID GENERAL_SERVICE_FAFF = UUID.fromString("0000faff-0000-1000-8000-00805f9b34fb");
    public static final UUID AIRPAIR_SERVICE = UUID.fromString("0000fbe0-0000-1000-8000-00805f9b34fb");

    static BluetoothLeScanner bluetoothLeScanner;
    static BluetoothAdapter bluetoothAdapter;
    /**
     * A shared list that startScanning passes to the scanner. stopScan empties it, and
     * addScanFilters refills it only when it is empty.
     */
    static List<ScanFilter> scanFilters = new ArrayList<>();
    static ScanSettings.Builder scanSetting;
    private static ScanSettings balancedScanSettings;
    private static ScanCallback currentScanCallback;
    private static ScanSettings lowLatencyScanSettings;
    /**
     * Set by startScan and cleared by stopScan. It decides whether the next startScan starts or
     * stops a scan.
     */
    private static boolean isScanning = false;

    private static final String TAG = "BluetoothHelper";


    public static void startScanning(final BluetoothScanCallback bluetoothScanCallback) {
        // The checks run in order. If Bluetooth is unavailable, onScanFailed is reported even when
        // permission is also denied, and onPermissionDenied is reported only when the adapter is
        // usable.
        if (!BluetoothHelper.isBluetoothPermissionDenied() && isBluetoothAvailable()) {
            startScan(scanFilters, getLowLatencyScanSettings(), getScanCallback(bluetoothScanCallback));
        } else if (!isBluetoothAvailable()) {
            bluetoothScanCallback.onScanFailed();
        } else {
            bluetoothScanCallback.onPermissionDenied();
        }
    }


    /**
     * Starts scanning, or stops the scan if one is already running.
     */
    public static boolean startScan(final List<ScanFilter> filters, ScanSettings scanSettings, final ScanCallback scanCallback) {

        // When no scan is running, this marks scanning and returns true whether or not a scanner
        // was obtained. When a scan is running, it calls stopScan and returns false.
        if (!isScanning) {
            isScanning = true;
            currentScanCallback = scanCallback;
            if (getScanner() != null) {
                //noinspection MissingPermission
                getScanner().startScan(filters, scanSettings, scanCallback);
                Log.e("Bluetooth", "Start Scan " + filters.size() + " Sensors");
                for (int i = 0; i < filters.size(); i++){
                    Log.e("Bluetooth", "Start Scan " + filters.get(i).getDeviceAddress());
                }
            }
            return true;
        } else {
            stopScan();
            return false;
        }
    }

    // Scan callback object to get scan
    private static ScanCallback getScanCallback(final BluetoothScanCallback bluetoothScanCallback) {

        // A callback is built only when none is stored. While one exists, it keeps forwarding to
        // the listener it was built with, and a new bluetoothScanCallback is not used until
        // stopScan clears it.
        if (currentScanCallback == null) {
            currentScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Any exception from logging the device or from the listener is swallowed, so
                    // one bad result does not stop handling of later ones.
                    try {
                        Log.e("Scan", "Scan Bda: " + result.getDevice().getAddress());
                        Log.e("Scan", "Scan Bda: " + result.getDevice().getName());
                        bluetoothScanCallback.onScan(result);
                    } catch (Exception ignored) {
                    }

                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    bluetoothScanCallback.onScanError(errorCode);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

            };
        }

        return currentScanCallback;
    }

    private static void addScanFilters() {
        if (scanFilters.isEmpty()) {
            // Each filter matches one exact advertised device name, and a device matching any of
            // the four passes.
            ScanFilter repeaterFilter = new ScanFilter.Builder().setDeviceName("ULT-R").build();
            scanFilters.add(repeaterFilter);

            ScanFilter incarFilter = new ScanFilter.Builder().setDeviceName("ULT-I").build();
            scanFilters.add(incarFilter);

            ScanFilter sensorFilter = new ScanFilter.Builder().setDeviceName("ULT-S").build();
            scanFilters.add(sensorFilter);

            ScanFilter openFilter = new ScanFilter.Builder().setDeviceName("ULT-O").build();
            scanFilters.add(openFilter);
        }
    }

    public static BluetoothAdapter getAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    public static boolean isBluetoothAvailable() {
        // Requires an adapter that exists, is enabled and reports STATE_ON.
        return getAdapter() != null && getAdapter().isEnabled() && getAdapter().getState() == BluetoothAdapter.STATE_ON;
    }

    private static BluetoothLeScanner getScanner() {
        // On Android 12 and above the scanner is fetched only while Bluetooth is available. Below
        // that it is fetched whenever none is cached. Once non-null it is reused.
        if (UltraMainActivity.android12Above()){
            if (bluetoothLeScanner == null && isBluetoothAvailable()) {
                bluetoothLeScanner = getAdapter().getBluetoothLeScanner();
            }
        }else {
            if (bluetoothLeScanner == null) {
                bluetoothLeScanner = getAdapter().getBluetoothLeScanner();
            }
        }

        return bluetoothLeScanner;
    }

    public static void stopScan() {
        if (isScanning) {
            isScanning = false;
            // Stopping also drops the filters, so addScanFilters would rebuild them before the
            // next filtered scan.
            scanFilters.clear();
            if (currentScanCallback != null && getScanner() != null) {
                try {
                    getScanner().stopScan(currentScanCallback);
                } catch (Exception e) {
                    Log.e(TAG, "Exception e: " + e.getMessage());
                }
                // Cleared so the next startScanning builds a callback for its own listener.
                currentScanCallback = null;
            }
        }
    }

    private static ScanSettings getLowLatencyScanSettings() {
        if (lowLatencyScanSettings == null) {
            lowLatencyScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }
        return lowLatencyScanSettings;
    }

    private static ScanSettings getBalancedScanSettings() {
        if (balancedScanSettings == null) {
            balancedScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();
        }
        return balancedScanSettings;
    }

    public interface BluetoothScanCallback {
        void onScan(ScanResult result);

        void onScanFailed();

        void onScanError(int errorCode);

        void onPermissionDenied();
    }

    //Converting bytes to a hex string
    public static String scanRecordConvert(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    final protected static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        // Null yields the text "null", and an empty array yields an empty string. Each byte
        // becomes two uppercase hex digits.
        if (bytes == null) return "null";
        StringBuilder result = new StringBuilder();
        for (byte byt : bytes) result.append(String.format("%02X", byt));
        return result.toString();
    }

    public static boolean isBluetoothPermissionDenied(){
        // On Android 12 and above this returns true if either the scan or the connect permission
        // is denied. Below that it always returns false.
        if (UltraMainActivity.android12Above()){
            if (isBluetoothScan()) {
                return true;
            }
            return isBluetoothConnect();
        }
        return false;
    }

    public static boolean isBluetoothScan() {
        // Returns true when BLUETOOTH_SCAN is denied, not when it is granted.
        return ContextCompat.checkSelfPermission(FoboProtoolApplication.instance.getApplicationContext(),
                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED;
    }

    private static boolean isBluetoothConnect() {
        return ContextCompat.checkSelfPermission(FoboProtoolApplication.instance.getApplicationContext(),
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED;
    }

}
