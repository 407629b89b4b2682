/*
 * Lets the user scan over Bluetooth LE for the nearest matching device and then write a new
 * airpair value to it. Pressing scan clears any earlier result and calls scanInCar, which runs an
 * 8-second CountDownTimer alongside a BluetoothHelper scan. Each accepted scan result overwrites
 * the shared fields bluetoothDevice, currentRssi, airpair and type when its signal is stronger,
 * and the timer's onFinish reads those fields to show the result or offer a retry. Pressing change
 * calls connectInCar, which validates the input and hands the device, the old airpair and the new
 * airpair to ChangeAirpairHelper. That helper's callbacks advance a progress dialog and finish by
 * resetting the screen, so a scan has to find a device before a change can start.
 */
package com.norrarix.foboTool.activities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrarix.foboTool.R;
import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.helper.ChangeAirpairHelper;
import com.norrarix.foboTool.helper.DialogHelper;

import java.util.Arrays;

/**
 * Acts as the click listener for both buttons, and onClick dispatches on the view id.
 */
public class UltraChangeAirpairActivity extends UltraMainActivity implements View.OnClickListener {

    private static final String TAG = "UltraChangeAirpair";
    TextView textView_bda_scan, textView_detail2_scan, textView_detail3_scan;
    Button button_scan, button_change;
    EditText et_newAirpair;
    /**
     * Holds the strongest match from the last scan, and null means none. Because it is static, it
     * outlives any single instance of the activity. While it is null, completeOrResetData does
     * nothing and connectInCar shows a device error.
     */
    private static BluetoothDevice bluetoothDevice;
    /**
     * Holds the negated RSSI of the best match so far, so a smaller value means a stronger signal.
     * It starts at 100, which lets any device above -100 dBm win. For example, an RSSI of -60
     * gives 60, and 60 is less than 100.
     */
    private static int currentRssi = 100;
    /**
     * With ticks every 100 ms over 8000 ms, onTick runs about 80 times and drives the progress
     * bar.
     */
    private static int COUNTDOWN_INTERVAL = 100;
    private static final int COUNTDOWN_TOTAL = 8000;
    /**
     * airpair and type are filled from the winning scan result and shown after the scan. airpair
     * is then sent to ChangeAirpairHelper.connect as the current value.
     */
    String airpair = "";
    String type = "";
    String newAirpair = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_airpair);
        getSupportActionBar().setTitle("Change Airpair");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textView_bda_scan = findViewById(R.id.textView_bda_scan);
        textView_detail2_scan = findViewById(R.id.textView_detail2_scan);
        textView_detail3_scan = findViewById(R.id.textView_detail3_scan);
        et_newAirpair = findViewById(R.id.et_newAirpair);
        // Forces the input to begin with "AF". Any edit that removes the prefix replaces the whole
        // text with "AF", so deleting the "F" from "AF12" leaves "AF". The setText call fires this
        // watcher again, but the new text starts with "AF", so the recursion stops after one pass.
        et_newAirpair.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith("AF")) {
                    et_newAirpair.setText("AF");
                }
            }
        });


        button_scan = findViewById(R.id.button_scan);
        button_change = findViewById(R.id.button_change);

        // The static device may still hold a result from an earlier instance of the activity, so
        // it is cleared here along with the string fields.
        bluetoothDevice = null;
        type = "";
        airpair = "";
        newAirpair = "";
        et_newAirpair.setText("AF");

        initUi();

        button_scan.setOnClickListener(this);
        button_change.setOnClickListener(this);

    }

    /**
     * Puts the views into their pre-scan state: placeholder texts, change disabled, scan enabled
     * and labelled, and "AF" in the input. It does not touch the data fields, which
     * completeOrResetData clears.
     */
    private void initUi() {

        resetBdaTextView();
        resetDetailTextView(textView_detail2_scan);
        resetDetailTextView(textView_detail3_scan);

        disableView(button_change);
        enableView(button_scan);

        et_newAirpair.setText("AF");

        button_scan.setText(getString(R.string.scan));
    }

    /**
     * Clears both the views and the data, but only while a device is held. With no device it does
     * nothing, not even initUi, which is why several callers run initUi first themselves.
     */
    private void completeOrResetData() {
        if (bluetoothDevice != null) {
            initUi();
            currentRssi = 100;
            bluetoothDevice = null;
            type = "";
            airpair = "";
            newAirpair = "";
            et_newAirpair.setText("AF");
        }
    }

    /**
     * Runs the timer and the scan in parallel. Scan results only accumulate in fields, and
     * onFinish decides the outcome. Callers show the loading dialog before calling this method.
     */
    private void scanInCar() {
        // The chained assignment also stores the timer in the inherited timer field. The final
        // local copy is the one the failure callbacks below cancel.
        final CountDownTimer countDownTimer = timer = new CountDownTimer(COUNTDOWN_TOTAL, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is elapsed milliseconds out of 8000. For example, 6000 ms remaining
                // gives 2000/8000, a quarter.
                DialogHelper.setLoadingDialogProgress((int) (COUNTDOWN_TOTAL - millisUntilFinished), COUNTDOWN_TOTAL);
            }

            @Override
            public void onFinish() {
                // Stopping the scan first keeps further results from changing the fields while
                // they are read below.
                BluetoothHelper.stopScan();

                // A null device means no advertisement passed the filters within 8 seconds.
                if (bluetoothDevice == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoadingDialog();
                            // Retry reopens the loading dialog and starts a fresh timer and scan.
                            // Cancel restores the pre-scan view, and completeOrResetData has
                            // nothing to clear here because no device was found.
                            DialogHelper.showConfirmDialog(UltraChangeAirpairActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_scan_step), getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogHelper.dismissConfirmDialog();
                                    DialogHelper.showLoadingDialog(UltraChangeAirpairActivity.this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                                    scanInCar();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogHelper.dismissConfirmDialog();
                                    initUi();
                                    completeOrResetData();
                                }
                            });
                        }
                    });
                } else {
                    // Shows the chosen device's address, airpair and type, and enables the change
                    // button, which stays disabled until this point.
                    DialogHelper.dismissLoadingDialog();
                    textView_bda_scan.setText("Bda: " + bluetoothDevice.getAddress());
                    textView_detail2_scan.setText("Airpair: " + airpair);
                    textView_detail3_scan.setText("Type: " + type);
                    enableView(button_scan);
                    enableView(button_change);
                    button_scan.setText(getString(R.string.scan));
                }
            }
        };
        countDownTimer.start();

        // Each result is posted to the UI thread, so the field updates run on the same thread as
        // the onFinish that reads them.
        BluetoothHelper.startScanning(new BluetoothHelper.BluetoothScanCallback() {
            @Override
            public void onScan(final ScanResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Results without raw record bytes cannot be checked for "E0FB" and are
                        // skipped.
                        if (result.getScanRecord() == null || result.getScanRecord().getBytes() == null) {
                            return;
                        }
                        byte[] record = result.getScanRecord().getBytes();
                        String scanRecordHex = BluetoothHelper.scanRecordConvert(record);
                        // Only records whose hex form contains "E0FB" are considered, whether or
                        // not the device has a name.
                        if (scanRecordHex != null && scanRecordHex.contains("E0FB")) {
                            if (result.getDevice().getName() != null) {
                                // A name containing "ULT-I" is recorded as InCar and one
                                // containing "ULT-R" as Repeater. Named devices matching neither
                                // are ignored.
                                if (result.getDevice().getName().contains("ULT-I")) {
                                    // A result replaces the held one only when its signal is
                                    // stronger. With -70 held (currentRssi 70), a result at -55
                                    // gives 55 < 70 and replaces it, while -80 gives 80 and is
                                    // ignored. On a tie the earlier device is kept.
                                    if (currentRssi > (-result.getRssi())) {
                                        // Airpair starts right after the E0FB prefix
                                        String scannedAirpair = readAirpair(record, scanRecordHex);
                                        // A device is recorded only when 16 bytes follow "E0FB",
                                        // so the strongest device can still lose if its record is
                                        // too short.
                                        if (scannedAirpair != null) {
                                            Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                            airpair = scannedAirpair;

                                            type = "InCar";

                                            currentRssi = -result.getRssi();
                                            bluetoothDevice = result.getDevice();
                                        }
                                    }
                                } else if (result.getDevice().getName().contains("ULT-R")) {
                                    if (currentRssi > (-result.getRssi())) {
                                        // Airpair starts right after the E0FB prefix
                                        String scannedAirpair = readAirpair(record, scanRecordHex);
                                        if (scannedAirpair != null) {
                                            Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                            airpair = scannedAirpair;

                                            type = "Repeater";

                                            currentRssi = -result.getRssi();
                                            bluetoothDevice = result.getDevice();
                                        }
                                    }
                                }
                            } else {
                                // Devices without a name are matched by "FFFA" and by the four
                                // characters at 18 to 21 of the converted record. The length check
                                // keeps substring(18, 22) in range. scanRecordHex cannot be null
                                // here because the outer check already passed.
                                if (scanRecordHex.contains("FFFA") && scanRecordHex.length() >= 22) {
                                    // Code "1502" here marks InCar and "1503" marks Repeater. Any
                                    // other code leaves the result unused.
                                    if (scanRecordHex.substring(18, 22).toLowerCase().equals("1502")) {
                                        if (currentRssi > (-result.getRssi())) {
                                            // Airpair starts right after the E0FB prefix
                                            String scannedAirpair = readAirpair(record, scanRecordHex);
                                            if (scannedAirpair != null) {
                                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                                airpair = scannedAirpair;

                                                type = "InCar";
                                                currentRssi = -result.getRssi();
                                                bluetoothDevice = result.getDevice();
                                            }
                                        }
                                    } else if (scanRecordHex.substring(18, 22).toLowerCase().equals("1503")) {
                                        if (currentRssi > (-result.getRssi())) {
                                            // Airpair starts right after the E0FB prefix
                                            String scannedAirpair = readAirpair(record, scanRecordHex);
                                            if (scannedAirpair != null) {
                                                Log.e(TAG, "Current Nearest : " + result.getDevice().getAddress());
                                                airpair = scannedAirpair;

                                                type = "Repeater";
                                                currentRssi = -result.getRssi();
                                                bluetoothDevice = result.getDevice();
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
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        initUi();
                        completeOrResetData();

                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(UltraChangeAirpairActivity.this, getString(R.string.dialog_warning), getString(R.string.bluetooth_adapter_not_working), null);
                    }
                });
            }

            @Override
            public void onPermissionDenied() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        initUi();
                        completeOrResetData();

                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(UltraChangeAirpairActivity.this, getString(R.string.dialog_warning), getString(R.string.bluetooth_scan_permission), null);
                    }
                });
            }
        });
    }

    /**
     * Checks, in order, that a device is held, that the input is not empty, that the scan found an
     * airpair and that the input is exactly 16 characters long. Only then does it start the change
     * through ChangeAirpairHelper.
     */
    private void connectInCar() {
        if (bluetoothDevice != null) {
            if (et_newAirpair.getText().toString().equals("")) {
                initUi();
                completeOrResetData();
                DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning), getString(R.string.change_airpair_new_empty), null);
            } else {
                if (airpair.equals("")) {
                    initUi();
                    completeOrResetData();
                    DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning), getString(R.string.incar_repeater_not_airpair), null);
                } else {
                    // The 16 characters include the "AF" prefix, so 14 more are needed. Unlike the
                    // other failures, this one keeps the scanned device and re-enables both
                    // buttons, so the user can correct the input and press change again.
                    if (et_newAirpair.getText().toString().length() != 16){
                        DialogHelper.showWarningInfoDialog(UltraChangeAirpairActivity.this, getString(R.string.dialog_warning), getString(R.string.change_airpair_not_enough_length), null);
                        enableView(button_scan);
                        enableView(button_change);
                        return;
                    }
                    DialogHelper.showLoadingDialog(this, getString(R.string.please_wait), getString(R.string.incar_connecting));
                    // The helper receives the device separately before connect. connect then gets
                    // the scanned airpair as the old value and the input text as the new one.
                    ChangeAirpairHelper.setBluetoothDevice(bluetoothDevice);
                    ChangeAirpairHelper.connect(this, this, airpair, et_newAirpair.getText().toString(), new ChangeAirpairHelper.ChangeAirpairInterface() {
                        @Override
                        public void onConnected() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each stage callback sets a fixed percentage: 12 connect, 24
                                    // discovery, 36 notification, 48 user id, 60 airpair, 72
                                    // owner, 84 change mode and 96 write. onUserIdMatch therefore
                                    // shows less progress than onAirpairSuccessful.
                                    DialogHelper.setLoadingDialogProgress(12, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_airpair_connect));
                                }
                            });
                        }

                        @Override
                        public void onDisconnected() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // onDisconnected, onChangeDone, onFailed and onError all end
                                    // the process the same way: they close the progress dialog,
                                    // reset through completeOrResetData (which also re-enables the
                                    // scan button through initUi) and show a message. Only the
                                    // message differs.
                                    DialogHelper.dismissLoadingDialog();
                                    completeOrResetData();
                                    DialogHelper.showWarningInfoDialog(UltraChangeAirpairActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_repeater_disconnect), null);
                                }
                            });
                        }

                        @Override
                        public void onDiscoverService() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(24, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_airpair_service_discover));
                                }
                            });
                        }

                        @Override
                        public void onEnabledNotification() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(36, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_airpair_enable_notification));
                                }
                            });
                        }

                        @Override
                        public void onAirpairSuccessful() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(60, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_airpair_airpair_success));
                                }
                            });
                        }

                        @Override
                        public void onUserIdMatch() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(48, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_airpair_userid));
                                }
                            });
                        }

                        @Override
                        public void onOwn() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(72, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_airpair_own_by_user));
                                }
                            });
                        }

                        @Override
                        public void onEnterChangeAirpair() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(84, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_airpair_enter_change_mode));
                                }
                            });
                        }

                        @Override
                        public void onWriteNewAirpair() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(96, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_airpair_onwrite_airpair));
                                }
                            });
                        }

                        @Override
                        public void onChangeDone() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissLoadingDialog();
                                    completeOrResetData();
                                    // A successful change resets the screen as well, so a later
                                    // change needs a new scan.
                                    DialogHelper.showWarningInfoDialog(UltraChangeAirpairActivity.this, getString(R.string.dialog_warning), getString(R.string.change_airpair_complete), null);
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
                                    DialogHelper.showWarningInfoDialog(UltraChangeAirpairActivity.this, getString(R.string.dialog_warning), getString(R.string.incar_repeater_airpair_change_process_onfailed), null);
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
                                    DialogHelper.showWarningInfoDialog(UltraChangeAirpairActivity.this, getString(R.string.dialog_warning), getString(R.string.device_error), null);
                                }
                            });
                        }
                    });
                }
            }
        } else {
            // Here the reset runs only once the user taps the dialog button.
            DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning), getString(R.string.device_error), new DialogInterface.OnClickListener() {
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
        switch (v.getId()) {
            case R.id.button_scan:
                // completeOrResetData clears the previous result before scanning. Without it, a
                // new device would have to beat the old device's signal strength, and onFinish
                // would see the old device even if nothing new was found.
                DialogHelper.showLoadingDialog(this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                completeOrResetData();
                scanInCar();
                disableView(button_scan);
                // The "Scanning" label stays until onFinish or initUi puts the scan text back.
                button_scan.setText("Scanning");
                disableView(button_scan);
                break;
            case R.id.button_change:
                // Both buttons stay disabled for the whole change. They are re-enabled through the
                // reset paths, a new scan or a wrong-length warning.
                disableView(button_change);
                disableView(button_scan);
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
        // The keep-screen-on flag is held only between onResume and onPause, so the screen stays
        // on while this activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Stops scanning, its timer and the in-car connection before the views are reset, so no scan
     * or change callback arrives after this point.
     */
    @Override
    protected void onDestroy() {
        BluetoothHelper.stopScan();
        ChangeAirpairHelper.disconnectInCar();
        // initUi runs before completeOrResetData so the views are reset even when no device is
        // held.
        initUi();
        completeOrResetData();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers an info item that shows a notice dialog. The home case routes the
        // action-bar up arrow to onBackPressed.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_info:
                DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_notice), getString(R.string.notice_change_airpair), null);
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
     * The enabled state and the background drawable change together, so a button's look always
     * matches whether it can be clicked.
     */
    private void disableView(View view) {
        view.setEnabled(false);
        view.setBackgroundResource(R.drawable.disable_rect_button);
    }

    private void enableView(View view) {
        view.setEnabled(true);
        view.setBackgroundResource(R.drawable.rect_button);
    }

    private void resetDetailTextView(TextView textView) {
        textView.setText(("--"));
    }

    private void resetBdaTextView() {
        textView_bda_scan.setText("Bda:");
    }

    /**
     * Reads the 16 bytes that follow the first "E0FB" in scanRecordHex and returns them as a String
     * in the platform default charset. Returns null when "E0FB" is absent or fewer than 16 bytes
     * follow it.
     */
    private static String readAirpair(byte[] record, String scanRecordHex) {
        int index = scanRecordHex.indexOf("E0FB");
        if (index < 0) {
            return null;
        }
        // index is a character position in scanRecordHex. Halving it gives a byte position in
        // record, which holds when scanRecordHex has two characters per byte. For example, "E0FB"
        // at index 10 ends at character 14, so offset is 7 and bytes 7 to 22 are read.
        int offset = (index + 4) / 2;
        // Without this check, copyOfRange would pad a short record with zeros instead of failing.
        // For example, with offset 7 and a 20-byte record, 23 > 20, so the method returns null.
        if (offset + 16 > record.length) {
            return null;
        }
        return new String(Arrays.copyOfRange(record, offset, offset + 16));
    }
}
