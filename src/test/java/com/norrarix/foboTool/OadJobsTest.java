/*
 * Drives the firmware-update (OAD) screens end to end against the units that Units advertises and
 * serves over GATT, asserting what the screens show and which image each unit ends up holding.
 * Each test first sets or clears the units in range, opens a screen through a start-screen tile or
 * by launching MainActivity with a From extra, taps scan and then start, and idles the main looper
 * so that the advertising and GATT replies Units posts there are delivered. Units keeps its units
 * in static state, and Units.clear takes every unit out of range mid-test.
 */
package com.norrarix.foboTool;

import android.app.Activity;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.norrarix.foboTool.activities.MainActivity;
import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.stubs.Units;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

public class OadJobsTest extends JobTest {

    private static final String ADDRESS = "00:11:22:33:44:01";

    @Test
    public void incarOadSwitchesUnitIntoOadModeAndSendsChosenFirmware() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001");
        Units.near(unit);
        Activity screen = open(R.id.llIncar);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        // A unit found in normal mode shows its address, the airpair it advertises as service
        // data, and a type taken from its advertisement.
        assertEquals("Bda: " + ADDRESS, text(screen, R.id.textView_bda_scan));
        assertEquals("Airpair: AF00000000000001", text(screen, R.id.textView_detail2_scan));
        assertEquals("Type: InCar", text(screen, R.id.textView_detail3_scan));
        tap(screen, R.id.rbVersion210);
        tap(screen, R.id.button_oad_start);
        idle(60);
        assertEquals("Notice: " + screen.getString(R.string.oad_firmware_complete), dialog());
        // The image is compared padded because Units only accepts an image length that is a
        // multiple of 16 bytes and stores it at that length.
        assertArrayEquals(padded("ULT_ICU_R02.01.00.bin"), unit.image());
        // After the last block Units reboots the unit into normal mode, so a finished update
        // leaves it out of OAD mode.
        assertFalse(unit.inOadMode());
    }

    @Test
    public void oemOadSendsOemFirmwareStraightToUnitInOadMode() throws Exception {
        // oad(true) makes the unit advertise its OAD name and offer only the image services, so no
        // switch step runs and a shorter wait suffices.
        Units.Unit unit = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001").oad(true);
        Units.near(unit);
        Activity screen = open(R.id.llInCarOEM);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        assertTrue(text(screen, R.id.textView_detail3_scan).contains("OAD"));
        tap(screen, R.id.rbVersion210a);
        tap(screen, R.id.button_oad_start);
        idle(30);
        assertEquals("Notice: " + screen.getString(R.string.oad_firmware_complete), dialog());
        assertArrayEquals(padded("OEM_ICU_R02.01.00A.bin"), unit.image());
    }

    @Test
    public void convertOadTypesNamelessUnitByCodeAndSendsChosenFirmware() throws Exception {
        // nameless() drops the advertised name, so the screen has to go by the type code in the
        // maker data, 03 for Repeater.
        Units.Unit unit = new Units.Unit(Units.Kind.REPEATER, ADDRESS, "AF00000000000001").nameless();
        Units.near(unit);
        Activity screen = open(R.id.llInCarOEMToInCar);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        assertEquals("Type: Repeater", text(screen, R.id.textView_detail3_scan));
        // No version radio is tapped here, yet the image sent is still checked against one
        // particular file.
        tap(screen, R.id.button_oad_start);
        idle(60);
        assertEquals("Notice: " + screen.getString(R.string.oad_firmware_complete), dialog());
        assertArrayEquals(padded("ULT_ICU_R01.03.12.bin"), unit.image());
    }

    @Test
    public void sensorOadSwitchesReleasedSensorAndSendsChosenFirmware() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.SENSOR, ADDRESS, "AF00000000000003");
        Units.near(unit);
        Activity screen = open(R.id.llSensor);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        assertEquals("Type: Sensor", text(screen, R.id.textView_detail3_scan));
        tap(screen, R.id.rbVersion139);
        tap(screen, R.id.button_oad_start);
        idle(60);
        assertArrayEquals(padded("ULT_SSR_R01.03.09.bin"), unit.image());
        assertFalse(unit.inOadMode());
    }

    @Test
    public void sensorOadRefusesSensorNotReleasedOrNotAirpaired() throws Exception {
        // released(false) makes the unit's maker data carry 000001 instead of 000000.
        Units.near(new Units.Unit(Units.Kind.SENSOR, ADDRESS, "AF00000000000003").released(false));
        Activity screen = open(R.id.llSensor);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        // The warning is read with no idling after the tap, so the refusal has to come from the
        // scanned data alone.
        tap(screen, R.id.button_oad_start);
        assertEquals("Warning: " + screen.getString(R.string.sensor_not_release), dialog());
        press(DialogInterface.BUTTON_POSITIVE);

        // A null airpair means the unit advertises no airpair service data at all.
        Units.Unit unpaired = new Units.Unit(Units.Kind.SENSOR, ADDRESS, null);
        Units.near(unpaired);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        tap(screen, R.id.button_oad_start);
        idle(5);
        assertEquals("Warning: " + screen.getString(R.string.sensor_not_airpair), dialog());
        // Refused at this point, the unit must never have been switched into OAD mode.
        assertFalse(unpaired.inOadMode());
    }

    @Test
    public void scanWithNoUnitNearOffersRetryThatFindsTheUnit() throws Exception {
        // With nothing near, the advertising loop in Units stops on its next run; Units.near below
        // starts it again before the retry.
        Units.clear();
        Activity screen = open(R.id.llIncar);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        assertEquals("Warning: " + screen.getString(R.string.incar_scan_step), dialog());
        Units.near(new Units.Unit(Units.Kind.REPEATER, ADDRESS, "AF00000000000001"));
        // The warning's positive button rescans, and this time finds the repeater.
        press(DialogInterface.BUTTON_POSITIVE);
        idle(9);
        assertEquals("Type: Repeater", text(screen, R.id.textView_detail3_scan));
    }

    @Test
    public void scanPicksTheNearestUnit() throws Exception {
        // The strongest signal wins: -35 beats -45 and -48, so the repeater at ...:02 is chosen
        // even though it is listed second.
        Units.near(new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001").rssi(-45),
                new Units.Unit(Units.Kind.REPEATER, "00:11:22:33:44:02", "AF00000000000002").rssi(-35),
                new Units.Unit(Units.Kind.INCAR, "00:11:22:33:44:03", "AF00000000000003").rssi(-48));
        Activity screen = open(R.id.llIncar);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        assertEquals("Bda: 00:11:22:33:44:02", text(screen, R.id.textView_bda_scan));
    }

    @Test
    public void oadSwitchReportsNotFoundWhenTheUnitDoesNotComeBack() throws Exception {
        // Every OAD tile is tried in turn; the sensor tile gets a sensor unit and the others an
        // InCar.
        int[] tiles = {R.id.llIncar, R.id.llInCarOEM, R.id.llInCarOEMToInCar, R.id.llSensor};
        for (int tile : tiles) {
            Units.Unit unit = new Units.Unit(tile == R.id.llSensor ? Units.Kind.SENSOR : Units.Kind.INCAR, ADDRESS, "AF00000000000001");
            Units.near(unit);
            Activity screen = open(tile);
            tap(screen, R.id.button_oad_scan);
            idle(9);
            tap(screen, R.id.button_oad_start);
            // Waits until the enable step has rebooted the unit into OAD mode. Clearing it then
            // means it never advertises again, so the screen's wait for the unit ends in its
            // scan-step warning.
            idleUntil(unit::inOadMode);
            Units.clear();
            idle(25);
            assertEquals("Warning: " + screen.getString(tile == R.id.llSensor ? R.string.sensor_scan_step : R.string.incar_scan_step), dialog());
            // Leaving each screen before the next tile is opened keeps one screen's pending wait
            // from reaching the next.
            back(screen);
        }
    }

    @Test
    public void leavingAScreenMidScanLeavesTheNextScreensScanAlone() throws Exception {
        Units.near(new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001"));
        // Pairs of a tile and its scan button, for each screen that scans.
        int[][] screens = {{R.id.llIncar, R.id.button_oad_scan}, {R.id.llInCarOEM, R.id.button_oad_scan}, {R.id.llInCarOEMToInCar, R.id.button_oad_scan},
                {R.id.llSensor, R.id.button_oad_scan}, {R.id.llStyle, R.id.button_mode_scan}, {R.id.llAirpair, R.id.button_scan}};
        for (int[] left : screens) {
            Activity screen = open(left[0]);
            tap(screen, left[1]);
            // Each screen is left shortly into its scan, while that scan is still running.
            idle(2);
            back(screen);
            Activity next = open(R.id.llIncar);
            tap(next, R.id.button_oad_scan);
            String scanning = dialog();
            idle(7);
            // The dialog shown when the new scan began must still be there seven idle units later,
            // so the abandoned screen's scan has neither ended nor replaced it.
            assertEquals(scanning, dialog());
            idle(2);
            back(next);
        }
        Units.clear();
        // The step screen gets the same check with nothing near: once it is left mid-scan, no
        // Information dialog may appear from it.
        Activity steps = steps("Incar");
        tap(steps.findViewById(R.id.llContainer).findViewWithTag("1_1"));
        idle(2);
        back(steps);
        idle(10);
        assertFalse(dialog().startsWith("Information"));
    }

    @Test
    public void leavingDuringTheOadSwitchStartsNothingAfterwards() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001");
        Units.near(unit);
        Activity screen = open(R.id.llIncar);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        tap(screen, R.id.button_oad_start);
        // Waits until the enable step has put the unit into OAD mode; leaving right then must
        // start no image transfer.
        idleUntil(unit::inOadMode);
        back(screen);
        idle(6);
        Activity next = open(R.id.llIncar);
        tap(next, R.id.button_oad_scan);
        idle(9);
        // The unit still shows as being in OAD mode, which proves the screen left behind sent it
        // no image, because a finished image reboots the unit into normal mode.
        assertEquals("Type: InCar/Repeater in OAD mode", text(next, R.id.textView_detail3_scan));
    }

    @Test
    public void switchingAwayDuringTheOadSwitchLeavesTheAppRunning() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001");
        Units.near(unit);
        Activity screen = open(R.id.llIncar);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        tap(screen, R.id.button_oad_start);
        // Sending the app home in the middle of the switch must not stop the update: the full
        // image still arrives.
        home(screen);
        idle(60);
        assertArrayEquals(padded("ULT_ICU_R01.03.12.bin"), unit.image());
    }

    @Test
    public void aScanCallWhileScanningStopsItAndTheNextReportsToItsOwnListener() {
        Units.near(new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001"));
        List<String> heard = new ArrayList<>();
        // The first call starts a scan and returns true. A second call made while scanning returns
        // false and stops that scan. The third call starts a new scan for the second listener.
        assertTrue(BluetoothHelper.startScan(new ArrayList<>(), null, listener(heard, "first")));
        assertFalse(BluetoothHelper.startScan(new ArrayList<>(), null, listener(heard, "first")));
        assertTrue(BluetoothHelper.startScan(new ArrayList<>(), null, listener(heard, "second")));
        idle(1);
        BluetoothHelper.stopScan();
        // Units only delivers advertisements to callbacks still registered with the scanner, so
        // "first" must never be heard after it has been replaced.
        assertEquals(Collections.singleton("second"), new HashSet<>(heard));
    }

    /**
     * Each result adds the listener's name, so the set of names in heard shows which listeners
     * received results.
     */
    private static ScanCallback listener(List<String> heard, String name) {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                heard.add(name);
            }
        };
    }

    @Test
    public void oadHeaderFollowsTheUnitsOadName() throws Exception {
        // Units accepts the 9-byte header only from a unit named ULT-O-02, and expects the 13-byte
        // header with type 0x10 and 7500 from any other name.
        Units.Unit old = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001").oad(true).oadName("ULT-O-02");
        Units.near(old);
        Activity screen = open(R.id.llIncar);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        tap(screen, R.id.button_oad_start);
        idle(30);
        assertArrayEquals(padded("ULT_ICU_R01.03.12.bin"), old.image());

        // With the OAD name ULT-O-09, the update has to end in the OAD failure warning.
        Units.Unit unknown = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001").oad(true).oadName("ULT-O-09");
        Units.near(unknown);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        tap(screen, R.id.button_oad_start);
        idle(30);
        assertEquals("Warning: " + screen.getString(R.string.incar_repeater_oad_process_onfailed), dialog());
        // Units only allocates an image once it accepts a header, so a null image means no header
        // got through.
        assertNull(unknown.image());
    }

    @Test
    public void enableStepFailsWhenUnitRefusesTheAirpair() throws Exception {
        Units.near(new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001"));
        Activity screen = open(R.id.llIncar);
        tap(screen, R.id.button_oad_scan);
        idle(9);
        // The same address now holds a different airpair. Units compares the decrypted airpair the
        // app writes with its own and reports a mismatch. Because the unit is never owned, it
        // refuses the enable command.
        Units.Unit repaired = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF99999999999999");
        Units.near(repaired);
        tap(screen, R.id.button_oad_start);
        idle(20);
        assertEquals("Warning: " + screen.getString(R.string.incar_repeater_enable_oad_process_onfailed), dialog());
        assertFalse(repaired.inOadMode());
    }

    @Test
    public void stepScreenSwitchesSensorRescansAndUpgrades() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.SENSOR, ADDRESS, "AF00000000000003");
        Units.near(unit);
        Activity screen = steps("Sensor");
        // The first 1_2/1_3 pass switches the sensor into OAD mode; the second pass then sends it
        // the image.
        step(screen, "1_1");
        // The child tagged 1 in llContainer holds the scanned unit's details.
        assertEquals("BDA: " + ADDRESS, text(screen.findViewById(R.id.llContainer).findViewWithTag(1), R.id.tvDetail));
        step(screen, "1_2");
        step(screen, "1_3");
        assertTrue(unit.inOadMode());
        step(screen, "1_2");
        step(screen, "1_3");
        assertEquals("DONE: Successfully OAD", dialog());
        assertArrayEquals(padded("ULT_SSR_R01.03.11.bin"), unit.image());
    }

    @Test
    public void stepScreenUpgradesIncarAlreadyInOadMode() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.REPEATER, ADDRESS, "AF00000000000001").oad(true);
        Units.near(unit);
        Activity screen = steps("Incar");
        step(screen, "1_1");
        step(screen, "1_2");
        step(screen, "1_3");
        assertEquals("DONE: Successfully OAD", dialog());
        assertArrayEquals(padded("ULT_ICU_R01.03.12.bin"), unit.image());
    }

    @Test
    public void stepScreenRefusesSensorNotReleased() throws Exception {
        Units.near(new Units.Unit(Units.Kind.SENSOR, ADDRESS, "AF00000000000003").released(false));
        Activity screen = steps("Sensor");
        // This is clicked directly rather than through step, so the refusal is read after a short
        // wait and not after step's 20.
        screen.findViewById(R.id.llContainer).findViewWithTag("1_1").performClick();
        idle(2);
        assertTrue(dialog().startsWith("Sensor not released: "));
    }

    @Test
    public void stepScreenReportsAConnectThatNeverComes() throws Exception {
        Units.near(new Units.Unit(Units.Kind.REPEATER, ADDRESS, "AF00000000000001").oad(true));
        Activity screen = steps("Incar");
        step(screen, "1_1");
        // With the unit gone, Units answers the connect with a disconnect of status 133 only after
        // 30000 ms, so the wait must outlast that before the failure dialog appears.
        Units.clear();
        tap(screen.findViewById(R.id.llContainer).findViewWithTag("1_2"));
        idle(31);
        assertTrue(dialog().startsWith("Upgrade Fail: "));
    }

    private static Activity steps(String from) throws Exception {
        // Launches MainActivity with the From extra set to the given unit kind, which the
        // step-screen tests pass as "Incar" or "Sensor".
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("From", from));
    }

    private static void step(Activity screen, String button) {
        // Step buttons sit in llContainer and are found by their string tag; each step then idles
        // 20 units so its scans and GATT exchanges can finish.
        tap(screen.findViewById(R.id.llContainer).findViewWithTag(button));
        idle(20);
    }

    private static String text(View panel, int id) {
        // The view must be a TextView, or the cast throws.
        return ((android.widget.TextView) panel.findViewById(id)).getText().toString();
    }
}
