/*
 * Reports from EnableOadGattCallback: connected with the unit's name, disconnected, failed, OAD
 * enabled.
 */
package com.norrarix.foboTool.interfaces;

public interface EnableOadInterface {
    void onConnected(String deviceName);
    void onDisconnected();
    void onFailed();
    void onOadEnabled();
}
