package com.norrarix.foboTool.gattcallback;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.norrarix.foboTool.helper.MyCipher;

import java.util.Arrays;
import java.util.UUID;

import static com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack.*;

/**
 * Changes a unit's airpair: the same handshake as FoboChangeModeGattCallBack, then, once the unit
 * is owned, the new airpair is written encrypted with the session key.
 */
public class FoboChangeAirpairGattCallBack {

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

    private static byte[] aesKey;
    private static boolean isOwned = false;
    private static boolean isChangeDone = false;
    private static boolean isError = false;

    /**
     * @param airpair    the airpair scanned from the unit, which proves the phone may change it
     * @param newAirpair the 16-character airpair the unit takes
     */
    public static void connectForDeviceConvert(Activity currentActivity, Context context, BluetoothDevice bluetoothDevice, final String airpair, final String newAirpair, final ChangeAirpairInterface changeAirpairInterface) {
        if (bluetoothDevice != null) {
            isOwned = false;
            isChangeDone = false;
            isError = false;
            // Stored where disconnectInCar, which ChangeAirpairHelper calls, finds it.
            FoboChangeModeGattCallBack.bluetoothGatt = bluetoothDevice.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            changeAirpairInterface.onConnected();
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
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
                        changeAirpairInterface.onFailed();
                    }
                    super.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(AIRPAIR_SERVICE) != null) {
                        changeAirpairInterface.onDiscoverService();
                        listeningToAirpairState(gatt, true);
                    } else {
                        fail(gatt);
                    }
                    super.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(gatt);
                    } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        changeAirpairInterface.onEnabledNotification();
                        gatt.readCharacteristic(gatt.getService(AIRPAIR_SERVICE).getCharacteristic(AIRPAIR_CHARACTERISTIC_AES_KEY));
                    }
                    super.onDescriptorWrite(gatt, descriptor, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(AIRPAIR_CHARACTERISTIC_AES_KEY)
                            && (aesKey = MyCipher.decrypt(null, ALGORITHM, TRANSFORMATION, characteristic.getValue())) != null) {
                        writeEncrypted(gatt, AIRPAIR_CHARACTERISTIC_USER_ID, USER_ID_INCAR);
                    } else {
                        fail(gatt);
                    }
                    super.onCharacteristicRead(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    if (characteristic.getUuid().equals(AIRPAIR_CHARACTERISTIC_STATE)) {
                        switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
                            case AIRPAIR_SUCCESSFUL:
                                changeAirpairInterface.onAirpairSuccessful();
                                ownChangeMode(gatt);
                                break;
                            case AIRPAIR_PENDING_AIRPAIR_ID:
                            case AIRPAIR_USER_ID_MATCH:
                                changeAirpairInterface.onUserIdMatch();
                                writeEncrypted(gatt, AIRPAIR_CHARACTERISTIC_ID, airpair);
                                break;
                            case AIRPAIR_OWNED_BY_USER:
                                changeAirpairInterface.onOwn();
                                isOwned = true;
                                changeAirpairInterface.onEnterChangeAirpair();
                                writeEncrypted(gatt, AIRPAIR_CHARACTERISTIC_ID, newAirpair);
                                break;
                            default:
                                fail(gatt);
                                break;
                        }
                    }
                    super.onCharacteristicChanged(gatt, characteristic);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(gatt);
                    } else if (isOwned && characteristic.getUuid().equals(AIRPAIR_CHARACTERISTIC_ID)) {
                        changeAirpairInterface.onWriteNewAirpair();
                        isChangeDone = true;
                        gatt.disconnect();
                    }
                    super.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
        } else {
            changeAirpairInterface.onError();
        }
    }

    private static void writeEncrypted(BluetoothGatt gatt, UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(AIRPAIR_SERVICE).getCharacteristic(uuid);
        characteristic.setValue(MyCipher.encrypt(aesKey, ALGORITHM, TRANSFORMATION, value.getBytes()));
        writeCharacteristic(gatt, characteristic);
    }

    private static void fail(BluetoothGatt gatt) {
        isError = true;
        gatt.disconnect();
    }
}
