/*
 * Listener for a whole OAD run: scan and rescan results with airpair and address, connection,
 * progress, completion and failure.
 */
package com.norrarix.foboTool.interfaces;

public interface OadHelperInterface {
    void onScan(String airPairId, String bda);
    void onConnected(String board);
    void onDisconnected();
    void onOADStarted(int oadSize);
    void onOADDone();
    void onOADProgress(int progress);
    void onFailed();
    void onRescan(String airpairId, String bda);
    void onSensorNotRelease();
}
