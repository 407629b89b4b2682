/*
 * Runs a firmware image transfer to a device over BLE GATT, with the Android stack calling in and
 * this class writing back. A connect leads to service discovery, and the caller then calls
 * startOAD. Reading the image characteristic loads the bundled asset, writes a header to the
 * new-image characteristic, and that write turns on notifications. From then on the device asks
 * for a block index by notification, and sendBlock answers with a 20-byte packet. A block index
 * past the end reports completion. A non-success status sets isError and disconnects, and a
 * disconnect reports onFailed unless the transfer finished.
 */
package com.norrarix.foboTool.gattcallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.helper.OadHelper;
import com.norrarix.foboTool.interfaces.OadInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class OadGattCallback extends BluetoothGattCallback {

    // ST UUID
    public final static UUID ST_SERVICE = UUID.fromString("8a97f7c0-8506-11e3-baa7-0800200c9a66");
    public final static UUID ST_IMAGE_CHARACTERISTIC = UUID.fromString("122e8cc0-8508-11e3-baa7-0800200c9a66");
    public final static UUID ST_NEW_IMAGE_CHARACTERISTIC = UUID.fromString("210f99f0-8508-11e3-baa7-0800200c9a66");
    public final static UUID ST_IMAGE_CONTENT_CHARACTERISTIC = UUID.fromString("2691aa80-8508-11e3-baa7-0800200c9a66");
    public final static UUID ST_IMAGE_NOTIFICATION_CHARACTERISTIC = UUID.fromString("2bdc5760-8508-11e3-baa7-0800200c9a66");
    public final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Payload bytes per block. The image is padded to a multiple of this, and totalBlock is the
     * padded length divided by it.
     */
    private final static int LEN = 16;

    /**
     * currentBlock stays -1 until sendBlock first runs. totalBlock is set only when the image is
     * loaded in onCharacteristicRead.
     */
    private int currentBlock, totalBlock;
    /**
     * Holds the first 4 bytes of the value read from the image characteristic, copied into the
     * header unchanged.
     */
    private byte[] baseAddress = new byte[4];
    private byte[] fileBuffer;
    private Context context;
    /**
     * isOadDone is set only by sendBlock when the requested index reaches totalBlock. It keeps a
     * later disconnect from reporting onFailed unless isError is also set.
     */
    private boolean isError, isIncar, isOadDone;
    private String oadFirmware;
    /** The asset the screen chose; when null, isIncar picks the bundled image. */
    String firmwareFile;
    private OadInterface oadInterface;
    private BluetoothGattCharacteristic stImageContentChar;

    /**
     * Set on connect and cleared on disconnect, so startOAD and disconnect need a live connection.
     */
    private BluetoothGatt gatt;

    /**
     * firmwareFile, or else isIncar, picks which bundled image is sent; oadFirmware picks the
     * header layout.
     */
    public OadGattCallback(Context context, boolean isIncar, String oadFirmware, OadInterface oadInterface){
        this.context = context;
        this.currentBlock = -1;
        this.isError = false;
        this.isIncar = isIncar;
        this.isOadDone = false;
        this.oadFirmware = oadFirmware;
        this.oadInterface = oadInterface;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Success with STATE_CONNECTED starts the flow, success with STATE_DISCONNECTED ends it,
        // and any other status ends it as a failure.
        if (status == BluetoothGatt.GATT_SUCCESS){
            if (newState == BluetoothProfile.STATE_CONNECTED){
                this.gatt = gatt;
                /**GUIDE: Following lines to set BLE High Speed Priority*/
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                // Discovery results arrive in onServicesDiscovered. Nothing else is sent until
                // that runs.
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                // A disconnect after an error always reports onFailed. A clean disconnect reports
                // it only if no final block was reached, so disconnecting after onOadDone is
                // silent.
                if (isError){
                    oadInterface.onFailed();
                }else {
                    if (!isOadDone){
                        oadInterface.onFailed();
                    }
                }
                this.gatt = null;
                gatt.close();
            }
        }else {
            // onFailed is reported before isError is set, and only if the transfer had not
            // completed.
            if (!isOadDone){
                oadInterface.onFailed();
            }
            isError = true;
            gatt.close();
        }
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS){
            // Without the service the connection stays open and only onOadNotFound is reported.
            if (gatt.getService(ST_SERVICE) != null){
                oadInterface.onConnected();
                // Cached for sendBlock, which writes every block through this one characteristic
                // object.
                stImageContentChar = gatt.getService(ST_SERVICE).getCharacteristic(ST_IMAGE_CONTENT_CHARACTERISTIC);
            }else {
                oadInterface.onOadNotFound();
            }
        }else {
            isError = true;
            gatt.disconnect();
        }

        super.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS){
            if (characteristic.getUuid().equals(ST_IMAGE_CHARACTERISTIC)){
                try {
                    // firmwareFile wins when set. Otherwise isIncar chooses between the two
                    // bundled image names.
                    String fileName = firmwareFile != null ? firmwareFile : isIncar
                            ? OadHelper.FIRMWARE_INCAR
                            : OadHelper.FIRMWARE_SENSOR;
                    InputStream in = context.getAssets().open(fileName);

                    int size = in.available();
                    // Pads up to the next multiple of 16. For example, size 1000 gives 1000 % 16 =
                    // 8 and offSet 8, so the buffer is 1008 bytes and totalBlock is 63. Size 1024
                    // gives offSet 0 and 64 blocks.
                    int offSet = (size % LEN != 0) ? (LEN - (size % LEN)) : 0;
                    fileBuffer = new byte[offSet + size];
                    in.read(fileBuffer, 0, fileBuffer.length);
                    // The bytes past the real image size are the padding and stay zero.
                    for (int i = size; i < fileBuffer.length; i++) {
                        fileBuffer[i] = 0;
                    }

                    in.close();
                    this.totalBlock = fileBuffer.length / LEN;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                System.arraycopy(characteristic.getValue(), 0, baseAddress, 0, 4);

                // The header layout depends on the oadFirmware string. The 9-byte form is the base
                // address, the padded length in big-endian (from ByteBuffer) and type 0, and the
                // whole array is then reversed. For a length of 1008 (0x000003F0), bytes 4 to 7
                // are 00 00 03 F0, which become F0 03 00 00 at positions 1 to 4 after the
                // reversal.
                if (oadFirmware.equals("ULT-O-02")){
                    byte[] tempBuff = new byte[9];
                    System.arraycopy(baseAddress, 0, tempBuff, 0, 4);
                    System.arraycopy(ByteBuffer.allocate(4).putInt(fileBuffer.length).array(), 0, tempBuff, 4, 4);
                    byte[] type = {(byte) 0};
                    System.arraycopy(type, 0, tempBuff, 8, 1);

                    Log.i("ST NEW IMAGE", BluetoothHelper.bytesToHex(tempBuff));

                    byte[] bufferNew = new byte[9];
                    for (int i = 0; i < 9; i++){
                        bufferNew[(9 - i) - 1] = tempBuff[i];
                    }

                    BluetoothGattCharacteristic stNewImageChar = gatt.getService(ST_SERVICE).getCharacteristic(ST_NEW_IMAGE_CHARACTERISTIC);
                    stNewImageChar.setValue(bufferNew);
                    gatt.writeCharacteristic(stNewImageChar);
                }else if (oadFirmware.equals("ULT-O-03") || oadFirmware.contains("ULT-O-I") || oadFirmware.contains("ULT-O-S")){
                    byte[] tempBuff = new byte[13];
                    System.arraycopy(ByteBuffer.allocate(4).putInt(7500).array(), 0, tempBuff, 0, 4);
                    System.arraycopy(baseAddress, 0, tempBuff, 4, 4);
                    System.arraycopy(ByteBuffer.allocate(4).putInt(fileBuffer.length).array(), 0, tempBuff, 8, 4);
                    byte[] type = {(byte) 0x10};
                    System.arraycopy(type, 0, tempBuff, 12, 1);

                    byte[] bufferNew = new byte[13];
                    for (int i = 0; i < 13; i++){
                        bufferNew[(13- i) - 1] = tempBuff[i];
                    }

                    BluetoothGattCharacteristic stNewImageChar = gatt.getService(ST_SERVICE).getCharacteristic(ST_NEW_IMAGE_CHARACTERISTIC);
                    stNewImageChar.setValue(bufferNew);

                    gatt.writeCharacteristic(stNewImageChar);
                }else {
                    // Any other firmware string is treated as an error. The return skips the super
                    // call.
                    isError = true;
                    gatt.disconnect();
                    return;
                }

            }
        }else {
            isError = true;
            gatt.disconnect();
        }

        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS){
            if (characteristic.getUuid().equals(ST_NEW_IMAGE_CHARACTERISTIC)){
                // Once the header write succeeds, notifications are enabled, and the device's
                // block requests then arrive in onCharacteristicChanged.
                listeningToSTState(gatt, true);
            }else if (characteristic.getUuid().equals(ST_IMAGE_CONTENT_CHARACTERISTIC)){
                Log.i("ST BLOCK WROTE", BluetoothHelper.bytesToHex(characteristic.getValue()));

                // Bytes 18 and 19 of the packet just written hold its block index as a
                // little-endian uint16, as sendBlock stores it. The next block is sent at once
                // unless the index ends a group of 16 (15, 31, …). After block 14 it sends 15, but
                // after 15 it waits for the device to request 16.
                if ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 18) % 16) != 15){
                    sendBlock(gatt, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 18) + 1);
                }
            }
        }else {
            isError = true;
            gatt.disconnect();
        }

        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // A successful descriptor write needs no action here, and any failure disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS){
            if (descriptor.getCharacteristic().getUuid().equals(ST_IMAGE_NOTIFICATION_CHARACTERISTIC)){

            }
        }else {
            isError = true;
            gatt.disconnect();
        }

        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(ST_IMAGE_NOTIFICATION_CHARACTERISTIC)){
            // The notification's first two bytes are the requested block index, little-endian.
            int block = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            if (block == 0){
                // A request for block 0 marks the start and reports how many blocks will be sent.
                oadInterface.onOadStarted(totalBlock);
            }
            sendBlock(gatt, block);
            // Progress is reported with the requested index after that block has been handed to
            // sendBlock.
            oadInterface.onOadProgress(block);
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    public void startOAD(){
        // Needs onServicesDiscovered to have found the service. The read result comes back in
        // onCharacteristicRead, which loads the image and writes the header.
        BluetoothGattCharacteristic stImageChar = gatt.getService(ST_SERVICE).getCharacteristic(ST_IMAGE_CHARACTERISTIC);
        gatt.readCharacteristic(stImageChar);
    }

    public void disconnect(){
        gatt.disconnect();
    }

    private void listeningToSTState(final BluetoothGatt gatt, final boolean enable){
        BluetoothGattDescriptor descriptor =
                gatt.getService(ST_SERVICE).getCharacteristic(ST_IMAGE_NOTIFICATION_CHARACTERISTIC).getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

        // Local notification delivery is switched first, and then the client configuration
        // descriptor is written so the device sends them. The result comes back in
        // onDescriptorWrite.
        gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable);

        if (enable)
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        else
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        gatt.writeDescriptor(descriptor);
    }

    private void sendBlock(BluetoothGatt gatt, int block) {
        currentBlock = block;

        // Packet layout: byte 0 is a checksum, bytes 1 to 16 are the payload, byte 17 is 1, and
        // bytes 18 and 19 are the index low byte then high byte. An index at or past totalBlock
        // sends nothing and reports done.
        byte[] buff = new byte[20];
        if (currentBlock < totalBlock) {
            System.arraycopy(fileBuffer, block * LEN, buff, 1, LEN);
            buff[17] = 1;
            // Splits the index into two bytes. For example, block 300 (0x012C) stores 0x2C at byte
            // 18 and 0x01 at byte 19.
            buff[18] = (byte) block;
            buff[19] = (byte) (block >>> 8);

            /**GUIDE: XOR VALUE*/
            byte crc = buff[1];
            // The checksum is the XOR of bytes 1 through 19. Byte 0 is still zero while it is
            // computed and then receives the result.
            for (int i = 2; i < 20; i++){
                crc = (byte) (crc ^ buff[i]);
            }

            buff[0] = crc;
            stImageContentChar.setValue(buff);
            // Waits 30 ms on the calling callback thread before each block write.
            SystemClock.sleep(30);
            gatt.writeCharacteristic(stImageContentChar);
            Log.i("ST BLOCK " + block, BluetoothHelper.bytesToHex(buff));
        }else {
            isOadDone = true;
            oadInterface.onOadDone();
        }
    }
}
