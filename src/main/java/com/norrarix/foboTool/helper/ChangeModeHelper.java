/*
 * Lets screens start a device mode change without touching the GATT callback class.
 * setBluetoothDevice stores the target statically, and connect passes it, the user id and the
 * isIncar flag to FoboChangeModeGattCallBack. connect wraps the caller's listener in an adapter
 * that forwards each of the fourteen events unchanged. onChangingResult also passes along its
 * result string as received.
 */
package com.norrarix.foboTool.helper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack;

public class ChangeModeHelper {

    /**
     * A single shared target. connect uses whichever device was last set, so setBluetoothDevice
     * must be called before it.
     */
    private static BluetoothDevice bluetoothDevice;

    public static void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        ChangeModeHelper.bluetoothDevice = bluetoothDevice;
    }

    public interface ChangeModeInterface {
        void onConnected();
        void onDisconnected();
        void onDiscoverService();
        void onEnabledNotification();
        void onAirpairSuccessful();
        void onUserIdMatch();
        void onOwn();
        void onEnterChangeMode();
        void onWriteDeviceId();
        void onWriteCharacteristicDeviceId();
        /**
         * Carries a result string from the GATT callback, passed to the listener unchanged.
         */
        void onChangingResult(String result);
        void onChangeDone();
        void onFailed();
        void onError();
    }

    public static void connect(Activity activity, Context context, String userId, boolean isIncar, final ChangeModeInterface changeModeInterface){
        // userId and isIncar go through without checks, and every event maps to the listener
        // method of the same name.
        FoboChangeModeGattCallBack.connectForDeviceConvert(activity, context, bluetoothDevice, userId, isIncar, new FoboChangeModeGattCallBack.ChangeModeInterface() {
            @Override
            public void onConnected() {
                changeModeInterface.onConnected();
            }

            @Override
            public void onDisconnected() {
                changeModeInterface.onDisconnected();
            }

            @Override
            public void onDiscoverService() {
                changeModeInterface.onDiscoverService();
            }

            @Override
            public void onEnabledNotification() {
                changeModeInterface.onEnabledNotification();
            }

            @Override
            public void onAirpairSuccessful() {
                changeModeInterface.onAirpairSuccessful();
            }

            @Override
            public void onUserIdMatch() {
                changeModeInterface.onUserIdMatch();
            }

            @Override
            public void onOwn() {
                changeModeInterface.onOwn();
            }

            @Override
            public void onEnterChangeMode() {
                changeModeInterface.onEnterChangeMode();
            }

            @Override
            public void onWriteDeviceId() {
                changeModeInterface.onWriteDeviceId();
            }

            @Override
            public void onWriteCharacteristicDeviceId() {
                changeModeInterface.onWriteCharacteristicDeviceId();
            }

            @Override
            public void onChangingResult(String result) {
                changeModeInterface.onChangingResult(result);
            }

            @Override
            public void onChangeDone() {
                changeModeInterface.onChangeDone();
            }

            @Override
            public void onFailed() {
                changeModeInterface.onFailed();
            }

            @Override
            public void onError() {
                changeModeInterface.onError();
            }
        });
    }

    public static void disconnectInCar(){
        // Delegates to FoboChangeModeGattCallBack, the same call
        // ChangeAirpairHelper.disconnectInCar makes.
        FoboChangeModeGattCallBack.disconnectInCar();
    }
}
