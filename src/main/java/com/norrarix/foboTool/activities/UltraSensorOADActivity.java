/*
 * Runs an over-the-air firmware update of a nearby sensor from one screen. Scan runs an
 * eight-second Bluetooth LE scan that keeps the strongest qualifying advertiser. Start then either
 * uploads the firmware file chosen in the radio group or, for a sensor not yet in OAD mode, first
 * switches it into that mode through enableSensor. onOadEnabled starts a second scan limited to
 * the same address, and when that scan ends connectSensor runs again by itself after 500 ms and
 * goes on to connectSensorOAD. Scan results, the timer and the helper callbacks share the device,
 * address, signal, type, airpair and flag fields, and scan results and helper callbacks are
 * applied on the UI thread through runOnUiThread.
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
 * Registers itself as the click listener for both buttons; the inherited handler and timer fields
 * carry the delayed connect and the scan timer.
 */
public class UltraSensorOADActivity extends UltraMainActivity implements View.OnClickListener{

    private static final String TAG = "UltraSensorOADActivity";

    TextView textView_bda_scan, textView_detail2_scan, textView_detail3_scan, textView_status_oad, textView_detail2_oad;
    Button button_oad_scan, button_oad_start;
    /**
     * Static, so the picked device, signal, firmware and byte count are shared by every instance
     * of this screen; onCreate clears all of them except currentBda.
     */
    private static BluetoothDevice bluetoothDevice;
    /**
     * Address the retry scan accepts; onOadEnabled copies it from currentBda, and it is empty
     * otherwise.
     */
    String retryScanBda = "";
    private static String currentBda = "";
    /**
     * Shown on screen after a scan; airpair must be exactly 16 characters before connectSensor
     * will call enableSensor.
     */
    String type = "", airpair = "";
    /**
     * Negated RSSI of the current pick, so a smaller number is a stronger signal; the start value
     * 100 is beaten only by an RSSI above -100 dBm, since -100 gives 100 and 100 > 100 is false.
     */
    private static int currentRssi = 100;
    private static String deviceFirmware = "";
    private static String totalBytes = "";
    /**
     * isOadEnable picks connectSensorOAD over enableSensor, isRetryScan marks the scan that
     * follows onOadEnabled, and isReleaseSensor gates the Start button.
     */
    private boolean isOadEnable = false, isRetryScan = false, isReleaseSensor = false;
    private RadioGroup radioGroupVersion;
    private RadioButton radioButton;

    /**
     * Tick length in milliseconds; with COUNTDOWN_TOTAL of 8000 the loading dialog gets about 80
     * progress updates per scan.
     */
    private static int COUNTDOWN_INTERVAL = 100;
    private static final int COUNTDOWN_TOTAL = 8000;
    private static final int COUNTDOWN_TOTAL_MELEXIS_TO_TI = 80000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor);

        getSupportActionBar().setTitle("Ultra Sensor OAD");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textView_bda_scan   = findViewById(R.id.textView_bda_scan);
        textView_detail2_scan   = findViewById(R.id.textView_detail2_scan);
        textView_detail3_scan   = findViewById(R.id.textView_detail3_scan);
        textView_status_oad   = findViewById(R.id.textView_status_oad);
        textView_detail2_oad   = findViewById(R.id.textView_detail2_oad);

        button_oad_scan = findViewById(R.id.button_oad_scan);
        button_oad_start = findViewById(R.id.button_oad_start);

        radioGroupVersion = findViewById(R.id.radioGroupVersion);

        // The static fields outlive a previous instance of this screen, so they are cleared here
        // before initUi sets the views to their start text.
        bluetoothDevice = null; currentRssi = 100;
        type = ""; airpair = ""; retryScanBda = ""; deviceFirmware = ""; totalBytes = "";
        isOadEnable = false; isRetryScan = false; isReleaseSensor = false;

        initUi();

        button_oad_scan.setOnClickListener(this);
        button_oad_start.setOnClickListener(this);
    }

    /**
     * Puts the views back to the start state: placeholder text, Start disabled, Scan enabled and
     * labelled, and the radio listener registered again.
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

    private void initRadioButton(){
        radioGroupVersion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,  int checkedId) {
                // Keeps the last checked button in the radioButton field; upgradeFirmwareFile
                // reads the group directly instead.
                radioButton = group.findViewById(checkedId);
            }
        });
    }

    /**
     * Clears the pick, the flags and the retry address and restores the views, but only while a
     * device is held; with bluetoothDevice null it does nothing, so callers that need the views
     * reset in that case call initUi as well.
     */
    private void completeOrResetData(){

        if(bluetoothDevice != null) {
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
            isReleaseSensor = false;
            button_oad_scan.setText(getString(R.string.scan));
        }
    }

    /**
     * Starts the eight-second timer and the scan together; results replace the pick as they
     * arrive, and the timer's onFinish stops scanning and acts on whatever was picked last.
     */
    private void scanSensor(){
        // The same timer is kept in the local countDownTimer, which the failure callbacks cancel,
        // and in the inherited timer field.
        CountDownTimer countDownTimer = timer = new CountDownTimer(COUNTDOWN_TOTAL, COUNTDOWN_INTERVAL){

            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is elapsed time: with 3000 ms left, 8000 - 3000 gives 5000 of 8000.
                DialogHelper.setLoadingDialogProgress((int) (COUNTDOWN_TOTAL - millisUntilFinished), COUNTDOWN_TOTAL);
            }

            @Override
            public void onFinish() {
                BluetoothHelper.stopScan();
                // No qualifying advertiser was seen, so the user chooses between another
                // eight-second scan and giving up.
                if(bluetoothDevice == null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showConfirmDialog(UltraSensorOADActivity.this,
                                    getString(R.string.dialog_warning),
                                    getString(R.string.sensor_scan_step),getString(R.string.retry),
                                    getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogHelper.dismissConfirmDialog();
                                            DialogHelper.showLoadingDialog(UltraSensorOADActivity.this,
                                                    getString(R.string.please_wait),
                                                    getString(R.string.sensor_scanning));
                                            // Retry leaves isRetryScan and retryScanBda as they
                                            // were, so retrying the post-enable scan still looks
                                            // only for that address.
                                            scanSensor();
                                        }},
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogHelper.dismissConfirmDialog();
                                            // initUi is needed here because completeOrResetData
                                            // does nothing while bluetoothDevice is null.
                                            initUi();
                                            completeOrResetData();
                                        }});
                        }});
                } else {
                    // The post-enable scan found the same address again, so the details are shown
                    // and the connection starts without waiting for Start.
                    if(isRetryScan){
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showLoadingDialog(UltraSensorOADActivity.this,
                                getString(R.string.please_wait),
                                getString(R.string.incar_connecting));
                        textView_bda_scan.setText("Bda: "+bluetoothDevice.getAddress());
                        textView_detail2_scan.setText("Airpair: "+airpair);
                        textView_detail3_scan.setText("Type: "+type);
                        enableView(button_oad_start);
                        enableView(button_oad_scan);
                        button_oad_scan.setText(getString(R.string.scan));
                        // connectSensor runs 500 ms later through the handler; when the name now
                        // contains ULT-O, isOadEnable is true and it goes on to connectSensorOAD.
                        handler.postDelayed(new Runnable() {public void run() { connectSensor(); } }, 500);
                    } else {
                        // A normal scan only shows the pick and enables Start for the user.
                        DialogHelper.dismissLoadingDialog();
                        textView_bda_scan.setText("Bda: "+bluetoothDevice.getAddress());
                        textView_detail2_scan.setText("Airpair: "+airpair);
                        textView_detail3_scan.setText("Type: "+type);
                        enableView(button_oad_start);
                        enableView(button_oad_scan);
                        button_oad_scan.setText(getString(R.string.scan));
                    }
                }
            }}.start();

        BluetoothHelper.startScanning(new BluetoothHelper.BluetoothScanCallback() {
            @Override
            public void onScan(final ScanResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String scanRecordHex = BluetoothHelper.scanRecordConvert(result.getScanRecord().getBytes());
                        // The retry pass accepts every result from retryScanBda regardless of
                        // signal, so the last such result decides isOadEnable and always sets
                        // isReleaseSensor.
                        if(isRetryScan) {
                            if (result.getDevice().getAddress().equals(retryScanBda)) {
                                if (result.getDevice().getName() != null
                                        && result.getDevice().getName().contains("ULT-O")) {
                                    isOadEnable = true;
                                    type = "Sensor";
                                    airpair = "Sensor In OAD Mode";
                                } else {
                                    isOadEnable = false;
                                    type = "Sensor";
                                    airpair = "";
                                }
                                isReleaseSensor = true;
                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                currentRssi = -result.getRssi();
                                bluetoothDevice = result.getDevice();
                                currentBda = result.getDevice().getAddress();
                            }
                        } else {
                            // A normal pass checks a name containing ULT-O first, then a record
                            // containing F0FA; each branch replaces the pick only when its negated
                            // RSSI is smaller than currentRssi. Example: RSSI -60 gives 60, which
                            // beats 100; a later -70 gives 70 and is ignored.
                            if (result.getDevice().getName() != null
                                    && result.getDevice().getName().contains("ULT-O")) {
                                if(currentRssi > -result.getRssi()) {
                                    isOadEnable = true;
                                    isReleaseSensor = true;
                                    Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                    type = "Sensor";
                                    airpair = "Sensor In OAD Mode";
                                    currentRssi = -result.getRssi();
                                    bluetoothDevice = result.getDevice();
                                    currentBda = result.getDevice().getAddress();
                                }
                            } else if(scanRecordHex.contains("F0FA")){
                                if(result.getDevice().getName() != null) {
                                    if (result.getDevice().getName().equals("ULT-S")) {
                                        if(currentRssi > -result.getRssi()){
                                            isOadEnable = false;
                                            Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                            // the 16-byte airpair id follows the E0FB marker in the scan record
                                            airpair = readAirpair(result.getScanRecord().getBytes(), scanRecordHex);
                                            // isReleaseSensor is true only when record bytes 11 to
                                            // 16 decode to the text 000000; any other content
                                            // makes Start show sensorNotReleaseDialog.
                                            if(!bytesToString(result.getScanRecord().getBytes(), 11, 17).equals("000000")){
                                                isReleaseSensor = false;
                                            } else {
                                                isReleaseSensor = true;
                                            }
                                            type = "Sensor";
                                            currentRssi = -result.getRssi();
                                            bluetoothDevice = result.getDevice();
                                            currentBda = result.getDevice().getAddress();
                                        }
                                    } else if (result.getDevice().getName().contains("ULT-O")
                                            && currentRssi > -result.getRssi()) {
                                        isOadEnable = true;
                                        isReleaseSensor = true;
                                        Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                        type = "Sensor";
                                        airpair = "Sensor In OAD Mode";
                                        currentRssi = -result.getRssi();
                                        bluetoothDevice = result.getDevice();
                                        currentBda = result.getDevice().getAddress();
                                    }
                                } else if (scanRecordHex.length() >= 22
                                        && scanRecordHex.substring(18, 22).toLowerCase().equals("1501")
                                        && currentRssi > -result.getRssi()) {
                                    isOadEnable = false;
                                    Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                    airpair = readAirpair(result.getScanRecord().getBytes(), scanRecordHex);
                                    if(!bytesToString(result.getScanRecord().getBytes(), 11, 17).equals("000000")){
                                        isReleaseSensor = false;
                                    } else {
                                        isReleaseSensor = true;
                                    }
                                    type = "Sensor";
                                    currentRssi = -result.getRssi();
                                    bluetoothDevice = result.getDevice();
                                    currentBda = result.getDevice().getAddress();
                                }
                            }
                        }
                    }});
            }

            @Override
            public void onScanError(final int error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "scan error: " + error);
                    }
                });
            }

            @Override
            public void onScanFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling the timer keeps its onFinish from showing the retry dialog
                        // over this warning.
                        if(countDownTimer != null){
                            countDownTimer.cancel();
                        }
                        initUi();
                        completeOrResetData();
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.bluetooth_adapter_not_working), null);
                    }
                });
            }

            @Override
            public void onPermissionDenied() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(countDownTimer != null){
                            countDownTimer.cancel();
                        }
                        initUi();
                        completeOrResetData();
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.bluetooth_scan_permission), null);
                    }
                });
            }
        });
    }

    /**
     * Connects using the airpair and, once the sensor reports its firmware, asks it to switch to
     * OAD mode; onOadEnabled then rescans for the same address.
     */
    private void enableSensor(){
        OADHelperNew.enableSensorConnect(this, airpair, new OADHelperNew.NewEnableOADInterface() {
            @Override
            public void onConnected(final String firmware) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceFirmware = firmware;
                        DialogHelper.setLoadingMessage("Sensor connected\nDevice Firmware: "+firmware+"\n");
                        // The OAD-mode request is sent only from onConnected, after the connection
                        // is up and the firmware is known.
                        OADHelperNew.onEnableSensorOAD();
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
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.sensor_disconnect), null);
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
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.sensor_enable_oad_process_onfailed), null);
                    }
                });
            }

            @Override
            public void onOadEnabled() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.setLoadingMessage("Sensor is on OAD Mode");
                        DialogHelper.dismissLoadingDialog();
                        // Both values are set before scanSensor runs, because the retry pass
                        // accepts only retryScanBda and then connects without waiting for Start.
                        // The sensor is picked again only if that pass sees it.
                        isRetryScan = true;
                        retryScanBda = currentBda;
                        // With the device cleared, the rescan's onFinish shows the retry dialog
                        // unless a result from retryScanBda arrives first.
                        bluetoothDevice = null;
                        DialogHelper.showLoadingDialog(UltraSensorOADActivity.this,
                                getString(R.string.please_wait),
                                getString(R.string.incar_scanning));
                        scanSensor();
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
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this, getString(R.string.dialog_warning), getString(R.string.device_error), null);
                    }
                });
            }
        });
    }

    /**
     * Maps the checked radio button's text to a firmware constant by comparing it with the two
     * version strings; any other text gives an empty string, which connectSensor treats as a
     * missing file. Each call shows its toast, and the upload path in connectSensor reaches it
     * three times.
     */
    private String upgradeFirmwareFile(){
        int selectedId = radioGroupVersion.getCheckedRadioButtonId();
        RadioButton radioButton = radioGroupVersion.findViewById(selectedId);
        if(radioButton.getText().toString().equals(getString(R.string.sensor_version_1311))){
            Toast.makeText(this, "Firmware file ULT_SSR_R01.03.11.bin selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_SENSOR;
        } else if(radioButton.getText().toString().equals(getString(R.string.sensor_version_139))){
            Toast.makeText(this, "Firmware file ULT_SSR_R01.03.09.bin selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_SENSOR_OLD;
        }
        return "";
    }

    private void connectSensorOAD(){
        // upgradeFirmwareFile is evaluated again here for the file handed to the helper.
        OADHelperNew.connectSensor(this, this, upgradeFirmwareFile(), new OADHelperNew.NewOADInterface() {
            @Override
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.setLoadingMessage("Sensor connected for OAD progress");
                        // The upload is started only after the helper reports the connection.
                        OADHelperNew.startSensorOAD();
                    }
                });
            }

            @Override
            public void onOADStarted(final int total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Kept as text only for the progress log lines.
                        totalBytes = String.valueOf(total);
                        Log.e(TAG, "Total bytes: "+totalBytes);
                        DialogHelper.setLoadingMessage(getString(R.string.update_firmware_sensor));
                    }
                });
            }

            @Override
            public void onOADProgress(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Total bytes: "+totalBytes);
                        Log.e(TAG, "Progress: "+progress);
                    }
                });
            }

            @Override
            public void onOADDone() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                                getString(R.string.dialog_notice),
                                getString(R.string.oad_firmware_complete),null);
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
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.oad_not_found),null);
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
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.sensor_oad_process_onfailed), null);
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
                        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.device_error), null);
                    }
                });
            }
        });
    }

    /**
     * Hands the picked device to OADHelperNew and chooses the path: upload for a sensor already in
     * OAD mode, mode switch for a paired sensor, otherwise a warning.
     */
    private void connectSensor(){
        if(bluetoothDevice != null){
            DialogHelper.showLoadingDialog(UltraSensorOADActivity.this,
                    getString(R.string.please_wait),
                    getString(R.string.incar_connecting));
            OADHelperNew.setBluetoothDevice(bluetoothDevice);

            if(isOadEnable){
                textView_status_oad.setText("Status: Started");
                button_oad_start.setText("Start");
                // Shows the name of the firmware constant that will be uploaded, or an empty line
                // when no version matched.
                textView_detail2_oad.setText(upgradeFirmwareFile());
                if(!upgradeFirmwareFile().equals("")){
                    connectSensorOAD();
                } else {
                    DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                            getString(R.string.dialog_warning),
                            getString(R.string.firmware_file_missing),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            completeOrResetData();
                                        }
                                    });
                                }
                            });
                }

            } else {
                // The mode switch needs a 16-character airpair; an empty string or any other
                // length shows sensorNotAirpairDialog.
                if(!airpair.equals("") && airpair.length() == 16) {
                    enableSensor();
                } else {
                    sensorNotAirpairDialog();
                }
            }
        } else {
            // No device is held, so a device error is shown and OK clears the state.
            DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                    getString(R.string.dialog_warning),
                    getString(R.string.device_error),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Shown when Start is pressed for a sensor whose record bytes mark it as not released; OK
     * clears the state.
     */
    private void sensorNotReleaseDialog(){
        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                getString(R.string.dialog_warning),
                getString(R.string.sensor_not_release),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                completeOrResetData();
                            }
                        });
                    }
                });
    }

    /**
     * Shown when the picked sensor has no 16-character airpair; OK clears the state.
     */
    private void sensorNotAirpairDialog(){
        DialogHelper.showWarningInfoDialog(UltraSensorOADActivity.this,
                getString(R.string.dialog_warning),
                getString(R.string.sensor_not_airpair),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                completeOrResetData();
                            }
                        });
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_oad_scan:
                DialogHelper.showLoadingDialog(UltraSensorOADActivity.this,
                        getString(R.string.please_wait),
                        getString(R.string.sensor_scanning));
                // Clearing first drops the old pick and resets currentRssi to 100, so the new
                // scan's strongest-signal comparison starts over; this happens only while a device
                // was held.
                completeOrResetData();
                scanSensor();
                disableView(button_oad_scan);
                button_oad_scan.setText("Scanning");
                disableView(button_oad_start);
                break;
            case R.id.button_oad_start:
                // Both buttons stay disabled for the whole connection; completeOrResetData
                // re-enables Scan through initUi.
                disableView(button_oad_start);
                disableView(button_oad_scan);
                // Start connects only when the scan marked the sensor as released.
                if(isReleaseSensor) {
                    connectSensor();
                } else {
                    sensorNotReleaseDialog();
                }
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
        // The keep-screen-on flag is held only between onResume and onPause.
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
        // Scanning, its timer, the delayed connect and any sensor connection are stopped before
        // the state is cleared.
        BluetoothHelper.stopScan();
        OADHelperNew.disconnectSensor();
        initUi();
        completeOrResetData();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu_info item shows the sensor notice; the home arrow enabled in onCreate routes to
        // onBackPressed.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_info:
                DialogHelper.showWarningInfoDialog(this,
                        getString(R.string.dialog_notice),
                        getString(R.string.notice_sensor), null);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Disabling also swaps the background so the state is visible; enableView reverses both.
     */
    private void disableView(View v){
        v.setEnabled(false);
        v.setBackgroundResource(R.drawable.disable_rect_button);
    }

    private void enableView(View v){
        v.setEnabled(true);
        v.setBackgroundResource(R.drawable.rect_button);
    }

    private void resetDetailTextView(TextView v){
        v.setText("--");
    }

    private void resetBdaTextView(){
        textView_bda_scan.setText("Bda:");
    }

    private void resetStatusTextView(){
        textView_status_oad.setText("Status:");
    }

    /**
     * Returns the 16 record bytes that follow the first E0FB in scanRecordHex as a string, or an
     * empty string when the marker is absent; an odd character index rounds down when halved.
     */
    private static String readAirpair(byte[] record, String scanRecordHex){
        int marker = scanRecordHex.indexOf("E0FB");
        if(marker < 0){
            return "";
        }
        // The character offset is halved to turn a position in scanRecordHex into a byte index,
        // which holds only when scanRecordHex spells each record byte with two characters. Example:
        // E0FB found at character 10 gives (10 + 4) / 2 = 7, so record bytes 7 through 22 are read.
        int start = (marker + 4) / 2;
        return bytesToString(record, start, start + 16);
    }

    /**
     * Returns the bytes from index from up to but not including to, decoded with the platform
     * default charset; null, a negative or past-end start, or to below from give an empty string.
     * A to past the end is accepted because Arrays.copyOfRange pads with zero bytes, so from 10 to
     * 26 on a 20-byte record gives 10 record bytes and 6 zeros.
     */
    private static String bytesToString(byte[] bytes, int from, int to){
        if(bytes == null || from < 0 || from > bytes.length || to < from){
            return "";
        }
        return new String(Arrays.copyOfRange(bytes, from, to));
    }

}
