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
        String string = BluetoothHelper.scanRecordConvert(scanRecord);
        if (!string.contains("E0FB")) {
            return null;
        }
        int subStr = string.indexOf("E0FB") + 4;
        return new String(Arrays.copyOfRange(scanRecord, subStr / 2, subStr / 2 + 16));
    }
}
