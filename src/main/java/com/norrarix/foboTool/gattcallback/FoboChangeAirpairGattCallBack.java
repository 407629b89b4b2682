/*
 * Connects to the unit and runs the AirpairHandshakeCallback handshake as soon as services are
 * found. Each step is reported to ChangeAirpairInterface as the handshake reaches it, from
 * onConnected and onDiscoverService through onOwn, onEnterChangeAirpair and onWriteNewAirpair,
 * with onChangeDone coming once the link drops. Two static flags carry state between the callbacks
 * and are reset at the start of each call.
 */
package com.norrarix.foboTool.gattcallback;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import static com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack.*;

/**
 * Changes a unit's airpair: the same handshake as FoboChangeModeGattCallBack, then, once the unit
 * is owned, the new airpair is written encrypted with the session key.
 */
public class FoboChangeAirpairGattCallBack {

    /**
     * onError is raised only for a null device; onFailed covers every failure once connectGatt has
     * run.
     */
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
     * This is set when the unit is owned, so a later successful write to the airpair
     * characteristic is known to carry the new airpair rather than the old one written during the
     * handshake.
     */
    private static boolean isOwned = false;
    /**
     * This is set after the new airpair is written; the disconnect handler reports onChangeDone
     * only when it is set and isError is not.
     */
    private static boolean isChangeDone = false;

    /**
     * @param airpair    the airpair scanned from the unit, which proves the phone may change it
     * @param newAirpair the 16-character airpair the unit takes
     */
    public static void connectForDeviceConvert(Activity currentActivity, Context context, BluetoothDevice bluetoothDevice, final String airpair, final String newAirpair, final ChangeAirpairInterface changeAirpairInterface) {
        if (bluetoothDevice != null) {
            // Both flags are reset before connecting because they are static and still hold the
            // values of the last run.
            isOwned = false;
            isChangeDone = false;
            // Stored where disconnectInCar, which ChangeAirpairHelper calls, finds it.
            FoboChangeModeGattCallBack.bluetoothGatt = bluetoothDevice.connectGatt(context, false, new AirpairHandshakeCallback(airpair) {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            changeAirpairInterface.onConnected();
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // isError is checked before isChangeDone, so a failure flagged after
                            // the write still reports onFailed.
                            if (isError) {
                                changeAirpairInterface.onFailed();
                            } else if (isChangeDone) {
                                changeAirpairInterface.onChangeDone();
                            } else {
                                changeAirpairInterface.onDisconnected();
                            }
                            gatt.close();
                        }
                    } else {
                        // Any non-success status reports onFailed and closes the link, whatever
                        // the new state.
                        changeAirpairInterface.onFailed();
                        gatt.close();
                    }
                    super.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(AIRPAIR_SERVICE) != null) {
                        changeAirpairInterface.onDiscoverService();
                        // Unlike EnableOadGattCallback, the handshake starts right away, with no
                        // further call from the screen.
                        listeningToAirpairState(gatt, true);
                    } else {
                        fail(gatt);
                    }
                    super.onServicesDiscovered(gatt, status);
                }

                @Override
                void onEnabledNotification() {
                    changeAirpairInterface.onEnabledNotification();
                }

                @Override
                void onUserIdMatch() {
                    changeAirpairInterface.onUserIdMatch();
                }

                @Override
                void onAirpairSuccessful() {
                    changeAirpairInterface.onAirpairSuccessful();
                }

                @Override
                void onOwned(BluetoothGatt gatt) {
                    changeAirpairInterface.onOwn();
                    isOwned = true;
                    changeAirpairInterface.onEnterChangeAirpair();
                    // The new airpair goes to the same characteristic the old one did, encrypted
                    // with the same session key.
                    writeEncrypted(gatt, AIRPAIR_CHARACTERISTIC_ID, newAirpair);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(gatt);
                    } else if (isOwned && characteristic.getUuid().equals(AIRPAIR_CHARACTERISTIC_ID)) {
                        changeAirpairInterface.onWriteNewAirpair();
                        isChangeDone = true;
                        // Ending the link here is what leads onConnectionStateChange to report
                        // onChangeDone.
                        gatt.disconnect();
                    }
                    super.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
        } else {
            changeAirpairInterface.onError();
        }
    }
}
