/*
 * Events from OadGattCallback; UltraInCarBluetoothGattCallBack forwards all of them except
 * onBluetoothRestart.
 */
package com.norrarix.foboTool.interfaces;

public interface OadInterface {
    void onConnected();
    void onFailed();
    void onOadDone();
    void onOadNotFound();
    void onOadProgress(int progress);
    void onOadStarted(int progress);
    void onBluetoothRestart();
}
