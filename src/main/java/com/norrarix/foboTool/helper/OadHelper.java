/*
 * Drives a two-stage OAD upgrade for one nearby unit, either in-car or sensor. startScan picks the
 * first close device whose name matches the chosen kind and reports it. connect then opens GATT
 * with an OadGattCallback when the name holds "ULT-O", and with an EnableOadGattCallback
 * otherwise. When the enable stage reports onOadEnabled, restartScan scans again and reports
 * through onRescan, so the caller can connect again and call startUpgrade. The flags isConnected,
 * isOadEnabled, isScanning and isRescan carry the current stage between these calls and the
 * asynchronous callbacks.
 */
package com.norrarix.foboTool.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.norrarix.foboTool.gattcallback.EnableOadGattCallback;
import com.norrarix.foboTool.gattcallback.OadGattCallback;
import com.norrarix.foboTool.interfaces.EnableOadInterface;
import com.norrarix.foboTool.interfaces.OadHelperInterface;
import com.norrarix.foboTool.interfaces.OadInterface;
import com.norrarix.foboTool.model.MyBluetoothDevice;

import java.lang.reflect.Method;
import java.util.Arrays;

public class OadHelper {

    /**
     * Firmware file names kept as constants for callers; nothing in this class reads them.
     */
    public static final String FIRMWARE_INCAR = "ULT_ICU_R01.03.12.bin";
    public static final String FIRMWARE_INCAR_NEW = "ULT_ICU_R02.01.00.bin";
    public static final String FIRMWARE_SENSOR = "ULT_SSR_R01.03.11.bin";

    /**
     * Last device picked by the scan callback. connect reads it, so a scan must have reported a
     * device first.
     */
    private BluetoothDevice bluetoothDevice;
    private Context context;
    /**
     * GATT handle from the latest connectGatt; refreshGattCache works on it.
     */
    private BluetoothGatt gatt;

    private BluetoothAdapter.LeScanCallback leScanCallback;
    private OadHelperInterface oadHelperInterface;
    private static BluetoothAdapter bluetoothAdapter;

    private static ProgressBar progressBar;

    private OadGattCallback oadGattCallback;
    private EnableOadGattCallback enableOadGattCallback;

    /**
     * Set when connect starts and cleared by failure, done, not-found, disconnect, enable and
     * restart events. Until one of those arrives, a second connect call is ignored.
     */
    private boolean isConnected;
    private boolean isIncar;
    /**
     * True once the matched name holds "ULT-O" or the enable stage has succeeded; startUpgrade and
     * disconnect branch on it.
     */
    private boolean isOadEnabled;
    private boolean isRescan;
    private boolean isScanning;

    /**
     * Air-pair value of the last matched device, passed to EnableOadGattCallback and to the scan
     * listeners.
     */
    private String airpair;

    public OadHelper(Context context, OadHelperInterface oadHelperInterface) {
        this.context = context;
        isConnected = false;
        isIncar = true;
        isOadEnabled = false;
        isRescan = false;
        isScanning = false;
        this.oadHelperInterface = oadHelperInterface;
    }

    /**
     * Scans with the LeScanCallback API and reports the first close, matching device. The kind is
     * also kept in the field so restartScan can reuse it.
     */
    public void startScan(boolean isIncar) {
        this.isIncar = isIncar;
        isScanning = true;
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.i("Scan", rssi + device.getName());
                // Only adverts at -50 dBm or stronger count: one at -48 passes and one at -62 is
                // ignored, so the unit must be close to the phone.
                if (rssi >= -50) {
                    if (device.getName() != null) {
                        // A name holding "ULT-O" matches either kind and marks the unit as
                        // OAD-enabled. Any other name must match the scanned kind, or the advert
                        // is skipped and scanning continues.
                        if (device.getName().contains("ULT-O")) {
                            isOadEnabled = true;
                        } else {
                            isOadEnabled = false;
                            if (OadHelper.this.isIncar) {
                                if (device.getName().contains("ULT-I") || device.getName().contains("ULT-R")) {

                                } else {
                                    return;
                                }
                            } else {
                                if (!device.getName().contains("ULT-S")) {
                                    return;
                                }
                            }
                        }
                        // Scanning stops at the first name match, before the release check below,
                        // so a sensor rejected there ends the scan and needs a new startScan.
                        stopScan();
                        // Bytes 11 to 16 of the raw advert are turned into a six-character string
                        // using the platform default charset.
                        String releaseValue = new String(Arrays.copyOfRange(scanRecord, 11, 17));
                        // In-car units and "ULT-O" units always pass. A sensor passes only when
                        // that field equals "000000"; otherwise onSensorNotRelease is reported
                        // instead of a device.
                        if (isIncar || releaseValue.equals("000000") || isOadEnabled) {
                            String address = device.getAddress();
                            MyBluetoothDevice myBluetoothDevice = new MyBluetoothDevice(device, scanRecord, rssi, context);
                            airpair = myBluetoothDevice.getAirPair();
                            bluetoothDevice = device;
                            // After restartScan, a match is reported through onRescan rather than
                            // onScan, so the caller can tell the second stage from the first.
                            if (isRescan) {
                                oadHelperInterface.onRescan(airpair, address);
                            } else {
                                oadHelperInterface.onScan(airpair, address);
                            }
                        } else {
                            oadHelperInterface.onSensorNotRelease();
                        }
                    }
                }
            }
        };
        getBluetoothAdapter().startLeScan(leScanCallback);
    }

    public void disconnect() {
        // Between the OAD enable and the connect to the unit in OAD mode, the enable link is the
        // open one.
        if (isOadEnabled && oadGattCallback != null) {
            oadGattCallback.disconnect();
        } else {
            enableOadGattCallback.disconnect();
        }
    }

    /**
     * Ignored while isConnected is true. The GATT connection is opened on the UI thread, so
     * context must be an AppCompatActivity. autoConnect is false, so it tries a direct connection.
     */
    public void connect() {
        if (!isConnected) {
            isConnected = true;
            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The branch follows the stored device's name, not the isOadEnabled flag.
                    // "ULT-O" units get OadGattCallback, and others get EnableOadGattCallback,
                    // whose onOadEnabled event leads to restartScan.
                    if (bluetoothDevice.getName().contains("ULT-O")) {
                        isOadEnabled = true;
                        gatt = bluetoothDevice.connectGatt(context, false, oadGattCallback = new OadGattCallback(context, isIncar, bluetoothDevice.getName(), new OadInterface() {
                            @Override
                            public void onConnected() {
                                oadHelperInterface.onConnected(bluetoothDevice.getName());
                            }

                            @Override
                            public void onFailed() {
                                isConnected = false;
                                oadHelperInterface.onFailed();
                            }

                            @Override
                            public void onOadDone() {
                                isConnected = false;
                                // The GATT cache is refreshed after a finished transfer, before
                                // the listener hears onOADDone.
                                refreshGattCache();
                                oadHelperInterface.onOADDone();
                            }

                            @Override
                            public void onOadNotFound() {
                                // Not-found only clears isConnected; oadHelperInterface is not
                                // told.
                                isConnected = false;
                            }

                            @Override
                            public void onOadProgress(int progress) {
                                oadHelperInterface.onOADProgress(progress);
                            }

                            @Override
                            public void onOadStarted(int progress) {
                                oadHelperInterface.onOADStarted(progress);
                            }

                            @Override
                            public void onBluetoothRestart() {
                                isConnected = false;
                                refreshGattCache();
                            }
                        }));
                    } else {
                        isOadEnabled = false;
                        // The callback is stored in its field as it is created, so startUpgrade
                        // and disconnect can reach it later.
                        gatt = bluetoothDevice.connectGatt(context, false, enableOadGattCallback = new EnableOadGattCallback(airpair, isIncar, new EnableOadInterface() {
                            @Override
                            public void onConnected(String deviceName) {
                                oadHelperInterface.onConnected(deviceName);
                            }

                            @Override
                            public void onDisconnected() {
                                isConnected = false;
                                oadHelperInterface.onDisconnected();
                            }

                            @Override
                            public void onFailed() {
                                isConnected = false;
                                oadHelperInterface.onFailed();
                                Thread.dumpStack();
                            }

                            @Override
                            public void onOadEnabled() {
                                // After enabling, isConnected is cleared so the rescanned unit can
                                // be connected. isOadEnabled is set, so startUpgrade and
                                // disconnect use the OAD branch.
                                isConnected = false;
                                isOadEnabled = true;
                                restartScan();
                            }
                        }));
                    }
                }
            });
        }
    }

    /**
     * Call this only after onConnected. With isOadEnabled set it starts the transfer; otherwise it
     * sends the enable request. The matching callback field must already exist.
     */
    public void startUpgrade() {
        if (isOadEnabled) {
            oadGattCallback.startOAD();
        } else {
            enableOadGattCallback.enableOAD();
        }
    }

    public void stopScan() {
        // Guarded by isScanning, so stopLeScan runs once per startScan even when called again.
        if (isScanning) {
            isScanning = false;
            getBluetoothAdapter().stopLeScan(leScanCallback);
        }
    }

    public void stopAll() {
        stopScan();
    }

    /**
     * Caches the default adapter lazily in a static field shared by all instances.
     */
    private static BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * Clears the GATT cache first and reuses the kind from the last startScan; isRescan makes the
     * result arrive through onRescan.
     */
    public void restartScan() {
        isRescan = true;
        refreshGattCache();
        startScan(isIncar);
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    // Clears the GATT cache through the hidden BluetoothGatt.refresh() method
    public boolean refreshGattCache() {
        // Prints the current stack to standard error on every call, tracing who asked for the
        // refresh.
        Thread.dumpStack();
        if (gatt != null) {
            try {
                // refresh is not public API, so it is looked up by reflection. Any lookup or
                // invocation failure is printed and the method returns false, as it also does when
                // no GATT was ever opened.
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (boolean) refresh.invoke(gatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
