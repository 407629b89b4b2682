/*
 * Drives one connection in two phases. On connect it discovers services and reports the unit's
 * name, then waits. enableOAD starts the inherited handshake, and onOwned writes the command to
 * the general service that isIncar picks. A successful write of that command sets
 * isOadCommandSent, which the disconnect handler checks first, so the link drop that follows
 * counts as success.
 */
package com.norrarix.foboTool.gattcallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.interfaces.EnableOadInterface;

import java.util.UUID;

import static com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack.*;

/**
 * Switches a unit that is not yet in OAD mode into it. enableOAD proves the airpair over the
 * airpair service, as FoboChangeModeGattCallBack does, and once the unit is owned writes the OAD
 * command on the general service. The unit then drops the link and restarts advertising "ULT-O".
 */
public class EnableOadGattCallback extends AirpairHandshakeCallback {

    public static final UUID GENERAL_CHARACTERISTIC_COMMAND = UUID.fromString("0000faf1-0000-1000-8000-00805f9b34fb");
    public static final byte[] COMMAND_ENABLE_OAD = { 0x01 };

    private boolean isIncar;
    private EnableOadInterface enableOadInterface;
    /**
     * This is set only when the link comes up with a success status; enableOAD and disconnect
     * dereference it, so they need that to have happened.
     */
    private BluetoothGatt gatt;
    private boolean isOadCommandSent;

    public EnableOadGattCallback(String airpair, boolean isIncar, EnableOadInterface enableOadInterface) {
        super(airpair);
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
            // This only reports; the handshake does not start until enableOAD is called.
            enableOadInterface.onConnected(gatt.getDevice().getName());
        } else {
            fail(gatt);
        }
        super.onServicesDiscovered(gatt, status);
    }

    /**
     * Call only after onConnected.
     */
    public void enableOAD() {
        listeningToAirpairState(gatt, true);
    }

    public void disconnect() {
        gatt.disconnect();
    }

    @Override
    void onOwned(BluetoothGatt gatt) {
        // Example: with isIncar false the command goes to GENERAL_SERVICE_FAF0. A unit without the
        // chosen service ends in onFailed through fail and the disconnect handler.
        BluetoothGattService service = gatt.getService(isIncar ? BluetoothHelper.GENERAL_SERVICE_FAFF : BluetoothHelper.GENERAL_SERVICE_FAF0);
        if (service == null) {
            fail(gatt);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(GENERAL_CHARACTERISTIC_COMMAND);
        characteristic.setValue(COMMAND_ENABLE_OAD);
        writeCharacteristic(gatt, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(gatt);
        } else if (characteristic.getUuid().equals(GENERAL_CHARACTERISTIC_COMMAND)) {
            isOadCommandSent = true;
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }
}
