package com.norrarix.foboTool.gattcallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.helper.MyCipher;
import com.norrarix.foboTool.interfaces.EnableOadInterface;

import java.util.UUID;

import static com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack.*;

/**
 * Switches a unit that is not yet in OAD mode into it. enableOAD proves the airpair over the
 * airpair service, as FoboChangeModeGattCallBack does, and once the unit is owned writes the OAD
 * command on the general service. The unit then drops the link and restarts advertising "ULT-O".
 */
public class EnableOadGattCallback extends BluetoothGattCallback {

    public static final UUID GENERAL_CHARACTERISTIC_COMMAND = UUID.fromString("0000faf1-0000-1000-8000-00805f9b34fb");
    public static final byte[] COMMAND_ENABLE_OAD = { 0x01 };

    private String airpair;
    private boolean isIncar;
    private EnableOadInterface enableOadInterface;
    private BluetoothGatt gatt;
    private byte[] aesKey;
    private boolean isError, isOadCommandSent;

    public EnableOadGattCallback(String airpair, boolean isIncar, EnableOadInterface enableOadInterface) {
        this.airpair = airpair;
        this.isIncar = isIncar;
        this.enableOadInterface = enableOadInterface;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The unit drops the link itself once it has taken the OAD command.
            if (isOadCommandSent) {
                enableOadInterface.onOadEnabled();
            } else if (isError || status != BluetoothGatt.GATT_SUCCESS) {
                enableOadInterface.onFailed();
            } else {
                enableOadInterface.onDisconnected();
            }
            gatt.close();
        } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            this.gatt = gatt;
            gatt.discoverServices();
        }
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(AIRPAIR_SERVICE) != null) {
            enableOadInterface.onConnected(gatt.getDevice().getName());
        } else {
            isError = true;
            gatt.disconnect();
        }
        super.onServicesDiscovered(gatt, status);
    }

    /**
     * Call only after onConnected.
     */
    public void enableOAD() {
        listeningToAirpairState(gatt, true);
    }

    public void disconnnect() {
        gatt.disconnect();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            gatt.readCharacteristic(gatt.getService(AIRPAIR_SERVICE).getCharacteristic(AIRPAIR_CHARACTERISTIC_AES_KEY));
        } else {
            isError = true;
            gatt.disconnect();
        }
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(AIRPAIR_CHARACTERISTIC_AES_KEY)
                && (aesKey = MyCipher.decrypt(null, ALGORITHM, TRANSFORMATION, characteristic.getValue())) != null) {
            write(gatt, AIRPAIR_SERVICE, AIRPAIR_CHARACTERISTIC_USER_ID, MyCipher.encrypt(aesKey, ALGORITHM, TRANSFORMATION, USER_ID_INCAR.getBytes()));
        } else {
            isError = true;
            gatt.disconnect();
        }
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(AIRPAIR_CHARACTERISTIC_STATE)) {
            switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
                case AIRPAIR_PENDING_AIRPAIR_ID:
                case AIRPAIR_USER_ID_MATCH:
                    write(gatt, AIRPAIR_SERVICE, AIRPAIR_CHARACTERISTIC_ID, MyCipher.encrypt(aesKey, ALGORITHM, TRANSFORMATION, airpair.getBytes()));
                    break;
                case AIRPAIR_SUCCESSFUL:
                    ownChangeMode(gatt);
                    break;
                case AIRPAIR_OWNED_BY_USER:
                    write(gatt, isIncar ? BluetoothHelper.GENERAL_SERVICE_FAFF : BluetoothHelper.GENERAL_SERVICE_FAF0, GENERAL_CHARACTERISTIC_COMMAND, COMMAND_ENABLE_OAD);
                    break;
                default:
                    isError = true;
                    gatt.disconnect();
                    break;
            }
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            isError = true;
            gatt.disconnect();
        } else if (characteristic.getUuid().equals(GENERAL_CHARACTERISTIC_COMMAND)) {
            isOadCommandSent = true;
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    private void write(BluetoothGatt gatt, UUID service, UUID uuid, byte[] value) {
        if (gatt.getService(service) == null) {
            isError = true;
            gatt.disconnect();
            return;
        }
        BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(uuid);
        characteristic.setValue(value);
        writeCharacteristic(gatt, characteristic);
    }
}
