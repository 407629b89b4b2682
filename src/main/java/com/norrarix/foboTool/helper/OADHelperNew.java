/*
 * Bridges callers to the static in-car and sensor GATT callback classes used for OAD, adapting
 * each of their listener interfaces to NewOADInterface or NewEnableOADInterface. Every event is
 * forwarded unchanged. The target device sits in one static field set by setBluetoothDevice, which
 * must be called before any connect method because each of them calls getName() on it. The enable
 * methods report onOadEnabled, while the connect/startOAD methods report start, progress and done.
 */
package com.norrarix.foboTool.helper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.norrarix.foboTool.gattcallback.UltraInCarBluetoothGattCallBack;
import com.norrarix.foboTool.gattcallback.UltraSensorBluetoothGattCallBack;

public class OADHelperNew {

    /**
     * These are firmware image file names kept as constants for callers; nothing in this class
     * reads them.
     */
    public static final String FIRMWARE_INCAR = "ULT_ICU_R01.03.12.bin";
    public static final String FIRMWARE_INCAR_NEW = "ULT_ICU_R02.01.00.bin";
    public static final String FIRMWARE_SENSOR_OLD = "ULT_SSR_R01.03.09.bin";
    public static final String FIRMWARE_INCAR_NEW_LATEST = "ULT_XXX_R02.01.01.bin";

    public static final String FIRMWARE_SENSOR = "ULT_SSR_R01.03.11.bin";

    public static final String FIRMWARE_INCAR_OEM = "OEM_ICU_R02.01.00A.bin";

    /**
     * Used by the in-car and sensor methods alike. Because it is static, there is one target
     * device for the whole app, and it stays set until replaced.
     */
    private static BluetoothDevice bluetoothDevice;

    public OADHelperNew() {}

    public static void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        OADHelperNew.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Throws NullPointerException if setBluetoothDevice was never called, since getName() is read
     * before connecting. The anonymous adapter relays each callback to newOADInterface.
     */
    public static void connect(Activity activity, Context context, String firmwareType, NewOADInterface newOADInterface) {
        UltraInCarBluetoothGattCallBack.connectForInCarOAD(activity, context, bluetoothDevice, bluetoothDevice.getName(), firmwareType, new UltraInCarBluetoothGattCallBack.UltraInCarBluetoothInterface() {
            @Override
            public void onConnected() {
                newOADInterface.onConnected();
            }

            @Override
            public void onOADStarted(int progress) {
                // The int named progress here is relayed to onOADStarted, whose parameter is named
                // size; the value itself is unchanged.
                newOADInterface.onOADStarted(progress);
            }

            @Override
            public void onOADProgress(int progress) {
                newOADInterface.onOADProgress(progress);
            }

            @Override
            public void onOADDone() {
                newOADInterface.onOADDone();
            }

            @Override
            public void onOadNotFound() {
                newOADInterface.onOadNotFound();
            }

            @Override
            public void onFailed() {
                newOADInterface.onFailed();
            }

            @Override
            public void onError() {
                newOADInterface.onError();
            }
        });
    }

    /**
     * Takes no device or listener, so it acts on whatever connection state
     * UltraInCarBluetoothGattCallBack holds from connect.
     */
    public static void startOAD() {
        UltraInCarBluetoothGattCallBack.startOAD();
    }

    /**
     * Unlike connect, this takes no Activity and does not pass the device name separately. Its
     * results arrive on newEnableOADInterface, including onConnected with the name reported by the
     * callback class.
     */
    public static void enableConnect(Context context, String firmwareType, NewEnableOADInterface newEnableOADInterface) {
        UltraInCarBluetoothGattCallBack.enableConnectForInCarOAD(context, firmwareType, bluetoothDevice, new UltraInCarBluetoothGattCallBack.UltraInCarEnableBluetoothInterface() {
            @Override
            public void onConnected(String deviceName) {
                newEnableOADInterface.onConnected(deviceName);
            }

            @Override
            public void onDisconnected() {
                newEnableOADInterface.onDisconnected();
            }

            @Override
            public void onFailed() {
                newEnableOADInterface.onFailed();
            }

            @Override
            public void onOadEnabled() {
                newEnableOADInterface.onOadEnabled();
            }

            @Override
            public void onError() {
                newEnableOADInterface.onError();
            }
        });
    }

    /**
     * Sends the enable request through the in-car callback class; the outcome goes to the listener
     * given to enableConnect.
     */
    public static void onEnableOAD() {
        UltraInCarBluetoothGattCallBack.enableOAD();
    }

    /**
     * Disconnects only the in-car callback's link; sensor links need disconnectSensor.
     */
    public static void disconnectInCar() {
        UltraInCarBluetoothGattCallBack.disconnect();
    }

    /**
     * Upgrade-path events shared by in-car and sensor connections, so one implementation can
     * handle both.
     */
    public interface NewOADInterface {
        void onConnected();
        void onOADStarted(int size);
        void onOADProgress(int progress);
        void onOADDone();
        void onOadNotFound();
        void onFailed();
        void onError();
    }

    /**
     * Enable-path events, also shared by both kinds of device.
     */
    public interface NewEnableOADInterface {
        void onConnected(String deviceName);
        void onDisconnected();
        void onFailed();
        void onOadEnabled();
        void onError();
    }

    /**
     * Sensor counterpart of connect, with the same non-null device precondition. It goes through
     * UltraSensorBluetoothGattCallBack, so pair it with startSensorOAD and disconnectSensor rather
     * than the in-car methods.
     */
    public static void connectSensor(Activity activity, Context context, String firmwareType, NewOADInterface newOADInterface) {
        UltraSensorBluetoothGattCallBack.connectForSensorOAD(activity, context, bluetoothDevice, bluetoothDevice.getName(), firmwareType, new UltraSensorBluetoothGattCallBack.UltraSensorBluetoothInterface() {
            @Override
            public void onConnected() {
                newOADInterface.onConnected();
            }

            @Override
            public void onOADStarted(int progress) {
                newOADInterface.onOADStarted(progress);
            }

            @Override
            public void onOADProgress(int progress) {
                newOADInterface.onOADProgress(progress);
            }

            @Override
            public void onOADDone() {
                newOADInterface.onOADDone();
            }

            @Override
            public void onOadNotFound() {
                newOADInterface.onOadNotFound();
            }

            @Override
            public void onFailed() {
                newOADInterface.onFailed();
            }

            @Override
            public void onError() {
                newOADInterface.onError();
            }
        });
    }

    /**
     * Sensor counterpart of enableConnect; pair it with onEnableSensorOAD.
     */
    public static void enableSensorConnect(Context context, String firmwareType, NewEnableOADInterface newEnableOADInterface) {
        UltraSensorBluetoothGattCallBack.enableConnectForSensorOAD(context, firmwareType, bluetoothDevice, new UltraSensorBluetoothGattCallBack.UltraSensorEnableBluetoothInterface() {
            @Override
            public void onConnected(String deviceName) {
                newEnableOADInterface.onConnected(deviceName);
            }

            @Override
            public void onDisconnected() {
                newEnableOADInterface.onDisconnected();
            }

            @Override
            public void onFailed() {
                newEnableOADInterface.onFailed();
            }

            @Override
            public void onOadEnabled() {
                newEnableOADInterface.onOadEnabled();
            }

            @Override
            public void onError() {
                newEnableOADInterface.onError();
            }
        });
    }

    public static void startSensorOAD() {
        UltraSensorBluetoothGattCallBack.startOAD();
    }

    public static void onEnableSensorOAD() {
        UltraSensorBluetoothGattCallBack.enableOAD();
    }

    /**
     * Disconnects only the sensor callback's link.
     */
    public static void disconnectSensor() {
        UltraSensorBluetoothGattCallBack.disconnect();
    }
}
