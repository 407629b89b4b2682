package com.norrarix.foboTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrarix.foboTool.activities.StartActivity;
import com.norrarix.foboTool.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone with the units' stand-in, and what a user does on it: tap, wait, read. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void phone() {
        StartApp.phone();
    }

    /** The user leaves every screen, as the app's own teardown expects. */
    @After
    public void leave() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
    }

    /** Taps a tile of the start screen and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(int tile) throws Exception {
        Activity start = start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        start.findViewById(tile).performClick();
        return (T) start(shadowOf(start).getNextStartedActivity());
    }

    static Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /** The user leaves a screen with Back. */
    static void back(Activity screen) {
        ActivityController<? extends Activity> controller = controller(screen);
        screens.remove(controller);
        controller.pause().stop().destroy();
    }

    /** The user switches to another app: the screen stops and its state is saved. */
    static void home(Activity screen) {
        controller(screen).pause().saveInstanceState(new Bundle()).stop();
    }

    private static ActivityController<? extends Activity> controller(Activity screen) {
        return screens.stream().filter(s -> s.get() == screen).findFirst().get();
    }

    static void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits in steps of 10 ms until done holds, for at most a minute. */
    static void idleUntil(BooleanSupplier done) {
        for (int ms = 0; ms < 60000 && !done.getAsBoolean(); ms += 10) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    static void tap(View view) {
        assertTrue("a user cannot tap a disabled view", view.isEnabled());
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog on top, as "title: message", or "" when none is showing. */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** Waits, noting each progress the loading dialog shows, in order. */
    static List<Integer> progress(int seconds) {
        List<Integer> seen = new ArrayList<>();
        for (int ms = 0; ms < seconds * 1000; ms += 10) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ProgressBar bar = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.progressBar_loading);
            if (bar != null && (seen.isEmpty() || seen.get(seen.size() - 1) != bar.getProgress())) {
                seen.add(bar.getProgress());
            }
        }
        return seen;
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** An asset padded with zeros to whole 16-byte blocks, as OadGattCallback sends it. */
    static byte[] padded(String asset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        byte[] bytes = out.toByteArray();
        return Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16);
    }
}
