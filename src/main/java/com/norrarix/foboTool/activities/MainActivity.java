/*
 * Drives a three-step flow for a Bluetooth device: scan, connect, then firmware upgrade. Each step
 * is an inflated card, and the next card is enabled only when the previous step reports success.
 * Clicks go through onClickButton, which checks location permission and Bluetooth state and then
 * calls OadHelper. OadHelper answers through the OadHelperInterface callbacks set up in onStart,
 * which update the cards and dialogs. Only one modal dialog, foboDialog, is kept; each
 * showFoboDialog call replaces it, and currentStatus records that dialog's action tag so callbacks
 * can decide whether to close it.
 */
package com.norrarix.foboTool.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrarix.foboTool.R;
import com.norrarix.foboTool.helper.OadHelper;
import com.norrarix.foboTool.interfaces.OadHelperInterface;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed with the enable-Bluetooth intent in requestToTurnOnBluetooth.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 10;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Request code used when asking for coarse location in requestForPermission.
     */
    public static final int REQUEST_PERMISSION = 11;

    private LinearLayout llContainer;
    private View viewScan, viewScanLine;
    private View viewConnect, viewConnectLine;
    private View viewOAD;

    /**
     * Static card views assigned in generateView according to the card's tag. Each later call to
     * generateView overwrites them, so they point at the cards built by the most recent onCreate.
     */
    private static TextView tvViewScanTitle, tvViewConnectTitle, tvViewOADTitle;
    private static TextView tvViewScanDetail, tvViewConnectDetail, tvViewOADDetail;
    private static TextView tvViewScanDetail2, tvViewConnectDetail2, tvViewOADDetail2;
    private static TextView tvViewScanStatus, tvViewConnectStatus, tvViewOADStatus;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    /**
     * The single current information dialog. showFoboDialog dismisses the previous one before
     * creating the next, and several callbacks dismiss it directly.
     */
    private static AlertDialog foboDialog;
    AlertDialog upgradeDialog;
    TextView dialogMessageTextView;
    ProgressBar dialogProgressBar;

    private OadHelper oadHelper;


    private CardView cvViewScan, cvViewConnect;

    private Button btViewScan, btViewConnect, btViewOAD;

    /**
     * Action string of the last dialog opened through showFoboDialog. "OADStart" marks the
     * upgrade's "Preparing" dialog, which onConnected and onDisconnected leave open.
     */
    private String currentStatus;

    /**
     * Set from the intent in onCreate before the cards are built, because generateView reads it to
     * pick the card titles. It is also passed to startScan.
     */
    public boolean isIncar = false;

    /**
     * Set to true when OadHelper reports a rescan.
     */
    public boolean isRescan = false;

    /**
     * Firmware file name chosen in onCreate. updateFirmware shows it without its last four
     * characters.
     */
    public static String FIRMWARE = "";

    /**
     * Holds only the 10000 ms scan timeout posted in onClickButton, so
     * removeCallbacksAndMessages(null) cancels exactly that timeout.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // The "From" extra selects the mode. For any other value, isIncar stays false and the
        // static FIRMWARE keeps whatever value it already held.
        if (intent.getStringExtra("From").equals("Incar")) {
            getSupportActionBar().setTitle("Incar/Repeater");
            FIRMWARE = OadHelper.FIRMWARE_INCAR;
            isIncar = true;
        } else if (intent.getStringExtra("From").equals("Sensor")) {
            getSupportActionBar().setTitle("Sensor");
            FIRMWARE = OadHelper.FIRMWARE_SENSOR;
            isIncar = false;
        }

        llContainer = findViewById(R.id.llContainer);

        // Tags 1, 2 and 3 build the scan, connect and upgrade cards. generateView also fills the
        // static view fields, and cards 2 and 3 start disabled.
        viewScan = generateView(1);
        viewConnect = generateView(2);
        viewOAD = generateView(3);


        llContainer.addView(viewScan);
        llContainer.addView(viewConnect);
        llContainer.addView(viewOAD);

        // Takes the adapter from BluetoothManager. getBluetoothAdapter falls back to
        // getDefaultAdapter if it is still null.
        if (bluetoothAdapter == null) {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Disable screen timeout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If location permission is missing, the request dialog is shown and the Bluetooth prompt
        // is skipped. onClickButton runs the same checks again on every click.
        if (requestForPermission(MainActivity.this)) {
            if (!isBluetoothEnabled()) {
                requestToTurnOnBluetooth(MainActivity.this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new helper is created on every onStart, and onStop calls stopAll on the current one.
        // Most callbacks wrap their UI work in runOnUiThread.
        oadHelper = new OadHelper(this, new OadHelperInterface() {


            @Override
            public void onScan(String airPairId, String bda) {
                Log.e("OAD", "OnSCAN");

                // The status passes through "Scanning" to "Scanned". The final
                // updateStatus("Scanned") dismisses the scanning dialog, cancels the timeout and
                // enables the connect card.
                MainActivity.this.updateStatus("Scanning");
                MainActivity.this.updateBda(bda);
                MainActivity.this.updateAirPair(airPairId);
                MainActivity.this.updateStatus("Scanned");

            }

            @Override
            public void onConnected(String board) {
                Log.e("OAD", "OnConnected");
                Log.e("OAD", "Status: " + MainActivity.this.currentStatus);
                // This closes the "Connecting" dialog shown by the connect button, which has no
                // button of its own. The "Preparing" dialog of an upgrade stays open.
                if (!MainActivity.this.currentStatus.equals("OADStart")) {
                    foboDialog.dismiss();
                }
                // updateStatusConnect("Connected") enables the upgrade card. updateFirmware then
                // fills in the board name and firmware name.
                MainActivity.this.updateStatusConnect("Connected");
                MainActivity.this.updateFirmware(board);

            }

            @Override
            public void onDisconnected() {
                Log.e("OAD", "Disconnected");
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Same rule as in onConnected: the "Preparing" dialog of an upgrade stays
                        // open.
                        if (!MainActivity.this.currentStatus.equals("OADStart")) {
                            foboDialog.dismiss();
                        }
                        MainActivity.this.updateStatusConnect("Not Connected");

                        // Clears the scan and connect texts and restores the Scan and Connect
                        // buttons. onFailed, onSensorNotRelease and the Disconnect click do the
                        // same reset.
                        tvViewScanStatus.setText(String.format(MainActivity.this.getText(R.string.scan_status).toString(), "Not Scan"));
                        tvViewScanDetail.setText(String.format(MainActivity.this.getText(R.string.scan_detail).toString(), ""));
                        tvViewScanDetail2.setText(String.format(MainActivity.this.getText(R.string.scan_detail2).toString(), ""));
                        tvViewConnectDetail.setText(String.format(MainActivity.this.getText(R.string.connect_detail).toString(), ""));
                        MainActivity.this.showConnect();
                        MainActivity.this.showScan();
                    }
                });

            }

            @Override
            public void onOADStarted(int oadSize) {
                Log.e("OAD", "OadStarted");
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the "Preparing" dialog with a progress dialog that cannot be
                        // cancelled. The user cannot close it; only onOADDone, onFailed or
                        // onSensorNotRelease dismiss it.
                        foboDialog.dismiss();
                        MainActivity.this.updateStatusOAD("Started");
                        upgradeDialog = new AlertDialog.Builder(MainActivity.this).create();
                        View view = getLayoutInflater().inflate( R.layout.dialog_loading, null );

                        dialogMessageTextView = view.findViewById( R.id.textView_loading_message );
                        dialogProgressBar = view.findViewById( R.id.progressBar_loading );

                        upgradeDialog.setView( view );
                        upgradeDialog.setTitle("Upgrading Firmware");
                        upgradeDialog.setCancelable(false);
                        upgradeDialog.show();
                        // The bar's maximum becomes oadSize, so onOADProgress can compute a
                        // fraction from the raw progress count.
                        dialogProgressBar.setMax( oadSize );
                        dialogProgressBar.setIndeterminate(false);
                    }
                });
                Log.e("Enable", "Upgrade");
            }

            @Override
            public void onOADDone() {
                Log.e("OAD", "OadDone");
                upgradeDialog.dismiss();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Grays the upgrade card. The OK button goes back, which ends the
                        // activity.
                        MainActivity.this.DisableView(viewOAD);
                        MainActivity.this.showFoboDialog("DONE","Successfully OAD", "Ok","OADDone", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.onBackPressed();
                            }
                        });
                    }
                });
            }

            @Override
            public void onOADProgress(int progress) {
                Log.e("OAD", "OadProgress");

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Casting to double avoids integer division. For example, progress 512
                        // with max 2048 gives 0.25, shown as "Progress: 25.00%". The %.2f format
                        // uses the default locale's decimal separator.
                        double percent = (double) progress / dialogProgressBar.getMax();
                        dialogMessageTextView.setText("Progress: " + String.format("%.2f",percent*100) + "%");
                        dialogProgressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onFailed() {
                // Writes the current stack trace to the log before resetting the screen.
                Thread.dumpStack();
                Log.e("OAD", "OadFail");
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both dialogs are null-checked because a failure can arrive before either
                        // dialog was ever created.
                        if (upgradeDialog != null) {
                            upgradeDialog.dismiss();
                        }
                        if (foboDialog != null) {
                            foboDialog.dismiss();
                        }
                        tvViewOADStatus.setText(String.format(MainActivity.this.getText(R.string.oad_status).toString(), "Failed"));
                        MainActivity.this.updateStatusConnect("Not Connected");

                        tvViewScanStatus.setText(String.format(MainActivity.this.getText(R.string.scan_status).toString(), "Not Scan"));
                        tvViewScanDetail.setText(String.format(MainActivity.this.getText(R.string.scan_detail).toString(), ""));
                        tvViewScanDetail2.setText(String.format(MainActivity.this.getText(R.string.scan_detail2).toString(), ""));
                        tvViewConnectDetail.setText(String.format(MainActivity.this.getText(R.string.connect_detail).toString(), ""));
                        MainActivity.this.showConnect();
                        MainActivity.this.showScan();

                        // Empty action and no listener, so OK only closes the dialog and the user
                        // stays on this screen.
                        MainActivity.this.showFoboDialog("Upgrade Fail", MainActivity.this.getText(R.string.upgrade_fail_guideline).toString(), "OK", "", null);

                    }
                });
            }

            // Unlike onScan, this never sets "Scanning". It disables the upgrade card, and
            // updateStatus("Scanned") re-enables the connect card.
            @Override
            public void onRescan(String airpairId, String bda) {
                Log.e("OAD", "Rescan");

                MainActivity.this.updateBda(bda);
                MainActivity.this.updateAirPair(airpairId);
                MainActivity.this.updateStatus("Scanned");
                MainActivity.this.DisableView(viewOAD);
                isRescan = true;
            }

            // Same reset as onFailed, but here the OK button leaves the activity through
            // onBackPressed.
            @Override
            public void onSensorNotRelease() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (upgradeDialog != null) {
                            upgradeDialog.dismiss();
                        }
                        if (foboDialog != null) {
                            foboDialog.dismiss();
                        }
                        tvViewOADStatus.setText(String.format(MainActivity.this.getText(R.string.oad_status).toString(), "Failed"));
                        MainActivity.this.updateStatusConnect("Not Connected");

                        tvViewScanStatus.setText(String.format(MainActivity.this.getText(R.string.scan_status).toString(), "Not Scan"));
                        tvViewScanDetail.setText(String.format(MainActivity.this.getText(R.string.scan_detail).toString(), ""));
                        tvViewScanDetail2.setText(String.format(MainActivity.this.getText(R.string.scan_detail2).toString(), ""));
                        tvViewConnectDetail.setText(String.format(MainActivity.this.getText(R.string.connect_detail).toString(), ""));
                        MainActivity.this.showConnect();
                        MainActivity.this.showScan();

                        MainActivity.this.showFoboDialog("Sensor not released", "Please release the sensor from the In-Car / Repeater before the firmware upgrade.", "OK",
                                "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.this.onBackPressed();
                                    }
                                });

                    }
                });
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    protected void onDestroy() {
        // Undoes the keep-screen-on flag added in onCreate and drops a pending scan timeout.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Inflates one item_steps card and tags its two buttons "1_<tag>" and "2_<tag>", which
     * onClickButton dispatches on. For example, tag 2 gives "1_2" for Connect and "2_2" for
     * Disconnect.
     */
    public View generateView(int tag) {
        View view = getLayoutInflater().inflate(R.layout.item_steps, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        Button btAction = view.findViewById(R.id.btAction);
        Button btAction2 = view.findViewById(R.id.btAction2);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        CardView cv = view.findViewById(R.id.cv);
        TextView tvDetail = view.findViewById(R.id.tvDetail);
        TextView tvDetail2 = view.findViewById(R.id.tvDetail2);
        TextView tvStatus = view.findViewById(R.id.tvStatus);
        View view_1 = view.findViewById(R.id.view_1);

        tvTitle.setTextColor(Color.BLACK);
        tvDetail.setTextColor(Color.BLACK);
        tvDetail2.setTextColor(Color.BLACK);
        tvStatus.setTextColor(Color.GRAY);
        // The cast requires the button background in item_steps to be a GradientDrawable; any
        // other drawable throws ClassCastException here and in the show* methods.
        GradientDrawable drawable = (GradientDrawable) btAction.getBackground();
        drawable.setColor(getResources().getColor(R.color.colorPrimary));
        btAction.setEnabled(true);
        view_1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        cv.setEnabled(true);

        btAction.setTag("1_" + tag);
        btAction2.setTag( "2_" + tag);
        // The card root keeps the integer tag, while the buttons hold the string tags that
        // onClickButton compares.
        view.setTag(tag);
        if (tag == 1) {
            tvViewScanTitle = view.findViewById(R.id.tvTitle);
            tvViewScanDetail = view.findViewById(R.id.tvDetail);
            tvViewScanDetail2 = view.findViewById(R.id.tvDetail2);
            tvViewScanStatus = view.findViewById(R.id.tvStatus);
            btViewScan = view.findViewById(R.id.btAction);
            // Secondary button of the scan card, labelled Stop. It stays hidden until showStop
            // runs.
            btViewStop = view.findViewById(R.id.btAction2);


            if (isIncar) {
                tvViewScanTitle.setText(getText(R.string.scan_title));
            } else {
                tvViewScanTitle.setText(getText(R.string.scan_sensor_title));
            }

            tvViewScanStatus.setText(String.format(getText(R.string.scan_status).toString(), "Not Scan"));
            tvViewScanDetail.setText(String.format(getText(R.string.scan_detail).toString(), ""));
            tvViewScanDetail2.setText(String.format(getText(R.string.scan_detail2).toString(), ""));
            btViewScan.setText(getText(R.string.bt_scan));
            btViewScan.setVisibility(View.VISIBLE);

            btViewStop.setText("Stop");
            btViewStop.setVisibility(View.GONE);
        }else if (tag == 2) {
            tvViewConnectTitle = view.findViewById(R.id.tvTitle);
            tvViewConnectDetail = view.findViewById(R.id.tvDetail);
            tvViewConnectDetail2 = view.findViewById(R.id.tvDetail2);
            tvViewConnectStatus = view.findViewById(R.id.tvStatus);
            btViewConnect = view.findViewById(R.id.btAction);
            // Secondary button of the connect card, labelled Disconnect. showDisconnect reveals
            // it.
            btViewDisconnect = view.findViewById(R.id.btAction2);

            if (isIncar) {
                tvViewConnectTitle.setText(getText(R.string.connect_title));
            } else {
                tvViewConnectTitle.setText(getText(R.string.connect_sensor_title));
            }

            tvViewConnectStatus.setText(String.format(getText(R.string.connect_status).toString(), "Not connected"));
            tvViewConnectDetail.setText(String.format(getText(R.string.connect_detail).toString(), ""));
            tvViewConnectDetail2.setText("");
            btViewConnect.setText(getText(R.string.bt_connect));
            btViewConnect.setVisibility(View.VISIBLE);

            btViewDisconnect.setText("Disconnect");
            btViewDisconnect.setVisibility(View.GONE);

        } else if (tag == 3) {
            tvViewOADTitle = view.findViewById(R.id.tvTitle);
            tvViewOADDetail = view.findViewById(R.id.tvDetail);
            tvViewOADDetail2 = view.findViewById(R.id.tvDetail2);
            tvViewOADStatus = view.findViewById(R.id.tvStatus);
            // The upgrade card keeps a reference only to its primary button.
            btViewOAD = view.findViewById(R.id.btAction);

            tvViewOADTitle.setText(getText(R.string.oad_title));
            tvViewOADStatus.setText(String.format(getText(R.string.oad_status).toString(), "Not started"));
            tvViewOADDetail.setText(String.format(getText(R.string.oad_detail).toString(), "-"));
            tvViewOADDetail2.setText("");
            btViewOAD.setText(getText(R.string.bt_oad));
            btViewOAD.setVisibility(View.VISIBLE);
        }


        // Cards 2 and 3 start grayed, and EnableView unlocks them in order as each step succeeds.
        if (tag > 1) {
            //Disable when panel have more than 1
            DisableView(view);
        }
        return view;
    }

    /**
     * Declared here but assigned in generateView for cards 1 and 2.
     */
    private Button btViewDisconnect,btViewStop;

    /**
     * Dispatches on the string tag that generateView set on the clicked button. When Bluetooth is
     * off, the click only asks to turn it on, and the user must press again afterwards.
     */
    public void onClickButton(View v) {
        Log.e("Button", (String) v.getTag());

        if (requestForPermission(MainActivity.this)) {
            if (!isBluetoothEnabled()) {
                requestToTurnOnBluetooth(MainActivity.this);
            } else {
        // "1_1" is the Scan button. It clears earlier results, starts scanning, swaps Scan for
        // Stop and starts the timeout.
        if (((String) v.getTag()).equals("1_1")) {

            // scan
            updateStatus("Scanning");
            tvViewScanDetail.setText(String.format(getText(R.string.scan_detail).toString(), ""));
            tvViewScanDetail2.setText(String.format(getText(R.string.scan_detail2).toString(), ""));
            tvViewConnectStatus.setText(String.format(getText(R.string.connect_status).toString(), "Not connected"));
            tvViewConnectDetail.setText(String.format(getText(R.string.connect_detail).toString(), ""));
            tvViewOADDetail.setText(String.format(getText(R.string.oad_detail).toString(), ""));
            // Scan results arrive later through onScan or onRescan.
            oadHelper.startScan(isIncar);
            showStop();
            // Scan timeout. If no device reaches "Scanned" within 10000 ms, scanning stops and an
            // information dialog replaces the scanning one. updateStatus("Scanned"), the Stop
            // Scan button and onDestroy cancel this through removeCallbacksAndMessages(null). That
            // call clears every pending message on this handler, and this timeout is the only thing
            // it posts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    foboDialog.dismiss();
                    oadHelper.stopAll();
                    showScan();
                    updateStatus("Not Scan");
                    MainActivity.this.showFoboDialog("Information", "There is no FOBO device detected. Please put your mobile near to the FOBO device.","OK", "StopScan", null);


                }
            }, 10000);

            // Shown after the timeout is posted. Its empty action sets currentStatus to "". Stop
            // Scan stops the helper and cancels the timeout.
            MainActivity.this.showFoboDialog("Scanning", "Scanning for FOBO device...", "Stop Scan", "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.oadHelper.stopAll();
                    MainActivity.this.showScan();
                    MainActivity.this.handler.removeCallbacksAndMessages(null);
                    updateStatus("Not Scan");

                }
            });

        } else if (((String) v.getTag()).equals("1_2")) {

                    // connect
                    if (isIncar) {
                        // The dialog has no button (null), so the user cannot close it.
                        // onConnected, onDisconnected or onFailed dismiss it, and currentStatus
                        // becomes "Connect".
                        MainActivity.this.showFoboDialog("Connecting", "Connecting to Incar/Repeater...", null, "Connect", null);
                    } else {
                        MainActivity.this.showFoboDialog("Connecting", "Connecting to Sensor...", null, "Connect", null);
                    }
                    oadHelper.connect();
                    // The Disconnect button replaces Connect right away, before the connection is
                    // confirmed.
                    showDisconnect();
                } else if (((String) v.getTag()).equals("1_3")) {

            // upgrade
            if (isIncar) {
                // The action "OADStart" keeps this dialog open through onConnected and
                // onDisconnected, and onOADStarted dismisses it.
                MainActivity.this.showFoboDialog("Preparing", "Connecting to Incar/Repeater...", null, "OADStart", null);
            } else {
                MainActivity.this.showFoboDialog("Preparing", "Connecting to Sensor...", null, "OADStart", null);
            }

            oadHelper.startUpgrade();

        }else  if (((String) v.getTag()).equals("2_2")) {
                    // "2_2" is Disconnect. The screen is reset at once, without waiting for
                    // onDisconnected.
                    oadHelper.disconnect();
                    updateStatusConnect("Not Connected");

                    tvViewScanStatus.setText(String.format(getText(R.string.scan_status).toString(), "Not Scan"));
                    tvViewScanDetail.setText(String.format(getText(R.string.scan_detail).toString(), ""));
                    tvViewScanDetail2.setText(String.format(getText(R.string.scan_detail2).toString(), ""));
                    tvViewConnectDetail.setText(String.format(getText(R.string.connect_detail).toString(), ""));
                    showConnect();
                    showScan();
                }else  if (((String) v.getTag()).equals("2_1")) {

                }
            }
        }
    }

    /**
     * Grays a card: a translucent overlay as foreground, a transparent card background, a gray
     * accent line and a disabled primary button. The secondary button and the text colors are left
     * as they are.
     */
    public void DisableView(View v) {
        CardView cv = v.findViewById(R.id.cv);
        Button btAction = v.findViewById(R.id.btAction);
        View view = v.findViewById(R.id.view_1);
        // A partly transparent light overlay that dims the card's content.
        ColorDrawable dr = new ColorDrawable(Color.parseColor("#CCEEEEEE"));
        view.setBackgroundColor(Color.GRAY);
        cv.setForeground(dr);
        cv.setCardBackgroundColor(0);
        cv.setOnClickListener(null);
        btAction.setEnabled(false);
    }

    /**
     * v is the step just completed and v1 is the card to unlock. For example, EnableView(viewScan,
     * viewConnect) turns the scan card's accent line green and re-enables the connect card.
     */
    public void EnableView(View v, View v1) {
        CardView cv = v1.findViewById(R.id.cv);
        TextView tvTitle = v1.findViewById(R.id.tvTitle);
        TextView tvDetail = v1.findViewById(R.id.tvDetail);
        TextView tvDetail2 = v1.findViewById(R.id.tvDetail2);
        TextView tvStatus = v1.findViewById(R.id.tvStatus);
        View view_1 = v1.findViewById(R.id.view_1);
        Button btAction = v1.findViewById(R.id.btAction);

        // A transparent foreground removes the overlay that DisableView set.
        ColorDrawable dr = new ColorDrawable(0);
        cv.setForeground(dr);
        cv.setCardBackgroundColor(Color.parseColor("#CCFFFFFF"));

        tvTitle.setTextColor(Color.BLACK);
        tvDetail.setTextColor(Color.BLACK);
        tvDetail2.setTextColor(Color.BLACK);
        tvStatus.setTextColor(Color.GRAY);
        view_1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        cv.setEnabled(true);
        // The green accent on the previous card marks that step as done.
        v.findViewById(R.id.view_1).setBackgroundColor(Color.parseColor("#64DD17"));
        btAction.setEnabled(true);

    }

    public void updateBda(String bda) {
        tvViewScanDetail.setText("BDA: " + bda);
    }

    public void updateAirPair(String airPairId) {
        // A null id leaves the second detail line blank instead of showing "null".
        if (airPairId == null) {
            tvViewScanDetail2.setText("");
        } else {
            tvViewScanDetail2.setText("Airpair ID:" + airPairId);
        }
    }

    /**
     * Only "Scanned" unlocks the connect card; every other status disables it. This method touches
     * views directly, without posting to the UI thread.
     */
    public void updateStatus(String s) {
        tvViewScanStatus.setText("Status: " + s);

        if (s.equals("Scanned")) {
            // foboDialog must already exist here, which the scanning dialog provides on the normal
            // path.
            foboDialog.dismiss();
            handler.removeCallbacksAndMessages(null);
            showScan();
            EnableView(viewScan, viewConnect);
            showConnect();
        } else {
            DisableView(viewConnect);
        }
    }

    /**
     * Posts to the UI thread. "Connected" locks the Scan button and unlocks the upgrade card; any
     * other string disables both the connect and upgrade cards.
     */
    public void updateStatusConnect(final String s) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvViewConnectStatus.setText("Status: " + s);
                if (s.equals("Connected")) {
                    showDisconnect();
                    btViewScan.setEnabled(false);
                    GradientDrawable drawable = (GradientDrawable) btViewScan.getBackground();
                    drawable.setColor(Color.parseColor("#CFD8DC"));
                    EnableView(viewConnect, viewOAD);

                } else {
                    DisableView(viewOAD);
                    DisableView(viewConnect);
                }
            }
        });

    }

    /**
     * showConnect and showDisconnect swap the connect card's two buttons. The hidden one is
     * disabled and tinted gray, and the visible one is enabled with the primary color.
     */
    public void showConnect() {
        btViewDisconnect.setVisibility(View.GONE);
        btViewDisconnect.setEnabled(false);
        GradientDrawable drawableScan = (GradientDrawable) btViewDisconnect.getBackground();
        drawableScan.setColor(Color.parseColor("#CFD8DC"));

        btViewConnect.setVisibility(View.VISIBLE);
        btViewConnect.setEnabled(true);
        GradientDrawable drawable = (GradientDrawable) btViewConnect.getBackground();
        drawable.setColor(getResources().getColor(R.color.colorPrimary));
    }

    public void showDisconnect() {

        btViewConnect.setVisibility(View.GONE);
        btViewConnect.setEnabled(false);
        GradientDrawable drawableScan = (GradientDrawable) btViewConnect.getBackground();
        drawableScan.setColor(Color.parseColor("#CFD8DC"));

        btViewDisconnect.setVisibility(View.VISIBLE);
        btViewDisconnect.setEnabled(true);
        GradientDrawable drawable = (GradientDrawable) btViewDisconnect.getBackground();
        drawable.setColor(getResources().getColor(R.color.colorPrimary));

    }

    /**
     * showScan and showStop do the same swap for the Scan and Stop buttons of the first card.
     */
    public void showScan() {
        btViewStop.setVisibility(View.GONE);
        btViewStop.setEnabled(false);
        GradientDrawable drawableStop = (GradientDrawable) btViewStop.getBackground();
        drawableStop.setColor(Color.parseColor("#CFD8DC"));

        btViewScan.setVisibility(View.VISIBLE);
        btViewScan.setEnabled(true);
        GradientDrawable drawableScan = (GradientDrawable) btViewScan.getBackground();
        drawableScan.setColor(getResources().getColor(R.color.colorPrimary));
    }

    public void showStop() {
        btViewScan.setVisibility(View.GONE);
        btViewScan.setEnabled(false);
        GradientDrawable drawableScan = (GradientDrawable) btViewScan.getBackground();
        drawableScan.setColor(Color.parseColor("#CFD8DC"));

        btViewStop.setVisibility(View.VISIBLE);
        btViewStop.setEnabled(true);
        GradientDrawable drawable = (GradientDrawable) btViewStop.getBackground();
        drawable.setColor(getResources().getColor(R.color.colorPrimary));

    }


    /**
     * Posts to the UI thread, since OadHelper callbacks call it.
     */
    public void updateStatusOAD(final String s) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvViewOADStatus.setText(String.format(MainActivity.this.getText(R.string.oad_status).toString(), s));
            }
        });
    }

    public void updateFirmware(final String board) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Drops the last four characters, so "name.bin" becomes "name". FIRMWARE needs at
                // least four characters; an empty value makes substring throw
                // StringIndexOutOfBoundsException.
                String fileName = FIRMWARE.substring(0, FIRMWARE.length() - 4);
                fileName.substring(8, fileName.length());
                tvViewConnectDetail.setText(String.format(MainActivity.this.getText(R.string.connect_detail).toString(), board));
                tvViewOADDetail.setText(String.format(MainActivity.this.getText(R.string.oad_detail).toString(), fileName));
            }
        });
    }

    /**
     * currentStatus is updated at once on the calling thread, while the new dialog is created
     * later on the UI thread. If the activity is finishing, no dialog appears, but currentStatus
     * still changes.
     */
    public void showFoboDialog(final String title, final String message, final String buttonMessage, final String action, final DialogInterface.OnClickListener listener) {
        if (foboDialog != null) {
            try {
                // A failed dismiss is only logged, so the new dialog is still shown.
                foboDialog.dismiss();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentStatus = action;
        if (!isFinishing()) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    // Without a button text the dialog has no button and cannot be cancelled, so
                    // only code can close it.
                    if (buttonMessage != null) {
                        builder.setPositiveButton(buttonMessage, listener);
                    }

                    // foboDialog is reassigned only inside this posted runnable. Code that runs
                    // before the runnable still sees the previous dialog.
                    foboDialog = builder.create();
                    foboDialog.show();

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the helper whenever the activity leaves the screen. onStart builds a fresh helper
        // on return, but the cards keep their last state.
        oadHelper.stopAll();
    }

    /**
     * Returns true only when coarse location is already granted. Otherwise it asks for it with
     * REQUEST_PERMISSION, returns false, and the caller skips its action.
     */
    public boolean requestForPermission(Activity context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int i = 0;

        // A denied check starts the system request. The caller gets false and must be clicked
        // again after the user answers.
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
        } else {
            i = 1;
        }//else the permission have been granted. you can do the task you need to do.
        if (i == 1) {
            return true;
        }
        return false;
    }

    /**
     * Uses the adapter set in onCreate or, if that is null, the default adapter.
     */
    public boolean isBluetoothEnabled() {
        return (getBluetoothAdapter().isEnabled());
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return bluetoothAdapter;
    }

    public void requestToTurnOnBluetooth(Activity context) {
        //Bluetooth not enable , ask user to enable bluetooth.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Opens the system prompt to turn Bluetooth on. The result comes back to this activity
        // under REQUEST_ENABLE_BLUETOOTH.
        context.startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
    }
}
