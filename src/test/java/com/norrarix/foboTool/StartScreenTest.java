/*
 * Checks the start screen: its version text, that each tile opens its own screen class, and the
 * chain of permission and settings requests the start activity works through before it sets
 * UltraMainActivity.isCheckAllPermission. The chain test denies every requirement up front, then
 * answers each dialog, permission request or settings intent in the order the activity raises
 * them, so every step has to fire in turn; grant handles the steps made of a warning followed by a
 * permission request.
 */
package com.norrarix.foboTool;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.norrarix.foboTool.activities.StartActivity;
import com.norrarix.foboTool.activities.UltraChangeAirpairActivity;
import com.norrarix.foboTool.activities.UltraInCarOADActivity;
import com.norrarix.foboTool.activities.UltraInCarOADConvertActivity;
import com.norrarix.foboTool.activities.UltraInCarOEMActivity;
import com.norrarix.foboTool.activities.UltraMainActivity;
import com.norrarix.foboTool.activities.UltraModeChangeActivity;
import com.norrarix.foboTool.activities.UltraSensorOADActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartScreenTest extends JobTest {

    @Test
    public void startScreenShowsVersionAndEachTileOpensItsScreen() throws Exception {
        Activity start = start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        assertEquals("Version 1.0", text(start, R.id.tvVersion));
        int[] tiles = {R.id.llIncar, R.id.llInCarOEM, R.id.llInCarOEMToInCar, R.id.llSensor, R.id.llStyle, R.id.llAirpair};
        Class<?>[] screens = {UltraInCarOADActivity.class, UltraInCarOEMActivity.class, UltraInCarOADConvertActivity.class,
                UltraSensorOADActivity.class, UltraModeChangeActivity.class, UltraChangeAirpairActivity.class};
        // tiles and screens are matched by index, so both arrays must stay in the same order.
        for (int i = 0; i < tiles.length; i++) {
            Activity screen = open(tiles[i]);
            assertEquals(screens[i], screen.getClass());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void permissionChainAsksForEachRequirementInTurn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is static and an earlier test may have left it true, so it is reset before the
        // chain runs.
        UltraMainActivity.isCheckAllPermission = false;
        // Denying the permissions and turning off Wi-Fi scan-always, both location providers and
        // Bluetooth makes every check in the chain fail, so each of its requests must appear.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(false);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        StartActivity start = (StartActivity) start(new Intent(app, StartActivity.class));
        ShadowActivity screen = shadowOf(start);
        // Location permission is asked for first, under request code 1.
        grant(start, start.getString(R.string.location_permission), Manifest.permission.ACCESS_FINE_LOCATION, 1);

        // Once location is granted, the next request is the system intent asking to keep Wi-Fi
        // scanning available; answering OK moves the chain on.
        Intent wifi = screen.getNextStartedActivityForResult().intent;
        assertEquals(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE, wifi.getAction());
        screen.receiveResult(wifi, Activity.RESULT_OK, null);
        idle(1);

        // The two Bluetooth permissions follow, under request codes 3 and 4.
        grant(start, start.getString(R.string.bluetooth_scan_permission), Manifest.permission.BLUETOOTH_SCAN, 3);
        grant(start, start.getString(R.string.bluetooth_connect_permission), Manifest.permission.BLUETOOTH_CONNECT, 4);

        // With every permission granted but both location providers off, a location warning comes
        // next, and its OK opens the location settings screen.
        assertEquals("Warning: " + start.getString(R.string.turn_on_location), dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // GPS is switched on before the settings result is delivered, so the activity's recheck
        // finds location on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);

        Intent bluetooth = screen.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.getAction());
        // The flag stays false until the last step, enabling Bluetooth, succeeds.
        assertFalse(UltraMainActivity.isCheckAllPermission);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.receiveResult(bluetooth, Activity.RESULT_OK, null);
        assertTrue(UltraMainActivity.isCheckAllPermission);
    }

    /** Reads the warning, taps OK, and grants the permission the activity then requests. */
    private static void grant(StartActivity start, String warning, String permission, int requestCode) {
        assertEquals("Warning: " + warning, dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        // OK on the warning must have made the activity request exactly this one permission under
        // the expected code.
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        assertEquals(requestCode, request.requestCode);
        shadowOf(start.getApplication()).grantPermissions(permission);
        // The result callback is invoked by hand after the shadow grant, so the permission reads
        // as granted if the activity checks it again.
        start.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1);
    }
}
