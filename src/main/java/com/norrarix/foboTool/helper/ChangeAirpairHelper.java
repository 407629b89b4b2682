/*
 * Lets screens start an airpair change without touching the GATT callback class.
 * setBluetoothDevice stores the target device statically, and connect then hands it, along with
 * the old user and fobo ids, to FoboChangeAirpairGattCallBack. connect wraps the caller's listener
 * in an adapter that forwards each of the twelve events unchanged and in the order they arrive.
 */
package com.norrarix.foboTool.helper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.norrarix.foboTool.gattcallback.FoboChangeAirpairGattCallBack;
import com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack;

public class ChangeAirpairHelper {

    public interface ChangeAirpairInterface {
        void onConnected();
        void onDisconnected();
        void onDiscoverService();
        void onEnabledNotification();
        void onAirpairSuccessful();
        void onUserIdMatch();
        void onOwn();
        void onEnterChangeAirpair();
        void onWriteNewAirpair();
        void onChangeDone();
        void onFailed();
        void onError();
    }

    /**
     * A single shared target. connect uses whichever device was last set, so setBluetoothDevice
     * must run first.
     */
    private static BluetoothDevice bluetoothDevice;

    public static void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        ChangeAirpairHelper.bluetoothDevice = bluetoothDevice;
    }

    public static void connect(Activity activity, Context context, String oldUserId, String oldFoboId, final ChangeAirpairInterface changeAirpairInterface){
        // oldUserId and oldFoboId are passed through without checks, and every event maps to the
        // listener method of the same name.
        FoboChangeAirpairGattCallBack.connectForDeviceConvert(activity, context, bluetoothDevice, oldUserId, oldFoboId, new FoboChangeAirpairGattCallBack.ChangeAirpairInterface() {
            @Override
            public void onConnected() {
                changeAirpairInterface.onConnected();
            }

            @Override
            public void onDisconnected() {
                changeAirpairInterface.onDisconnected();
            }

            @Override
            public void onDiscoverService() {
                changeAirpairInterface.onDiscoverService();
            }

            @Override
            public void onEnabledNotification() {
                changeAirpairInterface.onEnabledNotification();
            }

            @Override
            public void onAirpairSuccessful() {
                changeAirpairInterface.onAirpairSuccessful();
            }

            @Override
            public void onUserIdMatch() {
                changeAirpairInterface.onUserIdMatch();
            }

            @Override
            public void onOwn() {
                changeAirpairInterface.onOwn();
            }

            @Override
            public void onEnterChangeAirpair() {
                changeAirpairInterface.onEnterChangeAirpair();
            }

            @Override
            public void onWriteNewAirpair() {
                changeAirpairInterface.onWriteNewAirpair();
            }

            @Override
            public void onChangeDone() {
                changeAirpairInterface.onChangeDone();
            }

            @Override
            public void onFailed() {
                changeAirpairInterface.onFailed();
            }

            @Override
            public void onError() {
                changeAirpairInterface.onError();
            }
        });
    }

    public static void disconnectInCar(){
        // Delegates to FoboChangeModeGattCallBack, the same call ChangeModeHelper.disconnectInCar
        // makes.
        FoboChangeModeGattCallBack.disconnectInCar();
    }
}
