/*
 * Converts a nearby InCar or Repeater device over Bluetooth LE in two stages. The Scan button runs
 * an 8-second scan that keeps the strongest matching advertiser, and the Start button then
 * connects to it. If the device is not yet advertising in OAD mode, enableInCar connects with the
 * airpair value taken from its advertisement and asks it to enter OAD mode; a second scan then
 * looks only for that same address and connects again by itself when its timer ends. Once in OAD
 * mode, connectInCarOAD passes the firmware file picked in the radio group to OADHelperNew and
 * starts the transfer. Scan callbacks, timers and connection callbacks share the selection fields,
 * and completeOrResetData returns them and the screen to the pre-scan state after each run.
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

public class UltraInCarOADConvertActivity extends UltraMainActivity implements View.OnClickListener {

    private static final String TAG = "UltraInCarOADConvert";
    /**
     * Scan panel (address, airpair, type) and OAD panel (status, chosen firmware file); initUi
     * puts placeholders back in all five.
     */
    TextView textView_bda_scan;
    TextView textView_detail2_scan;
    TextView textView_detail3_scan;
    TextView textView_status_oad;
    TextView textView_detail2_oad;
    Button button_oad_scan;
    Button button_oad_start;
    /**
     * Sixteen bytes cut from the advertisement after the "E0FB" marker, turned into a String;
     * empty for devices already in OAD mode. enableInCar hands it to OADHelperNew.enableConnect.
     */
    String airpair = "";
    /**
     * Address of the device that was just switched into OAD mode; while isRetryScan is true, scan
     * results from any other address are ignored.
     */
    String retryScanBda = "";
    /**
     * Label shown as "Type:": "InCar", "Repeater" or "InCar/Repeater in OAD mode", or empty when
     * the retry scan finds the address without "ULT-O" in its name.
     */
    String type = "";
    /**
     * Tick period in milliseconds for the scan timer; with the 8000 ms total that gives about 80
     * progress updates.
     */
    private static int COUNTDOWN_INTERVAL = 100;
    private static final int COUNTDOWN_TOTAL = 8000;
    private static final int COUNTDOWN_TOTAL_MELEXIS_TO_TI = 80000;
    /**
     * Holds the negated RSSI of the current pick, so a smaller value means a stronger signal.
     * Starting at 100 lets any device above -100 dBm win the first comparison; for example, an
     * advert at -60 sets it to 60, and a later one at -70 gives 70, which does not replace it.
     */
    private static int currentRssi = 100;
    /**
     * Address of the current pick; onOadEnabled copies it into retryScanBda for the second scan.
     */
    private static String currentBda = "";
    /**
     * Total reported by onOADStarted, kept as a string so each progress log line can repeat it.
     */
    private static String totalBytes = "";
    /**
     * Device chosen by the scan; null means no pick. completeOrResetData and connectInCar both
     * test it, and connectInCar hands it to OADHelperNew.
     */
    private static BluetoothDevice bluetoothDevice;
    /**
     * True when the pick advertises "ULT-O" in its name; connectInCar uses it to choose between
     * the firmware transfer and the enable-OAD step.
     */
    private boolean isOadEnable = false;
    /**
     * Set once the device has entered OAD mode. It narrows the scan filter to retryScanBda and
     * makes the timer's onFinish connect without a button press.
     */
    private boolean isRetryScan = false;
    private RadioGroup radioGroupVersion;
    /**
     * Updated by the listener in initRadioButton each time the selection changes.
     */
    private RadioButton radioButton;
    /**
     * Firmware string reported when enableInCar connects; it is shown in the loading message.
     */
    private static String deviceFirmware = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views below must exist before initUi runs, so the layout is set first.
        setContentView(R.layout.activity_incar);
        getSupportActionBar().setTitle("InCar/Repeater Convert");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        textView_bda_scan = findViewById(R.id.textView_bda_scan);
        textView_detail2_scan = findViewById(R.id.textView_detail2_scan);
        textView_detail3_scan = findViewById(R.id.textView_detail3_scan);
        textView_status_oad = findViewById(R.id.textView_status_oad);
        textView_detail2_oad = findViewById(R.id.textView_detail2_oad);
        button_oad_scan = findViewById(R.id.button_oad_scan);
        button_oad_start = findViewById(R.id.button_oad_start);
        radioGroupVersion = findViewById(R.id.radioGroupVersion);

        // Several of these fields are static and would otherwise carry a device, signal level or
        // strings over from an earlier instance of this screen.
        bluetoothDevice = null;
        currentRssi = 100;
        type = "";
        airpair = "";
        retryScanBda = "";
        deviceFirmware = "";
        totalBytes = "";

        isOadEnable = false;
        isRetryScan = false;

        // Runs before the listeners are attached, so Start is already disabled before the user can
        // press anything.
        initUi();

        button_oad_scan.setOnClickListener(this);
        button_oad_start.setOnClickListener(this);
    }

    /**
     * Puts the screen in its pre-scan state: placeholder texts, Start disabled, Scan enabled and
     * labelled again. It also reattaches the radio listener. completeOrResetData and the failure
     * paths call it.
     */
    private void initUi(){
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
     * Keeps radioButton pointing at whichever version the user last checked.
     */
    private void initRadioButton(){
        radioGroupVersion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioButton = group.findViewById(checkedId);
            }
        });
    }

    /**
     * Called before each new scan and after every finished, failed or cancelled run. It restores
     * the UI and clears the pick, so the next scan compares signals from 100 again.
     */
    private void completeOrResetData(){
        // A reset happens only once a device has been chosen. With no device, nothing here
        // changes.
        if(bluetoothDevice!=null){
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
     * Starts an 8-second timer and a BLE scan together. Scan callbacks update the shared selection
     * fields, and the timer's onFinish stops the scan and acts on whatever was chosen. The same
     * method serves both the first scan and the retry scan; isRetryScan decides which rules apply.
     */
    private void scanInCar() {
        // The timer is also stored in the inherited timer field, and the local final copy lets the
        // failure callbacks below cancel it.
        final CountDownTimer countDownTimer = timer = new CountDownTimer(COUNTDOWN_TOTAL, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished is the time left, so the elapsed time is shown as progress.
                // For example, 6000 left gives 2000 of 8000.
                DialogHelper.setLoadingDialogProgress((int) (COUNTDOWN_TOTAL - millisUntilFinished), COUNTDOWN_TOTAL);
            }
            @Override
            public void onFinish() {
                // The scan is stopped before bluetoothDevice is read, so no later result can
                // replace the pick while it is being shown.
                BluetoothHelper.stopScan();
                // Nothing matched. The dialog either runs the same scan again, keeping isRetryScan
                // as it was, or cancels and resets the screen.
                if (bluetoothDevice == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showConfirmDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_scan_step), getString(R.string.retry), getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            DialogHelper.dismissConfirmDialog();
                                            DialogHelper.showLoadingDialog(UltraInCarOADConvertActivity.this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                                            scanInCar();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            DialogHelper.dismissConfirmDialog();
                                            initUi();
                                            completeOrResetData();
                                        }
                                    });
                        }
                    });
                } else {
                    // Retry after OAD mode was enabled. The labels are filled and Start is enabled
                    // as in a first scan, but connectInCar runs by itself after 200 ms on the
                    // inherited handler. Because isOadEnable is now true for a "ULT-O" name, it
                    // goes straight to the firmware transfer.
                    if(isRetryScan){
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showLoadingDialog(UltraInCarOADConvertActivity.this, getString(R.string.please_wait), getString(R.string.incar_connecting));
                        textView_bda_scan.setText("Bda: " + bluetoothDevice.getAddress());
                        textView_detail2_scan.setText("Airpair: " + airpair);
                        textView_detail3_scan.setText("Type: " + type);

                        enableView(button_oad_start);
                        enableView(button_oad_scan);
                        button_oad_scan.setText(getString(R.string.scan));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectInCar();
                            }
                        }, 200);
                    }else{
                        // First scan: results are only shown, and the user must press Start to
                        // connect.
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
        };
        countDownTimer.start();

        // Callbacks arrive off the main thread, so each one posts its work with runOnUiThread
        // before touching fields or views.
        BluetoothHelper.startScanning(new BluetoothHelper.BluetoothScanCallback() {
            @Override
            public void onScan(final ScanResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Converts the raw advertisement bytes to a hex string; all marker
                        // searches below work on this string, while airpair is cut from the raw
                        // bytes.
                        String scanRecordHex = BluetoothHelper.scanRecordConvert(result.getScanRecord().getBytes());
                        // In retry mode no RSSI comparison is made: every advert from the
                        // remembered address updates the pick, and its name alone decides whether
                        // it is now in OAD mode.
                        if(isRetryScan){
                            if(result.getDevice().getAddress().equals(retryScanBda)){
                                if (result.getDevice().getName() != null && result.getDevice().getName().contains("ULT-O")) {
                                    isOadEnable = true;
                                    airpair = "";
                                    type = "InCar/Repeater in OAD mode";
                                }else{
                                    isOadEnable = false;
                                    airpair = "";
                                    type = "";
                                }

                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                // The signal is still stored so the field stays consistent with
                                // the pick.
                                currentRssi = -result.getRssi();
                                bluetoothDevice = result.getDevice();
                                currentBda = result.getDevice().getAddress();
                            }
                        }else if (result.getDevice().getName() != null && result.getDevice().getName().contains("ULT-O")) {
                            // Example: with a current value of 70, an advert at -55 gives 55;
                            // since 70 > 55 it becomes the new pick.
                            if (currentRssi > -result.getRssi()) {
                                isOadEnable = true;
                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                airpair = "";
                                type = "InCar/Repeater in OAD mode";
                                currentRssi = -result.getRssi();
                                bluetoothDevice = result.getDevice();
                                currentBda = result.getDevice().getAddress();
                            }
                        }else if (scanRecordHex.contains("E0FB")) {
                            if(result.getDevice().getName() != null) {
                                if (result.getDevice().getName().contains("ULT-I")) {
                                    if (currentRssi > -result.getRssi()) {
                                        isOadEnable = false;
                                        Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                        // The 4 is added to skip the marker text. Halving turns a
                                        // character index in scanRecordHex into a byte index in the
                                        // raw record, and the 16 bytes that follow become airpair.
                                        // For example, a marker at character 10 gives index = 14,
                                        // so bytes 7 to 22 are copied.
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
                                        // Arrays.copyOfRange pads with zero bytes when the record
                                        // ends before index / 2 + 16, so airpair can hold trailing
                                        // zero characters.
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
                            }else if (scanRecordHex.contains("FFFA")) {
                                // This branch runs only when the name is null. Characters 18 to 21
                                // of scanRecordHex are compared with "1502" or "1503" to choose
                                // InCar or Repeater.
                                if (scanRecordHex.substring(18, 22).toLowerCase().equals("1502")) {
                                    if (currentRssi > -result.getRssi()) {
                                        isOadEnable = false;
                                        Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                        // The "E0FB" marker is known to be present here, because
                                        // this branch sits inside its check, so the same offset
                                        // rule gives airpair.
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
                });
            }

            @Override
            public void onScanFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(countDownTimer!=null){
                            countDownTimer.cancel();
                        }

                        initUi();
                        completeOrResetData();

                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning),getString(R.string.bluetooth_adapter_not_working), null);
                    }
                });
            }

            @Override
            public void onPermissionDenied() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(countDownTimer!=null){
                            countDownTimer.cancel();
                        }

                        initUi();
                        completeOrResetData();

                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning),getString(R.string.bluetooth_scan_permission), null);
                    }
                });

            }

            @Override
            public void onScanError(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "scan error: " + errorCode);
                    }
                });

            }
        });

    }

    /**
     * First stage for a device not yet in OAD mode. The expected order is onConnected, which calls
     * onEnableOAD, then onOadEnabled, which starts the retry scan. A disconnect, failure or error
     * resets the screen and shows a warning instead.
     */
    private void enableInCar() {
        OADHelperNew.enableConnect(this, airpair, new OADHelperNew.NewEnableOADInterface() {
            @Override
            public void onConnected(final String firmware) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Kept in the field as well as in the loading message.
                        deviceFirmware = firmware;
                        DialogHelper.setLoadingMessage("InCar/Repeater connected\nDevice Firmware: " + firmware + "\n");
                        OADHelperNew.onEnableOAD();
                    }
                });

            }

            @Override
            public void onDisconnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning),getString(R.string.incar_repeater_disconnect), null);
                    }
                });
            }

            @Override
            public void onFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning),getString(R.string.incar_repeater_enable_oad_process_onfailed), null);
                    }
                });
            }

            @Override
            public void onOadEnabled() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.setLoadingMessage("InCar/Repeater is on OAD Mode");
                        DialogHelper.dismissLoadingDialog();

                        // retryScanBda must be set before scanInCar starts, because the retry scan
                        // matches only this address. bluetoothDevice is cleared, so the retry's
                        // onFinish takes the connect path only if the address is seen again.
                        isRetryScan = true;
                        retryScanBda = currentBda;
                        bluetoothDevice = null;
                        DialogHelper.showLoadingDialog(UltraInCarOADConvertActivity.this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                        scanInCar();
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning),getString(R.string.device_error), null);
                    }
                });
            }
        });
    }

    /**
     * Second stage for a device in OAD mode. The firmware file is read again from the radio group
     * here. onConnected starts the transfer, onOADStarted reports the total size, and onOADDone or
     * a failure ends the run with a reset and a dialog.
     */
    private void connectInCarOAD() {
        OADHelperNew.connect(this, this, upgradeFirmwareFile(), new OADHelperNew.NewOADInterface() {
            @Override
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.setLoadingMessage("InCar/Repeater connected for OAD progress");
                        // startOAD is called only after the connection is reported, because the
                        // transfer needs an open link.
                        OADHelperNew.startOAD();
                    }
                });
            }

            @Override
            public void onOADStarted(final int total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The total is kept as text only for the progress logs.
                        totalBytes = String.valueOf(total);
                        Log.e(TAG, "Total bytes: " + totalBytes);
                        DialogHelper.setLoadingMessage(getString(R.string.update_firmware));
                    }
                });
            }

            @Override
            public void onOADProgress(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Total bytes: " + totalBytes);
                        Log.e(TAG, "Progress: " + progress);
                    }
                });
            }

            @Override
            public void onOADDone() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success path resets the screen like the error paths, but shows a
                        // notice instead of a warning.
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_notice),getString(R.string.oad_firmware_complete), null);
                    }
                });
            }
            @Override
            public void onOadNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning),getString(R.string.oad_not_found), null);
                    }
                });
            }

            @Override
            public void onFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning),getString(R.string.incar_repeater_oad_process_onfailed), null);
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraInCarOADConvertActivity.this, getString(R.string.dialog_warning),getString(R.string.device_error), null);
                    }
                });
            }
        });
    }

    /**
     * Matches the checked button's text against three version string resources and returns the
     * matching OADHelperNew firmware constant, or "" when none matches. It reads the group's
     * checked id directly, not the radioButton field. Each match also shows a toast naming the
     * file.
     */
    private String upgradeFirmwareFile(){
        int selectedId = radioGroupVersion.getCheckedRadioButtonId();
        RadioButton radioButton = radioGroupVersion.findViewById(selectedId);
        if(radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_1312))){
            Toast.makeText(this, "Firmware file ULT_ICU_R01.03.12.bin selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR;
        }else if(radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_210))){
            Toast.makeText(this, "Firmware file ULT_ICU_R02.01.00.bin selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR_NEW;
        }else if(radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_211))){
            Toast.makeText(this, "Firmware file ULT_XXX_R02.01.01.bin selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR_NEW_LATEST;
        }else{
            return "";
        }
    }

    /**
     * Needs a pick from the scan. It hands the device to OADHelperNew, then either transfers
     * firmware or runs the enable-OAD stage. Without a device, it shows a device error and resets
     * once the dialog is confirmed.
     */
    private void connectInCar() {
        if (bluetoothDevice != null) {
            DialogHelper.showLoadingDialog(UltraInCarOADConvertActivity.this, getString(R.string.please_wait), getString(R.string.incar_connecting));
            OADHelperNew.setBluetoothDevice(bluetoothDevice);
            if (isOadEnable){
                textView_status_oad.setText("Status: Started");
                button_oad_start.setText("Start");
                // The OAD detail line shows the firmware constant that will be sent, or an empty
                // string when no version matched.
                textView_detail2_oad.setText(upgradeFirmwareFile());
                // An empty result means no known version is selected, so the user is warned and
                // the run is reset instead of connecting.
                if(!upgradeFirmwareFile().equals("")){
                    connectInCarOAD();
                }else{
                    DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning),getString(R.string.firmware_file_missing), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    completeOrResetData();
                                }
                            });
                        }
                    });
                }
            }else {
                enableInCar();
            }
        }else{
            DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning),getString(R.string.device_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    runOnUiThread(new Runnable() {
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
            // completeOrResetData runs before the scan so the old pick's signal does not block
            // weaker devices. For example, a previous pick stored as 60 would reject a new device
            // at -70.
            case R.id.button_oad_scan:
                DialogHelper.showLoadingDialog(UltraInCarOADConvertActivity.this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                completeOrResetData();
                scanInCar();
                disableView(button_oad_scan);
                button_oad_scan.setText("Scanning");
                disableView(button_oad_start);
                break;
            // Both buttons are disabled so a second press cannot start an overlapping connection.
            // initUi or the retry onFinish enables them again.
            case R.id.button_oad_start:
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

    /**
     * The keep-screen-on flag is set in onResume and cleared here, so it applies only while this
     * screen is in the foreground.
     */
    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Scanning, its timer, the delayed connect and any device connection are stopped before
        // the fields are reset.
        BluetoothHelper.stopScan();
        OADHelperNew.disconnectInCar();
        initUi();
        completeOrResetData();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes back and the info item shows a notice; both still return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_info:
                DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_notice),getString(R.string.notice_incar_oem_convert), null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The enabled state and the background are changed together, so a disabled button also looks
     * disabled.
     */
    private void disableView(View view) {
        view.setEnabled(false);
        view.setBackgroundResource(R.drawable.disable_rect_button);
    }

    private void enableView(View view) {
        view.setEnabled(true);
        view.setBackgroundResource(R.drawable.rect_button);
    }

    /**
     * "--" is the placeholder for detail lines that have no value yet.
     */
    private void resetDetailTextView(TextView textView){
        textView.setText("--");
    }

    private void resetBdaTextView(){
        textView_bda_scan.setText("Bda:");
    }

    private void resetStatusTextView(){
        textView_status_oad.setText("Status:");
    }
}
