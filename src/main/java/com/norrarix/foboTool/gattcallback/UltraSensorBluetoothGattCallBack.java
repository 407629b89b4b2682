/*
 * Delegates every call to UltraInCarBluetoothGattCallBack with isIncar false, so sensors use the
 * same static connection and callback fields as InCar units, and a later call of either kind
 * replaces what an earlier one stored.
 */
package com.norrarix.foboTool.gattcallback;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Sensor OAD: the same steps as UltraInCarBluetoothGattCallBack, on the sensor's services.
 */
public class UltraSensorBluetoothGattCallBack {

    /**
     * This adds nothing to the InCar interface, so a sensor listener is accepted where
     * connectForOAD expects an InCar one.
     */
    public interface UltraSensorBluetoothInterface extends UltraInCarBluetoothGattCallBack.UltraInCarBluetoothInterface {
    }

    public interface UltraSensorEnableBluetoothInterface extends UltraInCarBluetoothGattCallBack.UltraInCarEnableBluetoothInterface {
    }

    public static void connectForSensorOAD(Activity currentActivity, Context context, BluetoothDevice bluetoothDevice, String deviceName, String firmwareType, UltraSensorBluetoothInterface ultraSensorBluetoothInterface) {
        UltraInCarBluetoothGattCallBack.connectForOAD(context, bluetoothDevice, deviceName, firmwareType, false, ultraSensorBluetoothInterface);
    }

    public static void enableConnectForSensorOAD(Context context, String airpair, BluetoothDevice bluetoothDevice, UltraSensorEnableBluetoothInterface enableInterface) {
        UltraInCarBluetoothGattCallBack.enableConnectForOAD(context, airpair, bluetoothDevice, false, enableInterface);
    }

    public static void startOAD() {
        // This runs whichever OAD callback was created last, whether InCar or sensor.
        UltraInCarBluetoothGattCallBack.startOAD();
    }

    public static void enableOAD() {
        UltraInCarBluetoothGattCallBack.enableOAD();
    }

    public static void disconnect() {
        UltraInCarBluetoothGattCallBack.disconnect();
    }
}
