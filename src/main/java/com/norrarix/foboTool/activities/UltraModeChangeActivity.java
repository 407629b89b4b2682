/*
 * Runs a two-step mode change for nearby Ultra units over Bluetooth LE. The Scan button starts an
 * eight-second scan that keeps the matching advertiser with the strongest signal. The Start button
 * then connects to that device and switches it to the mode picked in the radio group. scanInCar
 * fills the static bluetoothDevice and currentRssi fields and the airpair and type strings, and
 * its timer's onFinish shows them and enables Start. connectInCar then reads them, compares type
 * with getChangeMode and hands the device and airpair to ChangeModeHelper. Progress for both steps
 * goes to the loading dialog, and completeOrResetData clears the stored result after each
 * finished, failed or cancelled run.
 */
package com.norrarix.foboTool.activities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norrarix.foboTool.R;
import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.helper.ChangeModeHelper;
import com.norrarix.foboTool.helper.DialogHelper;

import java.util.Arrays;

/**
 * Listens for its own two buttons through onClick, since onCreate registers the activity itself as
 * their click listener.
 */
public class UltraModeChangeActivity extends UltraMainActivity implements View.OnClickListener{
    private static final String TAG = "UltraModeChangeActivity";
    TextView textView_bda_scan, textView_detail2_scan, textView_detail3_scan, textView_status_mode;
    Button button_mode_scan, button_mode_start;
    /**
     * Both strings are filled during a scan from the chosen advertiser and read by connectInCar.
     * An empty airpair makes Start stop with a warning, and type holds InCar or Repeater once a
     * device is picked.
     */
    String airpair = "", type = "";

    /**
     * Static, so the picked device and its signal strength outlive a single activity instance.
     * currentRssi holds the negated RSSI of the best device so far, so smaller means nearer;
     * starting at 100 lets the first device heard above -100 dBm be accepted.
     */
    private static int currentRssi = 100;
    private static BluetoothDevice bluetoothDevice;
    /**
     * Eight seconds of scanning; with the 100 ms interval below, the loading dialog gets about 80
     * progress updates.
     */
    private static final int COUNTDOWN_TOTAL = 1000 * 8;//milliseconds
    private static int  COUNTDOWN_INTERVAL = 100;
    private RadioGroup radioGroupVersion;
    private RadioButton radioButton;
    /**
     * Set by getChangeMode from the selected radio button and passed to ChangeModeHelper.connect,
     * so it is only current after getChangeMode has run.
     */
    boolean isInCar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode);
        getSupportActionBar().setTitle("Ultra Style Change");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textView_bda_scan = findViewById(R.id.textView_bda_scan);
        textView_detail2_scan = findViewById(R.id.textView_detail2_scan);
        textView_detail3_scan = findViewById(R.id.textView_detail3_scan);
        textView_status_mode = findViewById(R.id.textView_status_mode);
        button_mode_scan = findViewById(R.id.button_mode_scan);
        button_mode_start = findViewById(R.id.button_mode_start);
        radioGroupVersion = findViewById(R.id.radioGroupVersion);

        // The static fields can still hold a previous instance's device, so it and the strings are
        // cleared here; currentRssi is left as it is.
        bluetoothDevice = null;
        type = "";
        airpair = "";

        // initUi runs only after every view is looked up, because it writes to all of them and to
        // the radio group.
        initUi();

        button_mode_scan.setOnClickListener(this);
        button_mode_start.setOnClickListener(this);
    }

    /**
     * Puts the screen into its pre-scan state: placeholder texts, Start disabled, Scan enabled
     * with its normal label and the radio listener attached. It does not touch the scan fields;
     * completeOrResetData does that.
     */
    private void initUi(){
        resetBdaTextView();
        resetStatusTextView();
        resetDetailTextView(textView_detail2_scan);
        resetDetailTextView(textView_detail3_scan);
        resetDetailTextView(textView_status_mode);

        disableView(button_mode_start);
        enableView(button_mode_scan);
        button_mode_scan.setText(getString(R.string.scan));
        initRadioButton();
    }

    /**
     * Stores the last checked radio button in the radioButton field each time the selection
     * changes.
     */
    private void initRadioButton() {
        // get selected radio button from radioGroup
        radioGroupVersion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // find the radiobutton by returned id
                radioButton = group.findViewById(checkedId);
            }
        });

    }

    /**
     * Clears the scan result and restores the UI only when a device was picked. With
     * bluetoothDevice null it does nothing at all, so callers that need the UI reset in every case
     * call initUi first.
     */
    private void completeOrResetData(){
        if(bluetoothDevice != null) {
            initUi();// reset all UI
            // Back to 100, so the next scan accepts the first device heard above -100 dBm.
            currentRssi = 100;
            bluetoothDevice = null;
            type = "";
            airpair = "";
            button_mode_scan.setText(getString(R.string.scan));
        }
    }

    /*
        scan address to get in car info
    */
    private void scanInCar() {
        // The timer bounds the scan: ticks advance the loading dialog, and onFinish stops the scan
        // and then either reports the chosen device or offers a retry. It is also stored in the
        // inherited timer field, and the final local copy lets the scan callbacks below cancel it.
        final CountDownTimer countDownTimer = timer = new CountDownTimer(COUNTDOWN_TOTAL, COUNTDOWN_INTERVAL) {

            public void onTick(long millisUntilFinished) {
                // Progress is elapsed milliseconds out of 8000, for example 2000 ms left gives
                // 6000 of 8000.
                DialogHelper.setLoadingDialogProgress((int) (COUNTDOWN_TOTAL - millisUntilFinished), COUNTDOWN_TOTAL);
            }

            public void onFinish() {
                // Scanning stops before the result is judged, so no later onScan can replace the
                // device after it has been shown.
                BluetoothHelper.stopScan();
                // No advertiser matched during the eight seconds, so the user is asked to retry or
                // cancel.
                if(bluetoothDevice == null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showConfirmDialog(UltraModeChangeActivity.this,getString(R.string.dialog_warning),
                                    getString(R.string.incar_scan_step), getString(R.string.retry), getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogHelper.dismissConfirmDialog();
                                            // Retry reopens the loading dialog and starts a fresh
                                            // timer and scan; the previous timer has already
                                            // finished.
                                            DialogHelper.showLoadingDialog(UltraModeChangeActivity.this,getString(R.string.please_wait),getString(R.string.incar_scanning));
                                            scanInCar();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogHelper.dismissConfirmDialog();
                                            // Cancel restores the pre-scan UI through initUi
                                            // directly, since completeOrResetData does nothing
                                            // with no device.
                                            initUi();
                                            completeOrResetData();
                                        }
                                    });
                        }
                    });

                }else{
                    // A device was picked: its address, the decoded airpair and the type are
                    // shown, and both buttons become usable.
                    DialogHelper.dismissLoadingDialog();
                    textView_bda_scan.setText("Bda: "+bluetoothDevice.getAddress());
                    textView_detail2_scan.setText("Airpair: "+ airpair);
                    textView_detail3_scan.setText("Type: " + type);
                    enableView(button_mode_start);
                    enableView(button_mode_scan);
                    button_mode_scan.setText(getString(R.string.scan));
                }
            }
        }.start();

        // Each result is handled inside runOnUiThread, so the scan fields are written on the UI
        // thread, the same thread the button handlers read them on.
        BluetoothHelper.startScanning(new BluetoothHelper.BluetoothScanCallback() {
            @Override
            public void onScan(final ScanResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // BluetoothHelper.scanRecordConvert turns the raw advertisement bytes into
                        // a string. Only records whose string contains E0FB are considered.
                        String scanRecordHex = BluetoothHelper.scanRecordConvert(result.getScanRecord().getBytes());
                        if(scanRecordHex.contains("E0FB")){
                            // Named advertisers are sorted by name: ULT-I means InCar and ULT-R
                            // means Repeater, and other names are ignored.
                            if(result.getDevice().getName() != null){
                                if(result.getDevice().getName().contains("ULT-I")){
                                    // RSSI is negative dBm, so negating it gives a distance-like
                                    // number. With currentRssi at 60, a result at -55 dBm gives 55
                                    // and replaces the pick, while one at -70 gives 70 and is
                                    // skipped. Equal values keep the earlier device.
                                    if(currentRssi > -result.getRssi())
                                    {
                                        Log.e(TAG,"Current Nearest : "+result.getDevice().getAddress());
                                        // The /2 on these indices treats the converted scan record
                                        // as two characters per byte. If "E0FB" starts at
                                        // character 10, index is 14, and bytes 7 to
                                        // 22 (16 bytes) are decoded as the airpair text.
                                        int index = scanRecordHex.indexOf("E0FB")+4;
                                        airpair = new String(Arrays.copyOfRange(result.getScanRecord().getBytes(),index/2,index/2+16));
                                        type = "InCar";
                                        currentRssi = -result.getRssi();
                                        bluetoothDevice = result.getDevice();
                                    }
                                }else if(result.getDevice().getName().contains("ULT-R")){
                                    // Same nearest-device rule as the ULT-I branch, but the device
                                    // is stored with type Repeater.
                                    if(currentRssi > -result.getRssi())
                                    {
                                        Log.e(TAG,"Current Nearest : "+result.getDevice().getAddress());
                                        int index = scanRecordHex.indexOf("E0FB")+4;
                                        airpair = new String(Arrays.copyOfRange(result.getScanRecord().getBytes(),index/2,index/2+16));
                                        type = "Repeater";
                                        currentRssi = -result.getRssi();
                                        bluetoothDevice = result.getDevice();
                                    }
                                }
                            }else{
                                // Advertisers without a name are accepted only if the record also
                                // contains FFFA. They are sorted by the four characters at
                                // positions 18 to 21, which under two characters per byte are
                                // bytes 9 and 10: 1502 means InCar and 1503 means Repeater.
                                if(scanRecordHex.contains("FFFA")){
                                    if(scanRecordHex.substring(18,22).toLowerCase().equals("1502")){
                                        if(currentRssi > -result.getRssi())
                                        {
                                            Log.e(TAG,"Current Nearest : "+result.getDevice().getAddress());
                                            // The airpair offset is still found from E0FB, not
                                            // from FFFA, just as in the named branches.
                                            int index = scanRecordHex.indexOf("E0FB")+4;
                                            airpair = new String(Arrays.copyOfRange(result.getScanRecord().getBytes(),index/2,index/2+16));
                                            type = "InCar";
                                            currentRssi = -result.getRssi();
                                            bluetoothDevice = result.getDevice();
                                        }
                                    }else if(scanRecordHex.substring(18,22).toLowerCase().equals("1503")){
                                        if(currentRssi > -result.getRssi())
                                        {
                                            Log.e(TAG,"Current Nearest : "+result.getDevice().getAddress());
                                            int index = scanRecordHex.indexOf("E0FB")+4;
                                            airpair = new String(Arrays.copyOfRange(result.getScanRecord().getBytes(),index/2,index/2+16));
                                            type = "Repeater";
                                            currentRssi = -result.getRssi();
                                            bluetoothDevice = result.getDevice();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

            }

            // A scan error is only logged. The timer keeps running, so onFinish later reports
            // whether any device was found.
            @Override
            public void onScanError(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG,"scan error: "+errorCode);
                    }
                });
            }

            // A failed scan cancels the timer so its onFinish cannot open a second dialog. It then
            // restores the pre-scan UI and warns that the adapter is not working.
            @Override
            public void onScanFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        initUi();// reset UI
                        completeOrResetData();

                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),getString(R.string.bluetooth_adapter_not_working),null);
                    }
                });
            }

            // Same cleanup as onScanFailed, but the warning is about the scan permission instead.
            @Override
            public void onPermissionDenied() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        initUi();// reset UI
                        completeOrResetData();

                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),getString(R.string.bluetooth_scan_permission),null);
                    }
                });
            }
        });
    }

    /*
        connect the scanned device using its airpair and bluetooth device
    */
    private void connectInCar(){
        // Start only goes on with a device left by a finished scan; otherwise the final else
        // branch shows a warning.
        if (bluetoothDevice != null){
            // getChangeMode also sets isInCar and the status and button texts, so it must run
            // before connect below. A device already in the selected mode is refused: a scanned
            // InCar unit with InCar selected shows the same-mode warning and returns the screen to
            // its pre-scan state.
            if(type.equals(getChangeMode())){
                DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),String.format(getString(R.string.incar_repeater_same_mode),type),null);
                initUi();
                completeOrResetData();
            }else{
                // airpair must not be empty
                if(airpair.equals("")){
                    // An empty airpair means nothing usable was decoded, so the state is cleared
                    // before the warning is shown.
                    initUi();
                    completeOrResetData();
                    DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),getString(R.string.incar_repeater_not_airpair),null);
                }else{
                    DialogHelper.showLoadingDialog(UltraModeChangeActivity.this, getString(R.string.please_wait), getString(R.string.incar_connecting));
                    // The helper gets the device separately from connect, so it must be set first.
                    ChangeModeHelper.setBluetoothDevice(bluetoothDevice);
                    // Each callback below does its UI work on the UI thread and moves the loading
                    // dialog to a fixed percentage with a step message. onChangeDone, onFailed,
                    // onError and onDisconnected end the run: they dismiss the dialog and clear
                    // the scan result.
                    ChangeModeHelper.connect(UltraModeChangeActivity.this,UltraModeChangeActivity.this, airpair, isInCar,new ChangeModeHelper.ChangeModeInterface() {
                        @Override
                        public void onConnected() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(10, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_connect));
                                }
                            });

                        }

                        @Override
                        public void onDisconnected() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissLoadingDialog();
                                    // Clearing the result means a new scan is needed before
                                    // another Start.
                                    completeOrResetData();
                                    DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),getString(R.string.incar_repeater_disconnect),null);
                                }
                            });
                        }

                        @Override
                        public void onDiscoverService() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(20, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_service_discover));
                                }
                            });

                        }

                        @Override
                        public void onEnabledNotification() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(30, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_enable_notification));
                                }
                            });

                        }

                        @Override
                        public void onAirpairSuccessful() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(50, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_airpair_success));
                                }
                            });

                        }

                        @Override
                        public void onUserIdMatch() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The percentages are fixed per callback, not by arrival
                                    // order, so 40 here and 50 in onAirpairSuccessful only rise if
                                    // the helper calls them in that order.
                                    DialogHelper.setLoadingDialogProgress(40, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_userid));
                                }
                            });

                        }

                        @Override
                        public void onOwn() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(60, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_own_by_user));
                                }
                            });

                        }

                        @Override
                        public void onEnterChangeMode() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(70, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_enter_change_mode));
                                }
                            });

                        }

                        @Override
                        public void onWriteDeviceId() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(80, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_on_write_device_id));
                                }
                            });
                        }

                        @Override
                        public void onWriteCharacteristicDeviceId() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.setLoadingDialogProgress(90, 100);
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_on_write_characteristic_device_id));
                                }
                            });
                        }

                        @Override
                        public void onChangingResult(String status) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The status string passed to this callback is not displayed;
                                    // the dialog only reports that the result is being read, at
                                    // 100 percent.
                                    DialogHelper.setLoadingMessage(getString(R.string.change_mode_retreat_result_reading));
                                    DialogHelper.setLoadingDialogProgress(100,100);
                                }
                            });
                        }

                        @Override
                        public void onChangeDone() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissLoadingDialog();
                                    // Completion clears the picked device the same way failure
                                    // does, so the next change starts with a new scan.
                                    completeOrResetData();
                                    DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),getString(R.string.change_mode_complete),null);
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
                                    DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),getString(R.string.incar_repeater_mode_process_onfailed),null);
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
                                    DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),getString(R.string.device_error),null);
                                }
                            });
                        }
                    });
                }
            }
        }else{
            // Start with no picked device: the warning's button runs completeOrResetData on the UI
            // thread.
            DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this, getString(R.string.dialog_warning),getString(R.string.device_error),new DialogInterface.OnClickListener() {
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
     * Maps the selected radio button's label to a mode name. The InCar label gives InCar and sets
     * isInCar true, the Repeater label gives Repeater and sets it false, and any other label gives
     * an empty string and leaves isInCar unchanged. It expects one button to be checked, and it
     * also writes the status and Start texts.
     */
    private String getChangeMode(){
        textView_status_mode.setText("Status: Started");
        button_mode_start.setText("Start");

        // get selected radio button from radioGroup
        int selectedId = radioGroupVersion.getCheckedRadioButtonId();

        // find the radiobutton by returned id
        RadioButton radioButton = radioGroupVersion.findViewById(selectedId);

        if(radioButton.getText().toString().equals(getString(R.string.incar_repeater_mode_incar))){
            isInCar = true;
            return "InCar";
        }else if(radioButton.getText().toString().equals(getString(R.string.incar_repeater_mode_repeater))){
            isInCar = false;
            return "Repeater";
        }else{
            // An empty result never equals a scanned type, since a scan only stores InCar or
            // Repeater, so connectInCar goes on to the airpair check.
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        // Scan opens the loading dialog, clears any earlier result, then starts the scan and
        // timer. Both buttons stay disabled until onFinish or a failure callback turns them back
        // on.
        switch (v.getId()){
            case R.id.button_mode_scan:
                DialogHelper.showLoadingDialog(UltraModeChangeActivity.this, getString(R.string.please_wait), getString(R.string.incar_scanning));
                // Clearing before scanInCar matters because the nearest-device test compares
                // against currentRssi. A stored device's value would otherwise set the bar that
                // new results must beat.
                completeOrResetData();
                scanInCar();
                disableView(button_mode_scan);
                button_mode_scan.setText("Scanning");
                disableView(button_mode_start);
                break;
            case R.id.button_mode_start:
                // Both buttons are disabled before connecting, so neither can be pressed again
                // while connectInCar runs.
                disableView(button_mode_start);
                disableView(button_mode_scan);
                connectInCar();
                break;
            default:
                break;
        }
    }

    /**
     * onStart and onStop only call the superclass.
     */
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
        // The screen is kept on only while the activity is in the foreground, which covers the
        // scan and the connection.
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
        // The scan, its timer and any connection are stopped before the activity goes away, so
        // helper callbacks do not reach a destroyed screen.
        BluetoothHelper.stopScan();
        ChangeModeHelper.disconnectInCar();

        // Resets the UI and, if a device was picked, the static scan result too, so a later
        // instance does not inherit it.
        initUi();// reset UI
        completeOrResetData();
        super.onDestroy();

    }

    /**
     * Inflates the shared main menu; its info item is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The info item shows the notice that explains the mode change.
            case R.id.menu_info:
                DialogHelper.showWarningInfoDialog(UltraModeChangeActivity.this,getString(R.string.dialog_notice),getString(R.string.notice_change_mode),null);
                break;
            // Up is treated as Back, and the superclass still receives the item afterwards.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The enabled state and the button background are always changed together here, so the look
     * matches whether the button can be pressed.
     */
    private void disableView(View view){
        view.setEnabled(false);
        view.setBackgroundResource(R.drawable.disable_rect_button);
    }

    private void enableView(View view){
        view.setEnabled(true);
        view.setBackgroundResource(R.drawable.rect_button);
    }

    //reset content code
    private void resetDetailTextView(TextView textView_detail) {
        // Detail and status fields show -- until a scan or a mode change fills them.
        textView_detail.setText("--");
    }

    //reset Bda code
    private void resetBdaTextView() {
        // Only the label is left; onFinish appends the address after a successful scan.
        String bluetoothText ="Bda:";
        textView_bda_scan.setText(bluetoothText);
    }

    private void resetStatusTextView() {
        // Cleared to the bare label; getChangeMode later writes the started status.
        textView_status_mode.setText("Status:");
    }
}
