/*
 * Lets the user find a nearby InCar or Repeater over Bluetooth LE and write a firmware image to it
 * over the air. A timed scan keeps the strongest advertiser that matches by name or by markers in
 * its scan record. The start button then uploads at once if that device already advertises OAD
 * mode. Otherwise it asks the device through OADHelperNew to switch into OAD mode, scans again for
 * the same address and then uploads. The chosen device and its details sit in fields, several of
 * them static, that the scan callback fills, the connect steps read and completeOrResetData clears
 * when a run ends; every BluetoothHelper and OADHelperNew callback moves onto the UI thread before
 * touching them.
 */
package com.norrarix.foboTool.activities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.foboTool.R;
import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.helper.DialogHelper;
import com.norrarix.foboTool.helper.OADHelperNew;

import java.util.Arrays;

/**
 * Uses the timer and handler fields it inherits from UltraMainActivity to hold the running
 * countdown and to post the delayed reconnect and re-scan steps.
 */
public class UltraInCarOADActivity extends UltraMainActivity implements View.OnClickListener {

    private static final String TAG = "UltraInCarOADActivity";

    /**
     * Length of one scan. At COUNTDOWN_INTERVAL steps of 100 ms the loading dialog's progress
     * moves about 80 times before onFinish ends the scan.
     */
    private static final int COUNTDOWN_TOTAL = 8 * 1000;
    private static int COUNTDOWN_INTERVAL = 100;

    private static final int COUNTDOWN_TOTAL_MELEXIS_TO_TI = 80 * 1000;

    private static final int COUNTDOWN_CONNECT_TOTAL = 10 * 1000;
    private static int COUNTDOWN_CONNECT_INTERVAL = 100;

    Button button_oad_scan, button_oad_start;
    TextView textView_bda_scan, textView_detail2_scan, textView_detail3_scan;
    TextView textView_status_oad, textView_detail2_oad;

    /**
     * Device chosen by the latest scan, and null when there is none. connectInCar stops with a
     * warning without it, and completeOrResetData only does its work while it is set.
     */
    private static BluetoothDevice bluetoothDevice = null;
    /**
     * Filled by the scan for display. type names the device kind, and airpair holds the 16 bytes
     * read after the E0FB marker; it is empty for a device already in OAD mode. enableInCar passes
     * airpair to OADHelperNew.enableConnect.
     */
    String type = "", airpair = "";
    /**
     * The only address a retry scan accepts; it is copied from currentBda once the device reports
     * that it entered OAD mode.
     */
    String retryScanBda = "";
    /**
     * Negated RSSI of the chosen device, where lower means nearer. The starting value of 100 means
     * any advertisement stronger than -100 dBm can become the first pick. onCreate and
     * completeOrResetData put it back to 100.
     */
    private static int currentRssi = 100;
    /**
     * Address of the current pick, written together with bluetoothDevice so the OAD switch can
     * remember which device to look for again.
     */
    private static String currentBda = "";
    /**
     * Firmware version reported when enableInCar connects; it is shown in the loading message.
     */
    private static String deviceFirmware = "";
    /**
     * Image size from onOADStarted, kept as text only for the progress log lines.
     */
    private static String totalBytes = "";

    /**
     * Set when the chosen device's name contains ULT-O. connectInCar then uploads firmware
     * directly; otherwise it first switches the device through enableInCar.
     */
    private boolean isOadEnable = false;
    /**
     * Limits the scan filter to retryScanBda. It also makes scanInCar's onFinish schedule
     * connectInCar itself instead of waiting for the start button.
     */
    private boolean isRetryScan = false;
    private RadioButton radioButton;
    private RadioGroup radioGroupVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incar);

        getSupportActionBar().setTitle("Ultra InCar/Repeater OAD");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textView_bda_scan = findViewById(R.id.textView_bda_scan);
        textView_detail2_scan = findViewById(R.id.textView_detail2_scan);
        textView_detail3_scan = findViewById(R.id.textView_detail3_scan);

        textView_status_oad = findViewById(R.id.textView_status_oad);
        textView_detail2_oad = findViewById(R.id.textView_detail2_oad);

        button_oad_scan = findViewById(R.id.button_oad_scan);
        button_oad_start = findViewById(R.id.button_oad_start);

        radioGroupVersion = findViewById(R.id.radioGroupVersion);

        // These fields are static and keep their values from an earlier instance of this screen,
        // so they are cleared on every create. currentBda is reset only in completeOrResetData.
        bluetoothDevice = null;
        currentRssi = 100;
        type = "";
        airpair = "";
        retryScanBda = "";
        deviceFirmware = "";
        totalBytes = "";

        isOadEnable = false;
        isRetryScan = false;

        // Runs before the click listeners are attached and leaves only the scan button enabled, so
        // start cannot be pressed before a device is found.
        initUi();

        button_oad_scan.setOnClickListener(this);
        button_oad_start.setOnClickListener(this);

    }

    /**
     * Returns labels and buttons to the state before a scan and attaches the radio listener. Only
     * views change here; device fields stay as they are, so callers that must also forget the
     * device use completeOrResetData.
     */
    private void initUi() {
        resetBdaTextView();

        resetStatusTextView();

        resetDetailTextView(textView_detail2_scan);
        resetDetailTextView(textView_detail3_scan);
        resetDetailTextView(textView_detail2_oad);

        disableView(button_oad_start);
        enableView(button_oad_scan);
        button_oad_scan.setText(getString(R.string.scan));

        initRadioButton();
    }

    /**
     * The listener stores the last checked button in the radioButton field. upgradeFirmwareFile
     * reads the group's checked id directly.
     */
    private void initRadioButton() {

        radioGroupVersion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                radioButton = group.findViewById(checkedId);
            }
        });
    }

    /**
     * Forgets the chosen device and every scan and connect field, and resets the views through
     * initUi. The whole body is skipped when bluetoothDevice is null, so after a scan that found
     * nothing it changes nothing; callers on that path call initUi themselves.
     */
    private void completeOrResetData() {
        if (bluetoothDevice != null) {

            initUi();

            currentRssi = 100;
            bluetoothDevice = null;
            currentBda = "";
            type = "";
            airpair = "";
            retryScanBda = "";
            deviceFirmware = "";
            totalBytes = "";

            isOadEnable = false;
            isRetryScan = false;

            button_oad_scan.setText(getString(R.string.scan));
        }
    }

    /**
     * Runs one timed scan. The countdown drives the loading dialog and ends the scan after
     * COUNTDOWN_TOTAL, while the scan callback replaces the pick as adverts arrive. onFinish acts
     * on what is left in bluetoothDevice: nothing found offers a retry, a normal scan shows the
     * result and enables start, and a retry scan also schedules connectInCar.
     */
    private void scanInCar() {
        final CountDownTimer countDownTimer = timer = new CountDownTimer(COUNTDOWN_TOTAL, COUNTDOWN_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                // Progress is the elapsed time over the total. With 6000 ms still remaining of
                // 8000, it passes 2000 of 8000, a quarter of the bar.
                DialogHelper.setLoadingDialogProgress((int) (COUNTDOWN_TOTAL - millisUntilFinished), COUNTDOWN_TOTAL);
            }

            public void onFinish() {
                // New scan results are stopped before the pick is read and shown.
                BluetoothHelper.stopScan();
                if (bluetoothDevice == null) {
                    UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            DialogHelper.dismissLoadingDialog();

                            DialogHelper.showConfirmDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_scan_step), getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    DialogHelper.dismissConfirmDialog();

                                    DialogHelper.showLoadingDialog(UltraInCarOADActivity.this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                                    // Retry keeps the current mode, because nothing here clears
                                    // isRetryScan or retryScanBda. A retry after the OAD switch
                                    // therefore still looks only for that address.
                                    scanInCar();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    DialogHelper.dismissConfirmDialog();

                                    initUi();
                                    // completeOrResetData does nothing here because no device was
                                    // found, so the initUi call above is what restores the
                                    // buttons.
                                    completeOrResetData();
                                }
                            });

                        }
                    });

                } else {

                    // In retry mode the device has just been switched to OAD mode, so the flow
                    // moves on to connecting without the user pressing start.
                    if (isRetryScan) {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showLoadingDialog(UltraInCarOADActivity.this, getString(R.string.please_wait), getString(R.string.incar_connecting));
                        textView_bda_scan.setText("Bda: " + bluetoothDevice.getAddress());
                        textView_detail2_scan.setText("Airpair: " + airpair);
                        textView_detail3_scan.setText("Type: " + type);

                        enableView(button_oad_start);
                        enableView(button_oad_scan);
                        button_oad_scan.setText(getString(R.string.scan));

                        // Give the device time before connecting
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                connectInCar();
                            }
                        }, 5000);

                    } else {
                        // A normal scan stops here. The result is shown and the user picks a
                        // firmware version and presses start.
                        DialogHelper.dismissLoadingDialog();

                        textView_bda_scan.setText("Bda: " + bluetoothDevice.getAddress());
                        textView_detail2_scan.setText("Airpair: " + airpair);
                        textView_detail3_scan.setText("Type: " + type);

                        enableView(button_oad_start);
                        enableView(button_oad_scan);
                        button_oad_scan.setText(getString(R.string.scan));
                    }

                }
            }
        }.start();

        // Each advert goes through the filter on the UI thread. It can replace bluetoothDevice,
        // currentBda, currentRssi, type, airpair and isOadEnable until the countdown stops the
        // scan.
        BluetoothHelper.startScanning(new BluetoothHelper.BluetoothScanCallback() {
            @Override
            public void onScan(final ScanResult result) {

                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The converted record is searched below for the E0FB and FFFA markers; it
                        // is built for every result, including retry-mode ones that do not use it.
                        String scanRecordHex = BluetoothHelper.scanRecordConvert(result.getScanRecord().getBytes());
                        if (isRetryScan) {
                            // Only the remembered address is accepted, with no RSSI comparison, so
                            // each advert from it overwrites the fields. Its name alone decides
                            // isOadEnable; without ULT-O, connectInCar takes the enableInCar path
                            // again.
                            if (result.getDevice().getAddress().equals(retryScanBda)) {

                                if (result.getDevice().getName() != null && result.getDevice().getName().contains("ULT-O")) {
                                    isOadEnable = true;
                                    airpair = "";
                                    type = "InCar/Repeater in OAD mode";
                                } else {
                                    isOadEnable = false;
                                    airpair = "";
                                    type = "";
                                }

                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                currentRssi = -result.getRssi();

                                bluetoothDevice = result.getDevice();
                                currentBda = result.getDevice().getAddress();
                            }

                        } else {

                            // In a normal scan, any name containing ULT-O marks a device already
                            // in OAD mode. No scan record marker is needed, and there is no
                            // airpair to read.
                            if (result.getDevice().getName() != null && result.getDevice().getName().contains("ULT-O")) {
                                // The negated RSSI is compared so the smaller value wins. With the
                                // pick at 70 (-70 dBm), an advert at -65 dBm gives 65 and replaces
                                // it, while one at -80 dBm gives 80 and is ignored.
                                if (currentRssi > -result.getRssi()) {
                                    isOadEnable = true;
                                    Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                    airpair = "";
                                    type = "InCar/Repeater in OAD mode";
                                    currentRssi = -result.getRssi();

                                    bluetoothDevice = result.getDevice();
                                    currentBda = result.getDevice().getAddress();
                                }
                            } else {
                                // Devices not yet in OAD mode are recognised only when the record
                                // contains E0FB. Named ones are then sorted by ULT-I or ULT-R, and
                                // nameless ones by the FFFA check below.
                                if (scanRecordHex.contains("E0FB")) {

                                    if (result.getDevice().getName() != null) {

                                        if (result.getDevice().getName().contains("ULT-I")) {
                                            if (currentRssi > -result.getRssi()) {
                                                isOadEnable = false;
                                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                                // The index into the converted string is halved to
                                                // get a byte offset into the raw record, which
                                                // assumes two characters per byte. For example,
                                                // "E0FB" at character 10 gives index 14, so bytes 7
                                                // to 22 (the 16 bytes after the marker) become the
                                                // airpair.
                                                int index = scanRecordHex.indexOf("E0FB") + 4;
                                                airpair = new String(Arrays.copyOfRange(result.getScanRecord().getBytes(), index / 2, index / 2 + 16));
                                                type = "InCar";

                                                currentRssi = -result.getRssi();
                                                bluetoothDevice = result.getDevice();
                                                currentBda = result.getDevice().getAddress();
                                            }
                                        } else if (result.getDevice().getName().contains("ULT-R")) {
                                            if (currentRssi > -result.getRssi()) {
                                                isOadEnable = false;
                                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                                int index = scanRecordHex.indexOf("E0FB") + 4;
                                                airpair = new String(Arrays.copyOfRange(result.getScanRecord().getBytes(), index / 2, index / 2 + 16));
                                                type = "Repeater";

                                                currentRssi = -result.getRssi();
                                                bluetoothDevice = result.getDevice();
                                                currentBda = result.getDevice().getAddress();
                                            }
                                        } else if (result.getDevice().getName().contains("ULT-O")) {
                                            if (currentRssi > -result.getRssi()) {
                                                isOadEnable = true;
                                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                                airpair = "";
                                                type = "InCar/Repeater in OAD mode";
                                                currentRssi = -result.getRssi();

                                                bluetoothDevice = result.getDevice();
                                                currentBda = result.getDevice().getAddress();
                                            }
                                        }
                                    } else {

                                        // Nameless adverts also need FFFA. The four characters
                                        // from position 18 of the converted record choose the
                                        // kind, 1502 for InCar and 1503 for Repeater; any other
                                        // value leaves the pick unchanged.
                                        if (scanRecordHex.contains("FFFA")) {
                                            if (scanRecordHex.substring(18, 22).toLowerCase().equals("1502")) {
                                                if (currentRssi > -result.getRssi()) {
                                                    isOadEnable = false;
                                                    Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                                    // The airpair offset is taken from E0FB in the same
                                                    // way as in the named branches.
                                                    int index = scanRecordHex.indexOf("E0FB") + 4;
                                                    airpair = new String(Arrays.copyOfRange(result.getScanRecord().getBytes(), index / 2, index / 2 + 16));
                                                    type = "InCar";

                                                    currentRssi = -result.getRssi();
                                                    bluetoothDevice = result.getDevice();
                                                    currentBda = result.getDevice().getAddress();
                                                }
                                            } else if (scanRecordHex.substring(18, 22).toLowerCase().equals("1503")) {
                                                if (currentRssi > -result.getRssi()) {
                                                    isOadEnable = false;
                                                    Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                                    int index = scanRecordHex.indexOf("E0FB") + 4;
                                                    airpair = new String(Arrays.copyOfRange(result.getScanRecord().getBytes(), index / 2, index / 2 + 16));
                                                    type = "Repeater";

                                                    currentRssi = -result.getRssi();
                                                    bluetoothDevice = result.getDevice();
                                                    currentBda = result.getDevice().getAddress();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

            }

            @Override
            public void onScanError(final int errorCode) {

                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A scan error is only logged. The countdown keeps running, so onFinish
                        // still stops the scan and reports what was found.
                        Log.e(TAG, "scan error: " + errorCode);

                    }
                });
            }

            @Override
            public void onScanFailed() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // The scan never started, so the countdown is cancelled to keep its
                        // onFinish from offering a retry on top of this warning.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        initUi();
                        completeOrResetData();

                        DialogHelper.dismissLoadingDialog();

                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.bluetooth_adapter_not_working), null);

                    }
                });
            }

            @Override
            public void onPermissionDenied() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Same teardown as onScanFailed, with a message about the missing scan
                        // permission instead.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        initUi();
                        completeOrResetData();

                        DialogHelper.dismissLoadingDialog();

                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.bluetooth_scan_permission), null);

                    }
                });
            }
        });


    }

    /**
     * Switches a device that is not yet in OAD mode. It connects with the airpair, records the
     * reported firmware, asks the device to enter OAD mode, and on success starts the delayed
     * retry scan that leads back to connectInCar. Each failure callback dismisses the dialog,
     * resets all fields and shows its own warning.
     */
    private void enableInCar() {
        OADHelperNew.enableConnect(this, airpair, new OADHelperNew.NewEnableOADInterface() {
            @Override
            public void onConnected(final String fw) {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        deviceFirmware = fw;

                        DialogHelper.setLoadingMessage("InCar/Repeater connected\nDevice Firmware: " + deviceFirmware + "\n");

                        // The OAD-mode request goes out only after the connection has reported the
                        // firmware version.
                        OADHelperNew.onEnableOAD();

                    }
                });
            }

            @Override
            public void onDisconnected() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.dismissLoadingDialog();

                        completeOrResetData();

                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_repeater_disconnect), null);

                    }
                });
            }

            @Override
            public void onFailed() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.dismissLoadingDialog();

                        completeOrResetData();

                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_repeater_enable_oad_process_onfailed), null);

                    }
                });
            }

            @Override
            public void onOadEnabled() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The message is replaced and the dialog closed at once; a new scanning
                        // dialog opens below for the re-scan.
                        DialogHelper.setLoadingMessage("InCar/Repeater is on OAD Mode");

                        DialogHelper.dismissLoadingDialog();

                        // Set retry mode and remember the address before the delayed re-scan,
                        // because scanInCar's filter and its onFinish branch both read these
                        // fields. The device is picked again only if the re-scan sees it.
                        isRetryScan = true;
                        retryScanBda = currentBda;
                        bluetoothDevice = null;

                        DialogHelper.showLoadingDialog(UltraInCarOADActivity.this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                        // Re-scan for the same device, now in OAD mode
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                scanInCar();
                            }
                        }, 5000);

                    }
                });
            }

            @Override
            public void onError() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.dismissLoadingDialog();

                        completeOrResetData();

                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.device_error), null);

                    }
                });
            }
        });
    }

    /**
     * Writes the selected firmware file to a device already in OAD mode: connect, then startOAD,
     * then wait for progress and completion. The 10 s countdown covers only the steps up to
     * onOADStarted.
     */
    private void connectInCarOAD() {
        // This gives the connection 10 s to reach onOADStarted. The timer is cancelled only there,
        // in onOadNotFound, onFailed and onError and when the screen is destroyed, so a connect
        // that stalls before the transfer begins is torn down by onFinish.
        final CountDownTimer countDownTimer = timer = new CountDownTimer(COUNTDOWN_CONNECT_TOTAL, COUNTDOWN_CONNECT_INTERVAL) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();

                        // Fields and views are reset before the link is dropped, then the user is
                        // told the process failed.
                        completeOrResetData();

                        OADHelperNew.disconnectInCar();

                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_repeater_oad_process_onfailed), null);

                    }
                });
            }
        }.start();

        // The file path is read from the radio selection at this moment, so upgradeFirmwareFile
        // shows its toast once more here.
        OADHelperNew.connect(this, this, upgradeFirmwareFile(), new OADHelperNew.NewOADInterface() {
            @Override
            public void onConnected() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.setLoadingMessage("InCar/Repeater connected for OAD progress");

                        // The transfer starts only after the connection is confirmed.
                        OADHelperNew.startOAD();

                    }
                });
            }

            @Override
            public void onOADStarted(final int size) {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        // Cancelling the countdown first means a long transfer is not torn down by
                        // the 10 s limit.
                        totalBytes = String.valueOf(size);

                        Log.e(TAG, "Total bytes: " + totalBytes);

                        DialogHelper.setLoadingMessage(getString(R.string.update_firmware));
                    }
                });

            }

            @Override
            public void onOADProgress(final int progress) {
                // Progress is only logged; the loading dialog keeps the update message until
                // onOADDone.
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Total bytes: " + totalBytes);
                        Log.e(TAG, "Progress: " + progress);

                    }
                });
            }

            @Override
            public void onOADDone() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.dismissLoadingDialog();

                        // Success ends with the same reset as a failure, so the next update starts
                        // from a new scan.
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_notice), getString(R.string.oad_firmware_complete), null);
                    }
                });
            }

            @Override
            public void onOadNotFound() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The countdown is cancelled so its onFinish does not show a second
                        // warning after this one.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        DialogHelper.dismissLoadingDialog();

                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.oad_not_found), null);
                    }
                });
            }

            @Override
            public void onFailed() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        DialogHelper.dismissLoadingDialog();

                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_repeater_oad_process_onfailed), null);
                    }
                });
            }

            @Override
            public void onError() {
                UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        DialogHelper.dismissLoadingDialog();

                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.device_error), null);
                    }
                });
            }
        });
    }

    /**
     * Maps the checked radio button's label to a firmware path by comparing it with the three
     * version strings, and shows a toast naming the file. It returns an empty string when nothing
     * is checked, because the group reports -1 and the lookup gives null, or when the label
     * matches none. connectInCar treats the empty string as a missing file.
     */
    private String upgradeFirmwareFile() {
        int selectedId = radioGroupVersion.getCheckedRadioButtonId();
        RadioButton radioButton = radioGroupVersion.findViewById(selectedId);

        if (radioButton == null) {
            return "";
        }

        if (radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_1312))) {
            Toast.makeText(this, "Firmware file ULT_ICU_R01.03.12.bin selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR;
        } else if (radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_210))) {
            Toast.makeText(this, "Firmware file ULT_ICU_R02.01.00.bin selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR_NEW;
        } else if (radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_211))) {
            Toast.makeText(this, "Firmware file ULT_XXX_R02.01.01.bin selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR_NEW_LATEST;
        } else {
            return "";
        }

    }

    /**
     * Handles the start button. It needs a chosen device, hands it to OADHelperNew, then either
     * uploads directly when isOadEnable is set or switches the device through enableInCar first.
     * It is also reached from scanInCar's retry branch after the device has entered OAD mode.
     */
    private void connectInCar() {

        if (bluetoothDevice != null) {

            DialogHelper.showLoadingDialog(UltraInCarOADActivity.this, getString(R.string.please_wait), getString(R.string.incar_connecting));

            OADHelperNew.setBluetoothDevice(bluetoothDevice);

            if (isOadEnable) {
                textView_status_oad.setText("Status: Started");
                button_oad_start.setText("Start");

                // The label gets the chosen path, and the same lookup runs again for the check
                // below.
                textView_detail2_oad.setText(upgradeFirmwareFile());
                if (!upgradeFirmwareFile().equals("")) {
                    connectInCarOAD();
                } else {

                    // Fields are reset only when the user dismisses this warning.
                    DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.firmware_file_missing), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    completeOrResetData();

                                }
                            });

                        }
                    });
                }

            } else {
                enableInCar();
            }

        } else {

            // Without a device nothing is connected; the warning's button leads back to a reset,
            // which does nothing here because no device is held.
            DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_warning), getString(R.string.device_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    UltraInCarOADActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            completeOrResetData();

                        }
                    });

                }
            });


        }


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_oad_scan:

                DialogHelper.showLoadingDialog(UltraInCarOADActivity.this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                // Forgets any earlier pick before scanning, so the RSSI comparison starts again
                // from 100.
                completeOrResetData();
                scanInCar();

                // This comes after completeOrResetData because its initUi enables the scan button
                // again and restores its text.
                disableView(button_oad_scan);
                button_oad_scan.setText("Scanning");

                disableView(button_oad_start);
                break;
            case R.id.button_oad_start:

                // Both buttons are locked for the whole connect flow; the reset paths enable them
                // again through initUi.
                disableView(button_oad_start);
                disableView(button_oad_scan);

                connectInCar();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {

        // The screen may sleep again once this screen is no longer in front.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the display on while the screen is visible, so a long scan or transfer is not
        // interrupted by the screen turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Stops the scan, the timer and the delayed steps and drops the connection so no callback
        // reaches this activity after it is destroyed.
        BluetoothHelper.stopScan();
        OADHelperNew.disconnectInCar();

        // initUi is called directly as well, because completeOrResetData skips it when no device
        // is held.
        initUi();
        completeOrResetData();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The action bar's up arrow behaves like the back key.
                onBackPressed();
                break;
            case R.id.menu_info:
                // The info item shows a notice about InCar updates and leaves the screen as it is.
                DialogHelper.showWarningInfoDialog(UltraInCarOADActivity.this, getString(R.string.dialog_notice), getString(R.string.notice_incar), null);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    private void disableView(View view) {
        // The enabled state and the background are switched together, so the button looks disabled
        // whenever it cannot be pressed.
        view.setEnabled(false);
        view.setBackgroundResource(R.drawable.disable_rect_button);
    }

    private void enableView(View view) {
        // Restores the pressable state and the normal button background.
        view.setEnabled(true);
        view.setBackgroundResource(R.drawable.rect_button);
    }

    private void resetDetailTextView(TextView textView) {
        // "--" is the placeholder shown before a scan fills the detail.
        textView.setText("--");
    }

    private void resetBdaTextView() {
        textView_bda_scan.setText("Bda:");
    }

    private void resetStatusTextView() {
        textView_status_oad.setText("Status:");
    }
}
