/*
 * The README's start command: Robolectric, the app's host here, launches the manifest's launcher
 * activity as a phone would (Bluetooth on, BLE present, the app's permissions granted as by a user
 * who accepted them, location on) with the stand-in units of Units advertising, and prints what
 * the screen shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.norrarix.foboTool.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** A phone with Bluetooth on, BLE, location on and the app's permissions granted. */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        Units.install();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(true);
        return app;
    }

    @Test
    public void start() throws Exception {
        Application app = phone();
        Units.near(new Units.Unit(Units.Kind.INCAR, "00:11:22:33:44:01", "AF00000000000001"),
                new Units.Unit(Units.Kind.REPEATER, "00:11:22:33:44:02", "AF00000000000002"),
                new Units.Unit(Units.Kind.SENSOR, "00:11:22:33:44:03", "AF00000000000003"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print(activity.findViewById(android.R.id.content), "  ");
        for (Units.Unit unit : Units.nearby()) {
            System.out.println("Near: " + unit.name() + " " + unit.address() + " airpair " + unit.airpair());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean tile = view.isClickable();
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), tile ? indent + "[tile] " : indent);
            }
        }
    }
}
