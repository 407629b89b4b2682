/*
 * Runs a fixed chain of prerequisite checks for Bluetooth LE work each time a screen starts:
 * fine-location permission, the Wi-Fi scan-always setting, Android 12+ Bluetooth scan and connect
 * permissions, then location services and the Bluetooth adapter being switched on. Each missing
 * item gets a warning dialog or a system prompt, and the matching result callback
 * (onRequestPermissionsResult or onActivityResult) re-enters preparingPermissionChecking so the
 * next missing item is handled in turn. Per-instance flags record prompts the user has already
 * answered so they are skipped afterwards, while the static isCheckAllPermission ends the checking
 * for every screen once all items pass. Screens other than StartActivity hand off to StartActivity
 * whenever a prompt is needed.
 */
package com.norrarix.foboTool.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrarix.foboTool.FoboProtoolApplication;
import com.norrarix.foboTool.R;
import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.helper.DialogHelper;
import com.norrarix.foboTool.helper.ToastMessageHelper;

/**
 * Subclasses inherit the check through onStart; the instanceof StartActivity tests throughout
 * decide whether a screen runs the prompts itself or redirects to StartActivity and finishes.
 */
public class UltraMainActivity extends AppCompatActivity {
    private static final String TAG = "FoboSupporter";
    /**
     * Request codes 1, 3 and 4 come back through onRequestPermissionsResult, and 5, 6 and 9
     * through onActivityResult. Both callbacks branch on these values, so they must stay distinct.
     */
    private static final int FINE_LOCATION_PERMISSION = 1;
    private static final int BLUETOOTH_SCAN_PERMISSION = 3;
    private static final int BLUETOOTH_CONNECT_PERMISSION = 4;
    private static final int BLUETOOTH_PERMISSION = 5;
    private static final int WIFI_SCANNING_PERMISSION = 6;
    private static final int LOCATION_PERMISSION = 9;
    /**
     * Static, so it is shared by every instance of every subclass in the process. Once true,
     * preparingPermissionChecking returns at once and the denial toasts are no longer shown.
     */
    public static boolean isCheckAllPermission = false;
    /**
     * Outcomes of the last enable-Bluetooth and location-settings prompts, written in
     * onActivityResult; they stay false until such a prompt has returned.
     */
    public static boolean isBluetoothEnable = false;
    public static boolean isLocationEnable = false;
    private static int locationMode;
    private LocationManager locationManager;
    /**
     * Per-instance "still worth asking" flags, all starting true. Each is cleared when the user
     * declines or returns from the matching prompt, which makes its check report nothing missing
     * so the chain moves on instead of asking again. A new activity instance starts asking afresh.
     */
    private boolean isFineLocationPermission = true;
    private boolean isBluetoothScanPermission = true;
    private boolean isBluetoothConnectPermission = true;
    private boolean isBluetoothEnabledChecking = true;
    private boolean isLocationEnabledChecking = true;
    private boolean isWifiScanningPermission = true;
    // The screen's latest scan or connect timer and its delayed steps, stopped on destroy.
    protected CountDownTimer timer;
    protected final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from settings or from another screen re-evaluates
        // what is still missing.
        preparingPermissionChecking();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops any Bluetooth scan, the screen's timer and its delayed steps before the activity
        // is torn down.
        BluetoothHelper.stopScan();
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Wi-Fi scanning prompt is not repeated whatever resultCode it returned with.
        if (requestCode == WIFI_SCANNING_PERMISSION) {
            isWifiScanningPermission = false;
        } else if (requestCode == LOCATION_PERMISSION) {
            // The checking flag is still true here, so this reads the real providers; clearing it
            // below makes every later check report location as enabled.
            if (!this.isLocationEnabled(this, true)) {
                isLocationEnable = false;
                if (isCheckAllPermission == false) {
                    ToastMessageHelper.showMessage(this, getString(R.string.location_must_turn_on), true);
                }
            } else {
                isLocationEnable = true;
            }
            isLocationEnabledChecking = false;
        } else if (requestCode == BLUETOOTH_PERMISSION) {
            if (!isBluetoothEnabled()) {
                isBluetoothEnable = false;
                if (isCheckAllPermission == false) {
                    ToastMessageHelper.showMessage(this, getString(R.string.bluetooth_must_turn_on), true);
                }
            } else {
                isBluetoothEnable = true;
            }
            isBluetoothEnabledChecking = false;
        }
        // Re-entering the chain moves on to the next missing item; for example, after location is
        // turned on, isBluetoothEnabled decides whether the enable-Bluetooth prompt follows.
        preparingPermissionChecking();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant only toasts; the following grantBluetoothPermissionChecking then finds scan no
        // longer denied and moves on to connect. A denial, or an empty grantResults from a
        // cancelled request, clears the flag so the same dialog is not shown again.
        if (requestCode == BLUETOOTH_SCAN_PERMISSION) {
            if (android6AndAbove()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastMessageHelper.showMessage(this, getString(R.string.grant_bluetooth_scan_permission), true);
                } else {
                    isBluetoothScanPermission = false;
                    if (isCheckAllPermission == false) {
                        ToastMessageHelper.showMessage(this, getString(R.string.denied_bluetooth_scan_permission), true);
                    }
                }
            }
            grantBluetoothPermissionChecking();
        } else if (requestCode == BLUETOOTH_CONNECT_PERMISSION) {
            if (android6AndAbove()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastMessageHelper.showMessage(this, getString(R.string.grant_bluetooth_connect_permission), false);
                } else {
                    isBluetoothConnectPermission = false;
                    if (isCheckAllPermission == false) {
                        ToastMessageHelper.showMessage(this, getString(R.string.denied_bluetooth_connect_permission), true);
                    }
                }
            }
            grantBluetoothPermissionChecking();
        } else if (requestCode == FINE_LOCATION_PERMISSION) {
            // Below Android 6 no toast or flag change happens and the chain simply continues.
            if (android6AndAbove()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastMessageHelper.showMessage(this, getString(R.string.grant_location_permission), false);
                } else {
                    isFineLocationPermission = false;
                    if (isCheckAllPermission == false) {
                        ToastMessageHelper.showMessage(this, getString(R.string.denied_location_permission), true);
                    }
                }
            }
            grantLocationPermissionChecking();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void preparingPermissionChecking() {
        // Without Bluetooth LE the chain stops here: the dialog's button finishes the activity
        // instead of starting any prompt.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning), getString(R.string.toast_make_text_bluetooth_not_support), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DialogHelper.dismissWarningInfoDialog();
                    finish();
                }
            });
            // goTo also finishes this screen, so a screen other than StartActivity is replaced at
            // once while the dialog is being shown.
            if (!(UltraMainActivity.this instanceof StartActivity)) {
                goTo(StartActivity.class);
            }
        } else {
            if (isCheckAllPermission == true) {
                Log.e(TAG, "All permission check");
                return;
            } else {
                Log.e(TAG, "Not granted all permission");
                startCheckingPermission();
            }
        }
    }

    /**
     * Only one item is handled per pass, in this order. For example, with fine location already
     * answered, scan-always on, and BLUETOOTH_SCAN denied on API 31, the first two tests are false
     * and the Bluetooth dialog is shown.
     */
    private void startCheckingPermission() {
        if (isLocationPermissionNeeded()) {
            grantLocationPermissionChecking();
        } else if (isImproveAccuracyWiFi(this)) {
            grantImproveAccuracyWifi();
        } else if (isBluetoothPermission()) {
            grantBluetoothPermissionChecking();
        } else {
            if (!this.isLocationEnabled(this, true)) {
                requestForEnableLocationDialog();
            } else {
                if (!this.isBluetoothEnabled()) {
                    requestForEnableBluetooth();
                } else {
                    // Reached once every test reports nothing missing, which includes items the
                    // user declined, because their cleared flags make those tests pass.
                    isCheckAllPermission = true;
                    Log.e(TAG, "All permission check");
                }
            }
        }
    }

    /**
     * Called first from startCheckingPermission and again after the location result; after a grant
     * or a denial the test is false, so control returns to the main chain.
     */
    private void grantLocationPermissionChecking() {
        if (isFineLocationPermission()) {
            fineLocationPermissionDialog();
        } else {
            preparingPermissionChecking();
        }
    }

    /**
     * The system request is issued only after the explanatory dialog's button is pressed;
     * runOnUiThread keeps the dismissal and the request on the main thread.
     */
    private void fineLocationPermissionDialog() {
        DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning), getString(R.string.location_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfoDialog();
                        grantFineLocationPermission();
                    }
                });
            }
        });
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    private void grantFineLocationPermission() {
        // The answer arrives in onRequestPermissionsResult under FINE_LOCATION_PERMISSION.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION);
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    private void grantImproveAccuracyWifi() {
        // System prompt to allow Wi-Fi scanning while Wi-Fi is off; its result arrives in
        // onActivityResult under WIFI_SCANNING_PERMISSION.
        Intent intent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
        startActivityForResult(intent, WIFI_SCANNING_PERMISSION);
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    /**
     * Handles scan before connect, one request at a time, and falls back to the main chain when
     * neither is still needed.
     */
    private void grantBluetoothPermissionChecking() {
        if (isBluetoothScan()) {
            bluetoothScanPermissionDialog();
        } else if (isBluetoothConnect()) {
            bluetoothConnectPermissionDialog();
        } else {
            preparingPermissionChecking();
        }
    }

    private void bluetoothScanPermissionDialog() {
        DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning), getString(R.string.bluetooth_scan_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfoDialog();
                        grantBluetoothScanPermission();
                    }
                });
            }
        });
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    private void grantBluetoothScanPermission() {
        // Answered in onRequestPermissionsResult, which continues the Bluetooth sub-chain whether
        // or not the permission was granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, BLUETOOTH_SCAN_PERMISSION);
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    private void bluetoothConnectPermissionDialog() {
        DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning), getString(R.string.bluetooth_connect_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfoDialog();
                        grantBluetoothConnectPermission();
                    }
                });
            }
        });
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    private void grantBluetoothConnectPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_CONNECT_PERMISSION);
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    private void requestForEnableLocationDialog() {
        DialogHelper.showWarningInfoDialog(this, getString(R.string.dialog_warning), getString(R.string.turn_on_location), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfoDialog();
                        requestForEnableLocation();
                    }
                });
            }
        });
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    private void requestForEnableLocation() {
        // Opens the system location settings; on return onActivityResult reads the providers and
        // continues the chain.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_PERMISSION);
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    private void requestForEnableBluetooth() {
        // The outcome is checked by reading the adapter in onActivityResult, not by trusting
        // resultCode. Without BLUETOOTH_CONNECT (Android 12+) the request cannot start, which
        // counts as a declined prompt.
        try {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_PERMISSION);
        } catch (SecurityException e) {
            onActivityResult(BLUETOOTH_PERMISSION, RESULT_CANCELED, null);
        }
        if (!(UltraMainActivity.this instanceof StartActivity)) {
            goTo(StartActivity.class);
        }
    }

    public boolean isLocationPermissionNeeded() {
        if (isFineLocationPermission()) {
            return true;
        }
        return false;
    }


    /**
     * True only while the flag is set and the permission is denied. The check uses the application
     * context from FoboProtoolApplication.instance, so that instance must exist before any screen
     * starts.
     */
    public boolean isFineLocationPermission() {
        if (isFineLocationPermission) {
            if (ContextCompat.checkSelfPermission(FoboProtoolApplication.instance.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    private boolean isAirplaneModeOn(Context context) {
        // A non-zero value means airplane mode is on; if the setting is missing, the default 0
        // counts as off.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @SuppressLint("ObsoleteSdkInt")
    public boolean isImproveAccuracyWiFi(Context context) {
        if (isWifiScanningPermission) {
            boolean isAirplaneModeOn = isAirplaneModeOn(context);
            if (!isAirplaneModeOn) {
                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    WifiManager wifiManager = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                    boolean isWifiScanAvailable = wifiManager.isScanAlwaysAvailable();
                    return !isWifiScanAvailable;
                }
            }
        }
        return false;
    }

    public boolean isBluetoothPermission() {
        // Below Android 12 this is always false, so no runtime Bluetooth permissions are requested
        // there.
        if (android12Above()) {
            if (isBluetoothScan()) {
                return true;
            }
            if (isBluetoothConnect()) {
                return true;
            }
        }
        return false;
    }

    public boolean isBluetoothScan() {
        if (isBluetoothScanPermission) {
            if (ContextCompat.checkSelfPermission(FoboProtoolApplication.instance.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    public boolean isBluetoothConnect() {
        if (isBluetoothConnectPermission) {
            if (ContextCompat.checkSelfPermission(FoboProtoolApplication.instance.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    /**
     * With isDirtyCheck true a cleared checking flag makes this return true regardless of the
     * providers; the calls shown all pass true. A provider check that throws counts as off, and
     * either GPS or network being on is enough.
     */
    public boolean isLocationEnabled(Context context, boolean isDirtyCheck) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (isDirtyCheck) {
            if (isLocationEnabledChecking) {
                return gps_enabled || network_enabled;
            } else {
                return true;
            }

        } else {
            return gps_enabled || network_enabled;
        }
    }

    /**
     * Returns true both when the flag is cleared and when reading the adapter throws. A null
     * adapter counts as disabled, so the chain goes on to the enable prompt.
     */
    public boolean isBluetoothEnabled() {
        if (isBluetoothEnabledChecking) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return true;
        }
    }

    // To start an activity but not Result
    public void goTo(Class<?> aClass) {
        // Finishing this screen after starting the next one means Back does not return to it.
        Intent intent = new Intent(this, aClass);
        startActivity(intent);
        finish();
    }

    // To go next activity with bundle
    public void goTo(Class<?> classVia, Bundle bundle) {
        // Unlike goTo(Class), this keeps the current activity open underneath.
        Intent intent = new Intent(this, classVia);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * SDK level tests; android6AndAbove gates the permission-result handling above and
     * android12Above gates the Bluetooth permission step.
     */
    public static boolean android6AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean android7AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean android8AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean android9Above() {
        // Strictly greater than P, so this is true from API 29, the same levels as android10Above.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static boolean android10Above() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean android11Above() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean android12Above() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
