/*
 * Runs the airpair handshake as a chain of GATT callbacks. Writing the enable-notification value
 * to a descriptor starts a read of the encrypted session key. The decrypted key then encrypts the
 * user id that is written back. After that, state notifications from the unit drive the airpair
 * write, the ownChangeMode step and finally onOwned. The empty hooks let subclasses report each
 * step, and any failed step goes through fail, which sets isError before disconnecting so the
 * subclass's disconnect handler can report a failure.
 */
package com.norrarix.foboTool.gattcallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.norrarix.foboTool.helper.MyCipher;

import java.util.Arrays;
import java.util.UUID;

import static com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack.*;

/**
 * The airpair handshake of FoboChangeModeGattCallBack, shared by EnableOadGattCallback and
 * FoboChangeAirpairGattCallBack: once notifications are on, the session key is read, the user id
 * and the airpair are written encrypted with it, and the unit is owned. onOwned says what the
 * unit is owned for.
 */
abstract class AirpairHandshakeCallback extends BluetoothGattCallback {

    private final String airpair;
    /**
     * This is set by a successful key read; writeEncrypted needs it, so no encrypted write may
     * happen before that read.
     */
    private byte[] aesKey;
    /**
     * Subclasses read this when the link drops, to tell a failure from a plain disconnect.
     */
    boolean isError;

    AirpairHandshakeCallback(String airpair) {
        this.airpair = airpair;
    }

    void onEnabledNotification() {
    }

    void onUserIdMatch() {
    }

    void onAirpairSuccessful() {
    }

    abstract void onOwned(BluetoothGatt gatt);

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(gatt);
        } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            onEnabledNotification();
            gatt.readCharacteristic(gatt.getService(AIRPAIR_SERVICE).getCharacteristic(AIRPAIR_CHARACTERISTIC_AES_KEY));
        }
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Any read other than a successful key read whose value decrypts is treated as a failure,
        // so reading another characteristic over this callback ends the link.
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
            // The state is the first byte, read as unsigned. A pending-airpair-id state is handled
            // like a user-id match, and any state not listed ends the link.
            switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
                case AIRPAIR_SUCCESSFUL:
                    onAirpairSuccessful();
                    ownChangeMode(gatt);
                    break;
                case AIRPAIR_PENDING_AIRPAIR_ID:
                case AIRPAIR_USER_ID_MATCH:
                    onUserIdMatch();
                    writeEncrypted(gatt, AIRPAIR_CHARACTERISTIC_ID, airpair);
                    break;
                case AIRPAIR_OWNED_BY_USER:
                    onOwned(gatt);
                    break;
                default:
                    fail(gatt);
                    break;
            }
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    void writeEncrypted(BluetoothGatt gatt, UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(AIRPAIR_SERVICE).getCharacteristic(uuid);
        // value.getBytes() encodes with the platform default charset before encryption.
        characteristic.setValue(MyCipher.encrypt(aesKey, ALGORITHM, TRANSFORMATION, value.getBytes()));
        writeCharacteristic(gatt, characteristic);
    }

    void fail(BluetoothGatt gatt) {
        isError = true;
        gatt.disconnect();
    }
}
