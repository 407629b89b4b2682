/*
 * Reports whether any permission needed for Bluetooth scanning is denied, reading through
 * FoboProtoolApplication.instance, which must be set before any call. Fine location is checked on
 * every version. BLUETOOTH_SCAN and BLUETOOTH_CONNECT are checked only when
 * UltraMainActivity.android12Above() returns true.
 */
package com.norrarix.foboTool.helper;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.norrarix.foboTool.FoboProtoolApplication;
import com.norrarix.foboTool.activities.UltraMainActivity;

public class PermissionCheckingHelper {
    /**
     * Returns true if any permission is denied, checking location first and stopping at the first
     * denial.
     */
    public static boolean permissionDeniedChecking(){
        if(isLocationDenied()) return true;
        if(isBluetoothPermissionDenied()) return true;

        return false;
    }
    public static boolean isLocationDenied(){
        if (ContextCompat.checkSelfPermission(FoboProtoolApplication.instance.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            return true;
        }
        return false;
    }

    /**
     * When the version check is false, this returns false without querying, since those two
     * permissions are only checked above it.
     */
    public static boolean isBluetoothPermissionDenied(){
        if(UltraMainActivity.android12Above()){
            if(isBluetoothScan()) return true;
            return isBluetoothConnect();
        }
        return false;
    }

    public static boolean isBluetoothScan(){
        return ContextCompat.checkSelfPermission(FoboProtoolApplication.instance.getApplicationContext(),Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED;
    }

    private static boolean isBluetoothConnect(){
        return ContextCompat.checkSelfPermission(FoboProtoolApplication.instance.getApplicationContext(),Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED;
    }
}
