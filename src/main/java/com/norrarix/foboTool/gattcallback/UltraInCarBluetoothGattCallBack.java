/*
 * Keeps one connection and its callbacks in static fields and exposes the two OAD steps as static
 * calls. The enable methods connect with an EnableOadGattCallback that enableOAD then drives, and
 * the connect methods connect with an OadGattCallback that startOAD then drives. Each listener is
 * wrapped so events reach the screen's interface. The isIncar flag is true here and false from
 * UltraSensorBluetoothGattCallBack.
 */
package com.norrarix.foboTool.gattcallback;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.norrarix.foboTool.interfaces.EnableOadInterface;
import com.norrarix.foboTool.interfaces.OadInterface;

/**
 * InCar/Repeater OAD: enableConnectForInCarOAD switches a unit into OAD mode through
 * EnableOadGattCallback, connectForInCarOAD sends the chosen firmware file through
 * OadGattCallback. One connection at a time, shared with UltraSensorBluetoothGattCallBack.
 */
public class UltraInCarBluetoothGattCallBack {

    public interface UltraInCarBluetoothInterface {
        void onConnected();

        void onOADStarted(int size);

        void onOADProgress(int progress);

        void onOADDone();

        void onOadNotFound();

        void onFailed();

        void onError();
    }

    public interface UltraInCarEnableBluetoothInterface {
        void onConnected(String deviceName);

        void onDisconnected();

        void onFailed();

        void onOadEnabled();

        void onError();
    }

    /**
     * Holds whichever connection either step opened last; each connect replaces it, and disconnect
     * acts on it.
     */
    private static BluetoothGatt bluetoothGatt;
    /**
     * This is null until connectForOAD runs, so startOAD must follow it; enableOadGattCallback
     * likewise needs enableConnectForOAD first.
     */
    private static OadGattCallback oadGattCallback;
    private static EnableOadGattCallback enableOadGattCallback;

    public static void connectForInCarOAD(Activity currentActivity, Context context, BluetoothDevice bluetoothDevice, String deviceName, String firmwareType, UltraInCarBluetoothInterface ultraInCarBluetoothInterface) {
        connectForOAD(context, bluetoothDevice, deviceName, firmwareType, true, ultraInCarBluetoothInterface);
    }

    /**
     * deviceName picks the OAD header layout, firmwareType the asset that is sent.
     */
    static void connectForOAD(Context context, BluetoothDevice bluetoothDevice, String deviceName, String firmwareType, boolean isIncar, final UltraInCarBluetoothInterface oadInterface) {
        if (bluetoothDevice != null) {
            // The wrapper forwards each event one to one, except onBluetoothRestart, which is
            // dropped.
            oadGattCallback = new OadGattCallback(context, isIncar, deviceName, new OadInterface() {
                @Override
                public void onConnected() {
                    oadInterface.onConnected();
                }

                @Override
                public void onFailed() {
                    oadInterface.onFailed();
                }

                @Override
                public void onOadDone() {
                    oadInterface.onOADDone();
                }

                @Override
                public void onOadNotFound() {
                    oadInterface.onOadNotFound();
                }

                @Override
                public void onOadProgress(int progress) {
                    oadInterface.onOADProgress(progress);
                }

                @Override
                public void onOadStarted(int progress) {
                    // The value arriving as progress is passed on as onOADStarted's size argument.
                    oadInterface.onOADStarted(progress);
                }

                @Override
                public void onBluetoothRestart() {
                }
            });
            // This is set before connectGatt, so it is in place before any callback for this
            // connection can run.
            oadGattCallback.firmwareFile = firmwareType;
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, oadGattCallback);
        } else {
            // A null device gets onError and nothing is opened; the callback stored by any earlier
            // run stays.
            oadInterface.onError();
        }
    }

    public static void enableConnectForInCarOAD(Context context, String airpair, BluetoothDevice bluetoothDevice, UltraInCarEnableBluetoothInterface enableInterface) {
        enableConnectForOAD(context, airpair, bluetoothDevice, true, enableInterface);
    }

    static void enableConnectForOAD(Context context, String airpair, BluetoothDevice bluetoothDevice, boolean isIncar, final UltraInCarEnableBluetoothInterface enableInterface) {
        if (bluetoothDevice != null) {
            // EnableOadInterface has no onError; the screen's onError is raised here only for a
            // null device.
            enableOadGattCallback = new EnableOadGattCallback(airpair, isIncar, new EnableOadInterface() {
                @Override
                public void onConnected(String deviceName) {
                    enableInterface.onConnected(deviceName);
                }

                @Override
                public void onDisconnected() {
                    enableInterface.onDisconnected();
                }

                @Override
                public void onFailed() {
                    enableInterface.onFailed();
                }

                @Override
                public void onOadEnabled() {
                    enableInterface.onOadEnabled();
                }
            });
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, enableOadGattCallback);
        } else {
            enableInterface.onError();
        }
    }

    public static void startOAD() {
        // This runs on whatever OadGattCallback the last connectForOAD created.
        oadGattCallback.startOAD();
    }

    public static void enableOAD() {
        enableOadGattCallback.enableOAD();
    }

    public static void disconnect() {
        // The null check covers a disconnect before any connect call.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }
}
