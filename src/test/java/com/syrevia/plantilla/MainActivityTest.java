/*
 * Drives MainActivity under Robolectric and checks what a user would see: the loading dialog,
 * interstitials, the offline alert, both sound pools, share, download, store links and the
 * back-press rule. Each test builds activities through start(), which records their controllers so
 * stopTimers can tear down any left alive. Timing tests sleep in real time and then drain the main
 * looper with pasan, so the work the activity's executors post back actually runs. Dialogs are
 * found through ShadowDialog's list of shown dialogs, so alerts and ads also see dialogs that have
 * since closed.
 */
package com.syrevia.plantilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Controllers in build order; tests use get(0) to drive the first activity's lifecycle by
     * hand.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Stopping an activity shuts its ad timers down and destroying it shuts the check down. */
    @After
    public void stopTimers() {
        for (ActivityController<MainActivity> controller : started) {
            // Skips activities a test already destroyed itself, so each one is paused, stopped and
            // destroyed at most once.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Reads a private field by name through reflection so a test can check that the executor is
     * shut down; a misspelt name throws NoSuchFieldException.
     */
    private static ScheduledExecutorService timer(MainActivity activity, String name) throws Exception {
        Field timer = MainActivity.class.getDeclaredField(name);
        timer.setAccessible(true);
        return (ScheduledExecutorService) timer.get(activity);
    }

    /** Lets the 1 s timers fire and runs what they post to the main thread. */
    private static void pasan(long millis) throws InterruptedException {
        Thread.sleep(millis);
        // The timer threads only queue work on the main looper; without idle, none of it would run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is already disconnected here; without mobile nothing is CONNECTED.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    private static void tap(MainActivity activity, String text) {
        // Assumes the buttons are direct children of the content frame's first child; the first
        // Button whose text equals the label exactly is clicked.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && text.equals(((Button) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        // An unknown label fails the test rather than silently clicking nothing.
        throw new AssertionError("no button " + text);
    }

    /** The shown AlertDialogs whose message is the given string. */
    private static List<AlertDialog> alerts(int message) {
        List<AlertDialog> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Compares each message with the resolved string resource, and results keep the order
            // in which the dialogs were shown. This lets offlineDialogRetriesOrExits reach the
            // second activity's alert as get(1).
            if (dialog instanceof AlertDialog && ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    .toString().equals(RuntimeEnvironment.getApplication().getString(message))) {
                alerts.add((AlertDialog) dialog);
            }
        }
        return alerts;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main thread, such as a startActivity call, before the
        // test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The interstitials shown: plain dialogs other than the loading one. */
    private static int ads(MainActivity activity) {
        int ads = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The exact class match leaves out AlertDialog and other subclasses;
            // InterstitialAd.show opens a plain Dialog. The loading dialog is excluded by
            // identity, and closed dialogs still count, so the total is cumulative.
            if (dialog.getClass() == Dialog.class && dialog != activity.pantallaCarga.getDialogo()) {
                ads++;
            }
        }
        return ads;
    }

    @Test
    public void startShowsLoadingUntilTheFirstInterstitial() throws Exception {
        MainActivity activity = start();
        assertTrue(activity.pantallaCarga.getDialogo().isShowing());
        assertNotNull(activity.findViewById(R.id.adView).getBackground());
        // 1300 ms covers one 1 s tick with some margin: by then the loading dialog is closed and
        // exactly one interstitial has appeared.
        pasan(1300);
        assertFalse(activity.pantallaCarga.getDialogo().isShowing());
        assertEquals(1, ads(activity));
    }

    @Test
    public void offlineDialogRetriesOrExits() {
        offline();
        MainActivity activity = start();
        // Going offline before start leaves the banner without a background, and AdView sets one
        // only in loadAd.
        assertNull(activity.findViewById(R.id.adView).getBackground());
        // The positive button relaunches MainActivity with CLEAR_TOP and leaves the current
        // activity running.
        press(alerts(R.string.eConexion2).get(0), DialogInterface.BUTTON_POSITIVE);
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), relaunch.getComponent());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(activity.isFinishing());

        MainActivity other = start();
        // The first activity's alert is still in the shown list, so the second activity's alert
        // sits at index 1.
        press(alerts(R.string.eConexion2).get(1), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void connectionLostAfterStartOpensTheDialogOnce() throws Exception {
        start();
        pasan(1300);
        assertTrue(alerts(R.string.eConexion2).isEmpty());
        offline();
        // 2300 ms lets about two ticks pass after the connection drops, yet only one alert may
        // appear, not one for each tick.
        pasan(2300);
        assertEquals(1, alerts(R.string.eConexion2).size());
    }

    @Test
    public void connectionLostAfterExitOpensNoDialog() throws Exception {
        start();
        // Destroying the activity before going offline checks that no check still running
        // afterwards can open the alert.
        started.get(0).pause().stop().destroy();
        offline();
        pasan(1300);
        assertTrue(alerts(R.string.eConexion2).isEmpty());
    }

    @Test
    public void eachSoundButtonPlaysItsOwnSongOnItsOwnPool() {
        MainActivity activity = start();
        tap(activity, "Sound 1");
        // Each button plays only its own resource on its own pool, sp for song and sp2 for song2.
        assertTrue(shadowOf(activity.sp).wasResourcePlayed(R.raw.song));
        assertFalse(shadowOf(activity.sp2).wasResourcePlayed(R.raw.song2));
        tap(activity, "Sound 2");
        assertTrue(shadowOf(activity.sp2).wasResourcePlayed(R.raw.song2));
    }

    @Test
    public void shareOffersTheStoreLink() {
        MainActivity activity = start();
        tap(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.idApp),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAsksPermissionThenCopiesTheSong() throws Exception {
        MainActivity activity = start();
        pasan(1300);
        // The copy should appear in the public Downloads folder, named by the nombreCancion string
        // plus ".mp3".
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getString(R.string.nombreCancion) + ".mp3");

        tap(activity, "Download");
        // Without the permission, the first tap only asks for it with request code 1; no file is
        // written and no alert opens.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(copy.exists());
        assertTrue(alerts(R.string.descarga2).isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(activity, "Download");
        // After the grant, the copy must match the raw resource byte for byte; the path is
        // relative to the working directory of the test run.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/song.mp3")), Files.readAllBytes(copy.toPath()));
        press(alerts(R.string.descarga2).get(0), DialogInterface.BUTTON_POSITIVE);
        // Pressing the alert's button adds no interstitial by itself; the count is still the one
        // from the first tick, and only the next tick brings it to 2.
        assertEquals(1, ads(activity));
        pasan(1300);
        assertEquals(2, ads(activity));
    }

    @Test
    public void moreAppsOpensTheDeveloperPage() {
        MainActivity activity = start();
        tap(activity, "More apps");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", view.getDataString());
    }

    @Test
    public void noInterstitialWhileStoppedAndResumeRestartsThePoll() throws Exception {
        MainActivity activity = start();
        // Keeps the executors that existed before the stop, so the shutdown check applies to those
        // instances.
        ScheduledExecutorService reload = timer(activity, "scheduler1"), poll = timer(activity, "scheduler2");
        started.get(0).pause().stop();
        assertTrue(reload.isShutdown() && poll.isShutdown());
        pasan(1300);
        // No interstitial appears while the activity is stopped, even after a full tick.
        assertEquals(0, ads(activity));
        started.get(0).restart().resume();
        pasan(1300);
        // After restart and resume, the poll runs again and one interstitial is shown.
        assertEquals(1, ads(activity));
    }

    @Test
    public void backExitsOnlyOnASecondPressWithinTwoSeconds() throws Exception {
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Waiting 2100 ms goes past the two-second window, so the next press again counts as a
        // first press and only toasts; the press right after it finishes the activity.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
