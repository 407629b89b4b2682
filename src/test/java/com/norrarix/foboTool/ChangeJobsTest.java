/*
 * Drives the style and airpair screens under Robolectric as a user would. A unit is placed near
 * with Units.near, the screen scans, and then the change is started. The outcome is read from the
 * dialog, from the progress the loading dialog shows and from the unit's own state. The failure
 * cases check that the unit is left as it was and that the link is let go.
 */
package com.norrarix.foboTool;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack;
import com.norrarix.foboTool.stubs.Units;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChangeJobsTest extends JobTest {

    /**
     * Every unit uses this address, and the wrong-length test reads it back from the Bda line.
     */
    private static final String ADDRESS = "00:11:22:33:44:01";

    @Test
    public void styleChangeTurnsInCarIntoRepeater() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001");
        Units.near(unit);
        Activity screen = open(R.id.llStyle);
        tap(screen, R.id.button_mode_scan);
        // Nine seconds of looper time let the scan finish before its detail line is read.
        idle(9);
        assertEquals("Type: InCar", text(screen, R.id.textView_detail3_scan));
        tap(screen, R.id.rbModeRepeater);
        tap(screen, R.id.button_mode_start);
        // The list holds each distinct value the loading dialog's bar shows during ten seconds, in
        // order of appearance.
        assertEquals(Arrays.asList(30, 40, 50, 70, 80), progress(10));
        // dialog() gives title and message joined by ": ", so splitting once on that keeps only
        // the message for comparison.
        assertEquals(screen.getString(R.string.change_mode_complete), dialog().split(": ", 2)[1]);
        assertEquals(Units.Kind.REPEATER, unit.kind());
        tap(screen, R.id.button_mode_scan);
        idle(9);
        assertEquals("Type: Repeater", text(screen, R.id.textView_detail3_scan));
    }

    @Test
    public void airpairChangeWritesTheNewAirpair() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.REPEATER, ADDRESS, "AF00000000000001");
        Units.near(unit);
        Activity screen = open(R.id.llAirpair);
        tap(screen, R.id.button_scan);
        idle(9);
        assertEquals("Airpair: AF00000000000001", text(screen, R.id.textView_detail2_scan));
        ((EditText) screen.findViewById(R.id.et_newAirpair)).setText("AF12345678ABCDEF");
        tap(screen, R.id.button_change);
        assertEquals(Arrays.asList(36, 48, 60, 84), progress(10));
        assertEquals(screen.getString(R.string.change_airpair_complete), dialog().split(": ", 2)[1]);
        tap(screen, R.id.button_scan);
        idle(9);
        // A fresh scan must show the new airpair, not the one the screen held before.
        assertEquals("Airpair: AF12345678ABCDEF", text(screen, R.id.textView_detail2_scan));
    }

    @Test
    public void styleChangeRefusesTheStyleTheUnitAlreadyHas() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.REPEATER, ADDRESS, "AF00000000000001");
        Units.near(unit);
        Activity screen = open(R.id.llStyle);
        tap(screen, R.id.button_mode_scan);
        idle(9);
        tap(screen, R.id.rbModeRepeater);
        tap(screen, R.id.button_mode_start);
        idle(5);
        assertEquals("Warning: " + String.format(screen.getString(R.string.incar_repeater_same_mode), "Repeater"), dialog());
        // The change is refused on the screen, so no connection to the unit was made.
        assertFalse(unit.connected());
    }

    @Test
    public void styleChangeFailsWhenUnitRefusesTheAirpair() throws Exception {
        Units.near(new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001"));
        Activity screen = open(R.id.llStyle);
        tap(screen, R.id.button_mode_scan);
        idle(9);
        // After the scan, a unit with the same address but a different airpair is placed near, so
        // the airpair the screen scanned no longer matches the unit's.
        Units.Unit repaired = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF99999999999999");
        Units.near(repaired);
        tap(screen, R.id.rbModeRepeater);
        tap(screen, R.id.button_mode_start);
        idle(10);
        assertEquals("Warning: " + screen.getString(R.string.incar_repeater_mode_process_onfailed), dialog());
        // The refused handshake leaves the unit's kind unchanged.
        assertEquals(Units.Kind.INCAR, repaired.kind());
    }

    @Test
    public void styleChangeFailsAndLetsTheLinkGoWhenTheUnitIsGone() throws Exception {
        Units.near(new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001"));
        Activity screen = open(R.id.llStyle);
        tap(screen, R.id.button_mode_scan);
        idle(9);
        // With no unit near, the connection never comes up.
        Units.clear();
        tap(screen, R.id.rbModeRepeater);
        tap(screen, R.id.button_mode_start);
        // This 31-second wait is far longer than the other waits here, long enough for the screen
        // to give up on the link.
        idle(31);
        assertEquals("Warning: " + screen.getString(R.string.incar_repeater_mode_process_onfailed), dialog());
        // The static field holds the connection the screen opened, and it must end up closed after
        // the failure.
        assertTrue(shadowOf(FoboChangeModeGattCallBack.bluetoothGatt).isClosed());
    }

    @Test
    public void airpairChangeRefusesWrongLengthAndKeepsTheUnit() throws Exception {
        Units.Unit unit = new Units.Unit(Units.Kind.INCAR, ADDRESS, "AF00000000000001");
        Units.near(unit);
        Activity screen = open(R.id.llAirpair);
        tap(screen, R.id.button_scan);
        idle(9);
        ((EditText) screen.findViewById(R.id.et_newAirpair)).setText("AF1234");
        tap(screen, R.id.button_change);
        // AF1234 has six characters against the sixteen an airpair needs, so the screen warns
        // instead of starting the change.
        assertEquals("Warning: " + screen.getString(R.string.change_airpair_not_enough_length), dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        // After OK the screen still shows the scanned unit, so the second try needs no rescan.
        assertEquals("Bda: " + ADDRESS, text(screen, R.id.textView_bda_scan));
        ((EditText) screen.findViewById(R.id.et_newAirpair)).setText("AF1234567890ABCD");
        tap(screen, R.id.button_change);
        idle(10);
        // The sixteen-character value reaches the unit unchanged.
        assertEquals("AF1234567890ABCD", unit.airpair());
    }
}
