/*
 * Finds a nearby InCar or Repeater unit over Bluetooth LE and loads a selected firmware file onto
 * it through OADHelperNew. The Scan button runs an 8-second scan that keeps the best matching
 * advertiser in static fields (device, negated RSSI, address, airpair, type, isOadEnable). When
 * the timer finishes, it shows that device and enables Start. Start calls connectInCar: a device
 * already advertising "ULT-O" goes to connectInCarOAD when a file is selected, while any other is
 * first switched over by enableInCar using its airpair. After the switch, onOadEnabled sets
 * isRetryScan, rescans after 5 seconds for that address only, and connects again 5 seconds after
 * the rescan finds it. The end callbacks of both OADHelperNew flows dismiss the loading dialog,
 * call completeOrResetData and show a result dialog.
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
 * Handles clicks for both of its buttons itself. The timer and handler fields it uses come from
 * UltraMainActivity.
 */
public class UltraInCarOEMActivity extends UltraMainActivity implements View.OnClickListener {

    private static final String TAG = "UltraInCarOEMActivity";

    /**
     * These are static, so they outlive a single instance of the activity; onCreate clears all of
     * them except currentBda before any scan can run.
     */
    private static BluetoothDevice bluetoothDevice;
    /**
     * Holds the negated RSSI, so smaller means stronger: -60 dBm is kept as 60. Starting at 100
     * lets the first match with any RSSI above -100 dBm win.
     */
    private static int currentRssi = 100;
    private static String currentBda = "";

    private RadioGroup radioGroupVersion;
    private RadioButton radioButton;

    /**
     * Filled from the firmware string that onConnected reports in enableInCar.
     */
    private static String deviceFirmware = "";
    /**
     * Set to the byte count from onOADStarted, kept as text only for logging.
     */
    private static String totalBytes = "";

    /**
     * Scan length in milliseconds; with the 100 ms interval the loading dialog gets about 80
     * progress updates.
     */
    private static final int COUNTDOWN_TOTAL = 8000;
    private static final int COUNTDOWN_TOTAL_MELEXIS_TO_TI = 80000;
    private static int COUNTDOWN_INTERVAL = 100;

    Button button_oad_scan;
    Button button_oad_start;

    TextView textView_bda_scan;
    TextView textView_detail2_scan;
    TextView textView_detail3_scan;

    TextView textView_status_oad;
    TextView textView_detail2_oad;

    /**
     * Sixteen bytes read from the advertisement of a normal-mode unit and passed to
     * OADHelperNew.enableConnect; left empty for units already in "ULT-O" mode.
     */
    String airpair = "";

    /**
     * Address to look for during the rescan after OAD mode is enabled; other devices are ignored
     * while isRetryScan is true.
     */
    String retryScanBda = "";
    String type = "";

    /**
     * True when the chosen device advertised a name containing "ULT-O"; connectInCar then uploads
     * firmware directly instead of running enableInCar first.
     */
    private boolean isOadEnable = false;
    /**
     * Switches the scan callback from nearest-device selection to matching retryScanBda, and makes
     * onFinish connect automatically.
     */
    private boolean isRetryScan = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incar_oem);
        getSupportActionBar().setTitle("Ultra InCar/Repeater OEM OAD");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textView_bda_scan = findViewById(R.id.textView_bda_scan);
        textView_detail2_scan = findViewById(R.id.textView_detail2_scan);
        textView_detail3_scan = findViewById(R.id.textView_detail3_scan);

        textView_status_oad = findViewById(R.id.textView_status_oad);
        textView_detail2_oad = findViewById(R.id.textView_detail2_oad);

        button_oad_scan = findViewById(R.id.button_oad_scan);
        button_oad_start = findViewById(R.id.button_oad_start);

        radioGroupVersion = findViewById(R.id.radioGroupVersion);

        // The statics may still hold values from an earlier instance, so they are cleared before
        // the UI is set up.
        bluetoothDevice = null;
        currentRssi = 100;
        type = "";
        airpair = "";
        retryScanBda = "";
        deviceFirmware = "";
        totalBytes = "";

        isOadEnable = false;
        isRetryScan = false;

        // Puts labels and buttons in their idle state: Start disabled and Scan enabled until a
        // scan finds a device.
        initUi();

        button_oad_scan.setOnClickListener(this);
        button_oad_start.setOnClickListener(this);
    }

    /**
     * Resets only views; the scan and connection state are cleared separately by
     * completeOrResetData.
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
     * Keeps radioButton in step with the checked option; upgradeFirmwareFile looks the checked
     * button up again from the group instead of reading this field.
     */
    private void initRadioButton() {
        radioGroupVersion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioButton = group.findViewById(checkedId);
            }
        });
    }

    /**
     * Acts only when a device is held; with bluetoothDevice null it changes nothing, so flags such
     * as isRetryScan and retryScanBda keep their values.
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
     * Starts the countdown first, then the scan. The scan callback updates the device fields, and
     * onFinish reads them once the timer ends.
     */
    private void scanInCar() {
        // The same timer object is stored in the local and in the inherited timer field; the scan
        // failure callbacks cancel it through the local.
        CountDownTimer countDownTimer = timer = new CountDownTimer(COUNTDOWN_TOTAL, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Converts remaining time into elapsed time for the progress bar: 6000 ms left
                // gives 2000 of 8000.
                DialogHelper.setLoadingDialogProgress((int) (COUNTDOWN_TOTAL - millisUntilFinished), COUNTDOWN_TOTAL);
            }

            @Override
            public void onFinish() {
                // The scan is stopped before the result is read, so no later callback replaces the
                // chosen device after it is shown.
                BluetoothHelper.stopScan();

                // No advertiser matched during the window, so the user can retry or cancel.
                if (bluetoothDevice == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showConfirmDialog(
                                    UltraInCarOEMActivity.this,
                                    getString(R.string.dialog_warning),
                                    getString(R.string.incar_scan_step),
                                    getString(R.string.retry),
                                    getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogHelper.dismissConfirmDialog();

                                            DialogHelper.showLoadingDialog(UltraInCarOEMActivity.this,
                                                    getString(R.string.please_wait),
                                                    getString(R.string.incar_scanning));

                                            // A retry starts a fresh 8-second scan with the same
                                            // flags, so a rescan keeps matching retryScanBda.
                                            scanInCar();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogHelper.dismissConfirmDialog();
                                            // initUi runs first because completeOrResetData does
                                            // nothing when no device was found.
                                            initUi();
                                            completeOrResetData();
                                        }
                                    });
                        }
                    });
                } else {
                    // Rescan after OAD mode was enabled: the device is shown, and connectInCar
                    // runs on its own after 5 seconds, this time taking the isOadEnable path if
                    // the device now advertises "ULT-O".
                    if (isRetryScan) {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showLoadingDialog(UltraInCarOEMActivity.this,
                                getString(R.string.please_wait),
                                getString(R.string.incar_connecting));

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
                        }, 5000);
                    } else {
                        // First scan: only the result is shown, and the user starts the upload
                        // with the Start button.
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

        // Scan callbacks are moved onto the UI thread, so they and the timer callbacks read and
        // write the shared fields on one thread.
        BluetoothHelper.startScanning(new BluetoothHelper.BluetoothScanCallback() {
            @Override
            public void onScan(final ScanResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The record is turned into a hex string so that markers can be found with
                        // contains and indexOf; each byte takes two characters.
                        String scanRecordHex = BluetoothHelper.scanRecordConvert(result.getScanRecord().getBytes());

                        // In retry mode the device is matched only by address. There is no RSSI
                        // check, so the last matching result wins.
                        if (isRetryScan) {
                            if (result.getDevice().getAddress().equals(retryScanBda)) {
                                // The name decides whether the unit has already entered OAD mode;
                                // any other name clears isOadEnable and type.
                                if (result.getDevice().getName() != null && result.getDevice().getName().contains("ULT-O")) {
                                    isOadEnable = true;
                                    airpair = "";
                                    type = "InCar/Repeater in OAD OEM mode";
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
                            // A unit already in OAD mode is accepted whether or not its record has
                            // the "E0FB" marker.
                            if (result.getDevice().getName() != null && result.getDevice().getName().contains("ULT-O")) {
                                // Keeps only the strongest signal: with 60 stored, an RSSI of -70
                                // (70) is skipped and -50 (50) replaces it.
                                if (currentRssi > -result.getRssi()) {
                                    isOadEnable = true;

                                    Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());

                                    airpair = "";
                                    type = "InCar/Repeater in OAD OEM mode";
                                    currentRssi = -result.getRssi();
                                    bluetoothDevice = result.getDevice();
                                    currentBda = result.getDevice().getAddress();
                                }

                            } else {
                                // Normal-mode units are considered only when the record holds
                                // "E0FB", and the airpair is read from just after that marker.
                                if (scanRecordHex.contains("E0FB")) {
                                    if (result.getDevice().getName() != null) {
                                        if (result.getDevice().getName().contains("ULT-I")) {
                                            if (currentRssi > -result.getRssi()) {
                                                isOadEnable = false;

                                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());

                                                // Airpair is the 16 bytes following the E0FB marker in the scan record
                                                int index = scanRecordHex.indexOf("E0FB") + 4;
                                                // The offset is counted in characters of
                                                // scanRecordHex; halving it turns it into a byte
                                                // index into the raw record, which holds only while
                                                // each byte is written as two characters. For
                                                // example, "E0FB" found at character 10 gives index
                                                // 14 and copies bytes 7 to 22. If the record ends
                                                // before the 16th byte, Arrays.copyOfRange pads the
                                                // copy with zero bytes. The bytes are decoded with
                                                // the platform default charset.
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
                                                type = "InCar/Repeater in OAD OEM mode";
                                                currentRssi = -result.getRssi();
                                                bluetoothDevice = result.getDevice();
                                                currentBda = result.getDevice().getAddress();
                                            }
                                        }
                                    } else {
                                        // Unnamed advertisers count only if the record also has
                                        // "FFFA"; hex characters 18 to 21, which are bytes 9 and
                                        // 10, then choose InCar for "1502" or Repeater for "1503".
                                        if (scanRecordHex.contains("FFFA")) {
                                            if (scanRecordHex.substring(18, 22).toLowerCase().equals("1502")) {
                                                if (currentRssi > -result.getRssi()) {
                                                    isOadEnable = false;

                                                    Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());

                                                    // The enclosing check has already found "E0FB", so
                                                    // indexOf returns a real position here.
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

            // Only logs; the timer keeps running and onFinish still decides the outcome.
            @Override
            public void onScanError(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "scan error: " + errorCode);
                    }
                });
            }

            @Override
            public void onScanFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling the timer keeps onFinish from running and showing a second
                        // dialog after this warning.
                        if (countDownTimer != null) countDownTimer.cancel();
                        initUi();
                        completeOrResetData();
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(
                                UltraInCarOEMActivity.this,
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
                        if (countDownTimer != null) countDownTimer.cancel();
                        initUi();
                        completeOrResetData();
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(
                                UltraInCarOEMActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.bluetooth_scan_permission), null);
                    }
                });
            }
        });
    }

    /**
     * Connects with the scanned airpair and asks the device to switch into OAD mode. Success
     * continues in onOadEnabled, and the other outcomes end the flow.
     */
    private void enableInCar() {
        OADHelperNew.enableConnect(this, airpair, new OADHelperNew.NewEnableOADInterface() {
            @Override
            public void onConnected(String firmware) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceFirmware = firmware;
                        DialogHelper.setLoadingMessage("InCar/Repeater connected\nDevice Firmware: " + firmware + "\n");
                        // The enable request is sent only after the connection reports its
                        // firmware, so the version is already on screen.
                        OADHelperNew.onEnableOAD();
                    }
                });
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the flow: the loading dialog closes, state is cleared, and a
                        // warning shows.
                        DialogHelper.dismissLoadingDialog();
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(
                                UltraInCarOEMActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.incar_repeater_disconnect), null);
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
                        DialogHelper.showWarningInfoDialog(
                                UltraInCarOEMActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.incar_repeater_enable_oad_process_onfailed), null);
                    }
                });
            }

            @Override
            public void onOadEnabled() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.setLoadingMessage("InCar/Repeater is on OAD OEM Mode");
                        DialogHelper.dismissLoadingDialog();

                        // isRetryScan and retryScanBda must be set before the delayed scanInCar
                        // runs. Otherwise the next scan falls back to picking by signal strength
                        // instead of waiting for the same address. The device is picked again only
                        // if that scan sees it.
                        isRetryScan = true;
                        retryScanBda = currentBda;
                        bluetoothDevice = null;

                        DialogHelper.showLoadingDialog(UltraInCarOEMActivity.this,
                                getString(R.string.please_wait),
                                getString(R.string.incar_scanning));

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanInCar();
                            }
                        }, 5000);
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
                        DialogHelper.showWarningInfoDialog(
                                UltraInCarOEMActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.device_error), null);
                    }
                });
            }
        });
    }

    /**
     * Second stage: connects to the device set by connectInCar and sends the selected firmware.
     * startOAD is called only once the connection reports onConnected.
     */
    private void connectInCarOAD() {
        // upgradeFirmwareFile runs again here, so its Toast shows once more and the current radio
        // choice is read.
        OADHelperNew.connect(this, this, upgradeFirmwareFile(), new OADHelperNew.NewOADInterface() {
            @Override
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.setLoadingMessage("InCar/Repeater connected for OAD OEM progress");
                        OADHelperNew.startOAD();
                    }
                });
            }

            @Override
            public void onOADStarted(final int total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The total reported at start is kept as text for the progress log lines
                        // below.
                        totalBytes = String.valueOf(total);
                        Log.e(TAG, "Total bytes: " + totalBytes);
                        DialogHelper.setLoadingMessage(getString(R.string.update_firmware));
                    }
                });
            }

            @Override
            public void onOADProgress(final int progress) {
                // Progress is only logged; the loading dialog keeps the update message.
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
                        DialogHelper.dismissLoadingDialog();
                        // After a successful upload everything is reset, so the next upload needs
                        // a new scan.
                        completeOrResetData();
                        DialogHelper.showWarningInfoDialog(
                                UltraInCarOEMActivity.this,
                                getString(R.string.dialog_notice),
                                getString(R.string.oad_firmware_complete), null);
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
                        DialogHelper.showWarningInfoDialog(
                                UltraInCarOEMActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.incar_repeater_oad_process_onfailed), null);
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
                        DialogHelper.showWarningInfoDialog(
                                UltraInCarOEMActivity.this,
                                getString(R.string.dialog_warning),
                                getString(R.string.device_error), null);
                    }
                });
            }

            @Override
            public void onOadNotFound() {
            }
        });
    }

    /**
     * Maps the checked option's label to a firmware constant by comparing it to string resources,
     * and shows a Toast with the chosen name. A label matching none of the three gives an empty
     * string, which connectInCar treats as no file.
     */
    private String upgradeFirmwareFile() {
        int selectedId = radioGroupVersion.getCheckedRadioButtonId();
        RadioButton radioButton = radioGroupVersion.findViewById(selectedId);

        if (radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_1312))) {
            Toast.makeText(UltraInCarOEMActivity.this, "Firmware file " + OADHelperNew.FIRMWARE_INCAR + " selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR;
        } else if (radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_210))) {
            Toast.makeText(UltraInCarOEMActivity.this, "Firmware file " + OADHelperNew.FIRMWARE_INCAR_NEW + " selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR_NEW;
        } else if (radioButton.getText().toString().equals(getString(R.string.incar_repeater_version_210a))) {
            Toast.makeText(UltraInCarOEMActivity.this, "Firmware file " + OADHelperNew.FIRMWARE_INCAR_OEM + " selected", Toast.LENGTH_SHORT).show();
            return OADHelperNew.FIRMWARE_INCAR_OEM;
        } else {
            return "";
        }
    }

    /**
     * Sends the scanned device to OADHelperNew, then picks the stage: upload for a unit already in
     * OAD mode, or enableInCar for a normal unit. With no device it only warns and resets.
     */
    private void connectInCar() {
        if (bluetoothDevice != null) {
            DialogHelper.showLoadingDialog(UltraInCarOEMActivity.this,
                    getString(R.string.please_wait),
                    getString(R.string.incar_connecting));

            OADHelperNew.setBluetoothDevice(bluetoothDevice);

            if (isOadEnable) {
                textView_status_oad.setText("Status: Started");
                button_oad_start.setText("Start");

                // The detail view shows the chosen file name, or nothing when no option matched.
                textView_detail2_oad.setText(upgradeFirmwareFile());

                // An empty name stops the upload and shows the missing-file warning; its OK button
                // resets the state.
                if (!upgradeFirmwareFile().equals("")) {
                    connectInCarOAD();
                } else {
                    DialogHelper.showWarningInfoDialog(
                            this,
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
                // A normal-mode unit is switched over first. When reached from the rescan with a
                // non-"ULT-O" device, this runs with an empty airpair.
                enableInCar();
            }
        } else {
            // Reached when Start is pressed with no device held, for example after state was
            // cleared.
            DialogHelper.showWarningInfoDialog(
                    this,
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

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // Shows the loading dialog and clears the earlier result before the scan, then locks
            // both buttons until onFinish enables them again.
            case R.id.button_oad_scan:
                DialogHelper.showLoadingDialog(UltraInCarOEMActivity.this,
                        getString(R.string.please_wait),
                        getString(R.string.incar_scanning));

                completeOrResetData();
                scanInCar();
                disableView(button_oad_scan);
                button_oad_scan.setText("Scanning");
                disableView(button_oad_start);
                break;
            case R.id.button_oad_start:
                // Both buttons stay disabled during connection; they come back through initUi in
                // completeOrResetData or in the rescan's onFinish.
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
        // The screen may sleep again while the activity is not in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while the activity is visible, so it does not sleep during a long
        // scan or upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // The scan, its timer and the delayed steps are stopped and the connection closed before
        // the shared static state is reset.
        BluetoothHelper.stopScan();
        // Closes any connection held by OADHelperNew.
        OADHelperNew.disconnectInCar();
        // initUi runs first because completeOrResetData resets nothing when no device is held.
        initUi();
        completeOrResetData();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The action bar's up arrow acts like the back button.
                onBackPressed();
                break;
            case R.id.menu_info:
                // The info menu item only shows a notice dialog and changes no state.
                DialogHelper.showWarningInfoDialog(
                        UltraInCarOEMActivity.this,
                        getString(R.string.dialog_notice),
                        getString(R.string.notice_incar_oem),
                        null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both the enabled flag and the background change, so the button looks disabled as well as
     * ignoring taps.
     */
    private void disableView(View v) {
        v.setEnabled(false);
        v.setBackgroundResource(R.drawable.disable_rect_button);
    }

    private void enableView(View v) {
        v.setEnabled(true);
        v.setBackgroundResource(R.drawable.rect_button);
    }

    /**
     * "--" is the placeholder until a scan fills the detail views.
     */
    private void resetDetailTextView(TextView textView) {
        textView.setText("--");
    }

    private void resetBdaTextView() {
        textView_bda_scan.setText("Bda:");
    }

    private void resetStatusTextView() {
        textView_status_oad.setText("Status:");
    }
}
