package com.norrarix.foboTool.gattcallback;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrarix.foboTool.helper.MyCipher;

import java.util.Arrays;
import java.util.UUID;

/**
 * 车机互转
 */

public class FoboChangeModeGattCallBack {
    public static final UUID AIRPAIR_SERVICE = UUID.fromString("0000fbe0-0000-1000-8000-00805f9b34fb");
    public static final UUID AIRPAIR_CHARACTERISTIC_ID = UUID.fromString("0000fbe1-0000-1000-8000-00805f9b34fb");
    public static final UUID AIRPAIR_CHARACTERISTIC_STATE = UUID.fromString("0000fbe2-0000-1000-8000-00805f9b34fb");
    public static final UUID AIRPAIR_CHARACTERISTIC_USER_ID = UUID.fromString("0000fbe3-0000-1000-8000-00805f9b34fb");
    public static final UUID AIRPAIR_CHARACTERISTIC_AES_KEY = UUID.fromString("0000fbe4-0000-1000-8000-00805f9b34fb");
    public static final UUID AIRPAIR_CHARACTERISTIC_RELEASE_KEY = UUID.fromString("0000fbe5-0000-1000-8000-00805f9b34fb");
    public static final UUID AIRPAIR_CHARACTERISTIC_ACTION = UUID.fromString("0000fbe7-0000-1000-8000-00805f9b34fb");

    public static final UUID PRODUCTION_SERVICE = UUID.fromString("0000fad0-0000-1000-8000-00805f9b34fb");
    public static final UUID PRODUCTION_DEVICE_ID_CHARACTERISTIC = UUID.fromString("0000fad3-0000-1000-8000-00805f9b34fb");

    public static final UUID PRODUCTION_INFO_SERVICE = UUID.fromString("0000fab0-0000-1000-8000-00805f9b34fb");
    public static final UUID PRODUCTION_INFO_CHARACTERISTIC_DEVICE_ID = UUID.fromString("0000fab2-0000-1000-8000-00805f9b34fb");


    public static final  UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    public static final int AIRPAIR_SUCCESSFUL = 0x00;
    public static final int AIRPAIR_PENDING_AIRPAIR_ID = 0x07;
    public static final int AIRPAIR_USER_ID_MATCH = 0x08;
    public static final int AIRPAIR_USER_ID_NOT_MATCH = 0x09;
    public static final int AIRPAIR_OWNED_BY_USER = 0x10;

    public static final int AIRPAIR_RELEASE_SUCCESSFUL = 0x0B;
    public static final int AIRPAIR_RELEASE_FAIL = 0x0C;


    public static final byte[] ACTION_COMPLETE = { 0x00 };

    public static BluetoothGatt bluetoothGatt;

    private static ChangeModeInterface changeModeInterface;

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

        void onChangeDone();

        void onChangingResult(String result);

        void onError();

        void onFailed();
    }

    private static byte[] aesKey;
    static final String TRANSFORMATION = "AES/ECB/NoPadding";
    static final String ALGORITHM = "sha256";

    //  airpare ID
    private static String airpair = "";
    private static boolean isConvertToInCar = false;

    private static boolean isConvertDone = false;
    static final String USER_ID_INCAR = "Example_Magic_ID";

    private static Activity currentActivity;

    private static boolean isError = false;

    /**
     * <p>连接设备并进行车机模式转换</p>
     *
     * @param currentActivity      当前的Activity
     * @param context              上下文
     * @param bluetoothDevice      蓝牙设备
     * @param airpair              配对ID
     * @param isConvertToInCar     是否转换为车机模式
     * @param changeModeInterface  车机互换监听
     */
    public static void connectForDeviceConvert(Activity currentActivity, Context context, BluetoothDevice bluetoothDevice, String airpair, boolean isConvertToInCar, ChangeModeInterface changeModeInterface) {
        if (bluetoothDevice != null) {
            isConvertDone = false;
            isError = false;
            FoboChangeModeGattCallBack.isConvertToInCar = isConvertToInCar;
            FoboChangeModeGattCallBack.airpair = airpair;
            FoboChangeModeGattCallBack.currentActivity = currentActivity;
            FoboChangeModeGattCallBack.changeModeInterface = changeModeInterface;
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            changeModeInterface.onConnected();
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            if (isError) {
                                changeModeInterface.onFailed();
                            } else {
                                if (isConvertDone) {
                                    changeModeInterface.onChangeDone();
                                } else {
                                    changeModeInterface.onDisconnected();
                                }
                            }
                            gatt.close();
                        }
                    } else {
                        changeModeInterface.onFailed();
                        gatt.close();
                    }
                    super.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (gatt.getService(AIRPAIR_SERVICE) != null) {
                            changeModeInterface.onDiscoverService();
                            listeningToAirpairState(gatt, true);
                        } else {
                            isError = true;
                            gatt.disconnect();
                        }
                    } else {
                        isError = true;
                        gatt.disconnect();
                    }
                    super.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    if (characteristic.getUuid().equals(AIRPAIR_CHARACTERISTIC_STATE)) {
                        int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        switch (status) {
                            case AIRPAIR_SUCCESSFUL:
                                changeModeInterface.onAirpairSuccessful();
                                ownChangeMode(gatt);
                                break;
                            case AIRPAIR_PENDING_AIRPAIR_ID:
                            case AIRPAIR_USER_ID_MATCH:
                                changeModeInterface.onUserIdMatch();
                                BluetoothGattCharacteristic airpairCharacteristic = gatt.getService(AIRPAIR_SERVICE).getCharacteristic(AIRPAIR_CHARACTERISTIC_ID);
                                if (aesKey != null) {
                                    byte[] airpairEncryptedValue = MyCipher.encrypt(aesKey, ALGORITHM, TRANSFORMATION, airpair.getBytes());
                                    airpairCharacteristic.setValue(airpairEncryptedValue);
                                    writeCharacteristic(gatt, airpairCharacteristic);
                                } else {
                                    isError = true;
                                    gatt.disconnect();
                                }
                                break;
                            case AIRPAIR_USER_ID_NOT_MATCH:
                                isError = true;
                                gatt.disconnect();
                                break;
                            case AIRPAIR_OWNED_BY_USER:
                                changeModeInterface.onOwn();
                                BluetoothGattCharacteristic phoneModelCharacteristic = gatt.getService(PRODUCTION_SERVICE).getCharacteristic(PRODUCTION_DEVICE_ID_CHARACTERISTIC);
                                if (null != phoneModelCharacteristic) {
                                    changeModeInterface.onEnterChangeMode();
                                    if (isConvertToInCar) {
                                        phoneModelCharacteristic.setValue(new byte[]{(byte) 0x00}); // 转车机 传0
                                    } else {
                                        phoneModelCharacteristic.setValue(new byte[]{(byte) 0x01}); // 車機轉手機 傳1
                                    }
                                    writeCharacteristic(gatt, phoneModelCharacteristic);
                                } else {
                                    isError = true;
                                    gatt.disconnect();
                                }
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
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (descriptor.getCharacteristic().getUuid().equals(AIRPAIR_CHARACTERISTIC_STATE)) {
                            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                changeModeInterface.onEnabledNotification();
                                gatt.readCharacteristic(gatt.getService(AIRPAIR_SERVICE).getCharacteristic(AIRPAIR_CHARACTERISTIC_AES_KEY));
                            } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                                gatt.disconnect();
                            }
                        }
                    } else {

                        isError = true;
                        gatt.disconnect();
                    }
                    super.onDescriptorWrite(gatt, descriptor, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (characteristic.getUuid().equals(AIRPAIR_CHARACTERISTIC_AES_KEY)) {
                            byte[] encryptedValue = characteristic.getValue();
                            aesKey = MyCipher.decrypt(null, ALGORITHM, TRANSFORMATION, encryptedValue);
                            if (aesKey != null) {
                                BluetoothGattCharacteristic userIdCharacteristic = gatt.getService(AIRPAIR_SERVICE).getCharacteristic(AIRPAIR_CHARACTERISTIC_USER_ID);
                                byte[] userIdEncryptedValue = MyCipher.encrypt(aesKey, ALGORITHM, TRANSFORMATION, USER_ID_INCAR.getBytes());
                                userIdCharacteristic.setValue(userIdEncryptedValue);
                                writeCharacteristic(gatt, userIdCharacteristic);
                            } else {
                                isError = true;
                                gatt.disconnect();
                            }
                        }
                    } else {
                        isError = true;
                        gatt.disconnect();
                    }
                    super.onCharacteristicRead(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        UUID uuid = characteristic.getUuid();
                        if (uuid.equals(PRODUCTION_DEVICE_ID_CHARACTERISTIC)) {
                            changeModeInterface.onWriteDeviceId();
                            BluetoothGattCharacteristic fakeDeviceIdCharacteristic = gatt.getService(PRODUCTION_INFO_SERVICE).getCharacteristic(PRODUCTION_INFO_CHARACTERISTIC_DEVICE_ID);
                            if (fakeDeviceIdCharacteristic != null) {
                                fakeDeviceIdCharacteristic.setValue(new byte[]{(byte) 0x87, (byte) 0x15});
                                writeCharacteristic(gatt, fakeDeviceIdCharacteristic);
                            } else {
                                isError = true;
                                gatt.disconnect();
                            }
                        } else if (uuid.equals(PRODUCTION_INFO_CHARACTERISTIC_DEVICE_ID)) {
                            changeModeInterface.onWriteCharacteristicDeviceId();
                            isConvertDone = true;
                            gatt.disconnect();
                        }
                    } else {
                        isError = true;
                        gatt.disconnect();
                    }
                    super.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
        } else {
            changeModeInterface.onError();
        }
    }

    static void writeCharacteristic(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothGatt.writeCharacteristic(characteristic);
            }
        }, 200);
    }

    static void ownChangeMode(BluetoothGatt gatt) {
        BluetoothGattCharacteristic actionCharacteristic = gatt.getService(AIRPAIR_SERVICE).getCharacteristic(AIRPAIR_CHARACTERISTIC_ACTION);
        actionCharacteristic.setValue(ACTION_COMPLETE);
        writeCharacteristic(gatt, actionCharacteristic);
    }

    static void listeningToAirpairState(BluetoothGatt gatt, boolean isListening) {
        BluetoothGattService service = gatt.getService(AIRPAIR_SERVICE);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(AIRPAIR_CHARACTERISTIC_STATE);
        BluetoothGattDescriptor notifyDescriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        gatt.setCharacteristicNotification(notifyDescriptor.getCharacteristic(), isListening);
        if (isListening) {
            notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            notifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(notifyDescriptor);
    }

    public static void disconnectInCar() {
        // The screen that started the link is let go.
        currentActivity = null;
        changeModeInterface = null;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }
}
