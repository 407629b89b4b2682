package com.norrarix.foboTool.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.norrarix.foboTool.helper.BluetoothHelper;

import java.util.Arrays;

/**
 * A scanned unit: the device, its advertisement and its signal strength.
 */
public class MyBluetoothDevice {
    private byte[] scanRecord;

    public MyBluetoothDevice(BluetoothDevice bluetoothDevice, byte[] scanRecord, int rssi, Context context) {
        this.scanRecord = scanRecord;
    }

    /**
     * The 16 bytes after the "E0FB" marker, as the screens read them, or null when the record has
     * no marker (a unit in OAD mode).
     */
    public String getAirPair() {
        String scanRecordHex = BluetoothHelper.scanRecordConvert(scanRecord);
        if (!scanRecordHex.contains("E0FB")) {
            return null;
        }
        int index = scanRecordHex.indexOf("E0FB") + 4;
        return new String(Arrays.copyOfRange(scanRecord, index / 2, index / 2 + 16));
    }
}
