/*
 * Robolectric tests for the settings screen. Each test starts MainActivity through an
 * ActivityController, finds its PreferenceFragment and drives it as a user would, by clicking list
 * rows and choosing dialog items. It then checks the stored SharedPreferences, the shown summaries
 * and the intents or service starts the screen issues. Root, the overlay permission, usage access
 * and the running service are faked through a Mockito static mock, ShadowSettings, Device.inFront
 * and the ActivityManager shadow. The main looper is idled after each interaction, so posted UI
 * work has run before the asserts.
 */
package com.nortatia.puzzleagain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nortatia.puzzleagain.logging.LogConfigurator;
import com.nortatia.puzzleagain.logging.LogUtil;
import com.nortatia.tosagain.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.Collections;

import root.shell.tools.RootChecker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Replaced by start() whenever a test simulates a fresh launch, so that fragment always
     * belongs to the current activity.
     */
    private ActivityController<MainActivity> controller;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setUp already launches the activity, so the first-run defaults are written before any
        // test body runs.
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The fragment has to be looked up again after each start, because a new activity brings a
        // new fragment.
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment);
    }

    private Preference pref(int key) {
        // Preference keys are string resources, so each lookup first turns the resource id into
        // the key string.
        return fragment.findPreference(app.getString(key));
    }

    private boolean checked(int key) {
        return ((CheckBoxPreference) pref(key)).isChecked();
    }

    /** Taps the entry in the settings list. */
    private void click(int key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched to the Preference object by identity, and the row's position is
            // passed as both position and id. A key with no row leads to no click.
            if (adapter.getItem(i) == pref(key)) list.performItemClick(null, i, i);
        }
        // Idling runs whatever the click handler posted, such as dialogs or started activities,
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list entry, then the item at index in the dialog that it opens. */
    private void choose(int key, int index) {
        click(key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void okOnLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serviceRuns() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PuzzleAgain.class);
        // The shadow now lists PuzzleAgain as a running service. The screen uses this to set the
        // switch on resume and to decide whether to send settings to the service.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    @Test
    public void startShowsToolbarAndSettingsAndWritesDefaults() {
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        assertEquals("Puzzle Again", toolbar.getTitle().toString());
        assertNotNull(pref(R.string.key_service));
        assertNotNull(pref(R.string.key_send_log));
        // An executable busybox under the files directory shows that start-up installed the asset.
        assertTrue(new File(app.getFilesDir(), "bin/busybox").canExecute());

        // After the first start, FirstRun is false and the defaults are set: 9 slots, foreground
        // detection on, both save modes 0 and icon size 0.
        assertFalse(prefs.getBoolean("FirstRun", true));
        assertTrue(prefs.getBoolean("ForegroundDetection", false));
        assertEquals(9, prefs.getInt("MaxSlot", 0));
        assertEquals(0, prefs.getInt("SaveModeTOS", -1));
        assertEquals(0, prefs.getInt("SaveModePAD", -1));
        assertEquals(0, prefs.getInt("IconSize", -1));
        assertEquals("9", pref(R.string.key_max_slot).getSummary());
    }

    @Test
    public void laterStartsKeepChangedValues() {
        // These choices are made before the activity is destroyed and must survive a new launch.
        // This shows the first-run defaults don't overwrite later values.
        choose(R.string.key_max_slot, 1);
        choose(R.string.key_save_mode_pad, 1);
        // Destroying the activity and starting again builds a new activity and fragment over the
        // same preferences.
        controller.pause().stop().destroy();
        start();
        assertEquals(5, prefs.getInt("MaxSlot", 0));
        assertEquals("5", pref(R.string.key_max_slot).getSummary());
        assertEquals(app.getResources().getStringArray(R.array.pref_save_mode)[1], pref(R.string.key_save_mode_pad).getSummary());
    }

    @Test
    public void serviceSwitchWithoutRootShowsTheError() {
        // The static mock lasts only inside this block, so isRooted returns false just for this
        // click.
        try (MockedStatic<RootChecker.Su> su = Mockito.mockStatic(RootChecker.Su.class)) {
            su.when(RootChecker.Su::isRooted).thenReturn(false);
            click(R.string.key_service);
        }
        assertEquals(app.getString(R.string.alert_no_root), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // without the overlay permission the dialog is the screen's own, not a system alert
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
        // When root is missing, the switch stays off and no service is started.
        assertFalse(checked(R.string.key_service));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceSwitchAsksForOverlayThenUsageAccess() {
        // Without the overlay permission, the first click shows a dialog instead of turning the
        // switch on. OK on that dialog opens the overlay settings page for this package.
        click(R.string.key_service);
        assertFalse(checked(R.string.key_service));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
        okOnLatestDialog();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), overlay.getData());

        // Once overlays are allowed, the next requirement is usage access. No usage stats have
        // been fed here, so the dialog leads to the usage access page.
        ShadowSettings.setCanDrawOverlays(true);
        click(R.string.key_service);
        assertFalse(checked(R.string.key_service));
        okOnLatestDialog();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceSwitchStartsAndStopsTheServiceAndFollowsItsBroadcast() {
        ShadowSettings.setCanDrawOverlays(true);
        // A single usage record is enough for usage access to count as granted, so this click can
        // start the service.
        Device.inFront("com.example.launcher");
        click(R.string.key_service);
        assertTrue(checked(R.string.key_service));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PuzzleAgain.class.getName(), started.getComponent().getClassName());
        // The service is started with START_SERVICE true, the same extra PuzzleAgainTest uses to
        // start it.
        assertTrue(started.getBooleanExtra("START_SERVICE", false));

        // The service reports that it has stopped with a local ENABLE_SERVICE broadcast carrying
        // false, and the screen unticks the switch when it gets it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ENABLE_SERVICE").putExtra("ENABLE_SERVICE", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checked(R.string.key_service));

        serviceRuns();
        // The switch is set again on resume from whether the service is running. With serviceRuns
        // in place it shows on, even though the broadcast turned it off.
        controller.pause().stop().restart().resume();
        assertTrue(checked(R.string.key_service));
        click(R.string.key_service);
        assertFalse(checked(R.string.key_service));
        // Clicking a ticked switch stops the service instead of starting it.
        assertEquals(PuzzleAgain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void permissionEntriesOpenTheirPagesAndShowTheRealState() {
        // Both permission entries show the real state rather than a stored value. They start
        // unticked because there are no usage stats and no overlay permission.
        assertFalse(checked(R.string.key_foreground_detect));
        assertFalse(checked(R.string.key_window_overlay));
        click(R.string.key_foreground_detect);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        click(R.string.key_window_overlay);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        // Clicking only opens the settings page. The box stays unticked until the permission is
        // actually granted.
        assertFalse(checked(R.string.key_window_overlay));

        Device.inFront("com.example.launcher");
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming makes the screen read both permissions again.
        controller.pause().resume();
        assertTrue(checked(R.string.key_foreground_detect));
        assertTrue(checked(R.string.key_window_overlay));
    }

    @Test
    public void maxSlotIsStoredShownAndBroadcast() {
        final String[] sent = new String[1];
        // The receiver records the MAX_SLOT broadcast's extra, which the slot choice sends as a
        // string.
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                sent[0] = intent.getStringExtra("MAX_SLOT");
            }
        }, new android.content.IntentFilter("MAX_SLOT"));
        // Index 4 of the slot list is 20. It is stored as an int, shown as the summary and
        // broadcast as the string 20.
        choose(R.string.key_max_slot, 4);
        assertEquals(20, prefs.getInt("MaxSlot", 0));
        assertEquals("20", pref(R.string.key_max_slot).getSummary());
        assertEquals("20", sent[0]);
    }

    @Test
    public void iconSizeIsStoredAndShown() {
        choose(R.string.key_icon_size, 2);
        assertEquals(2, prefs.getInt("IconSize", 0));
        // Index 2 stores the int 2 and shows Large as the summary.
        assertEquals("Large", pref(R.string.key_icon_size).getSummary());
    }

    @Test
    public void saveModesAreStoredShownAndSentToTheRunningService() {
        String[] modes = app.getResources().getStringArray(R.array.pref_save_mode);
        choose(R.string.key_save_mode_tos, 1);
        assertEquals(1, prefs.getInt("SaveModeTOS", 0));
        assertEquals(modes[1], pref(R.string.key_save_mode_tos).getSummary());
        // With no service running, nothing is sent to it and the value is only stored.
        assertNull(shadowOf(app).getNextStartedService());

        serviceRuns();
        choose(R.string.key_save_mode_pad, 1);
        assertEquals(1, prefs.getInt("SaveModePAD", 0));
        assertEquals(modes[1], pref(R.string.key_save_mode_pad).getSummary());
        // With the service running, the change is delivered through startService with action
        // SAVE_MODE_PAD and the index as an int extra of the same name.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("SAVE_MODE_PAD", sent.getAction());
        assertEquals(1, sent.getIntExtra("SAVE_MODE_PAD", 0));
    }

    @Test
    public void restartStrategyIsStoredShownAndReadBackOnResume() {
        String[] strategies = app.getResources().getStringArray(R.array.pref_restart_game_strategy_list);
        choose(R.string.key_restart_game_strategy, 2);
        // The chosen index is read back through RestartPrefs rather than the default preferences
        // checked in the other tests.
        assertEquals(2, RestartPrefs.getRestartStrategy());
        assertEquals(strategies[2], pref(R.string.key_restart_game_strategy).getSummary());

        RestartPrefs.saveRestartStrategy(1);
        // A value saved outside the screen shows up after a pause and resume, so the summary is
        // refreshed on resume.
        controller.pause().resume();
        assertEquals(strategies[1], pref(R.string.key_restart_game_strategy).getSummary());
    }

    @Test
    public void debugModeLogsToTheFileAndSendLogAttachesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Send log stays disabled until debug mode is on.
        assertFalse(pref(R.string.key_send_log).isEnabled());
        click(R.string.key_debug_mode);
        assertTrue(checked(R.string.key_debug_mode));
        assertTrue(pref(R.string.key_send_log).isEnabled());
        LogUtil.log("debug line for the file");
        // The log file path comes from LogConfigurator once debug mode has turned on file logging.
        File logFile = new File(LogConfigurator.getInstance().getLogFilePath());
        assertTrue(Device.read(logFile.getPath()).contains("debug line for the file"));

        click(R.string.key_send_log);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Send log opens a chooser that wraps an ACTION_SEND intent, whose stream is a file URI to
        // the log file.
        assertEquals(Uri.parse("file://" + logFile.getPath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.string.key_debug_mode);
        assertFalse(checked(R.string.key_debug_mode));
        // Turning debug mode off deletes the log file and disables send log again.
        assertFalse(logFile.exists());
        assertFalse(pref(R.string.key_send_log).isEnabled());
    }

    @Test
    public void debugModeWithoutStoragePermissionAsksAndAGrantTicksIt() {
        click(R.string.key_debug_mode);
        // Without the storage permission, the click asks for it and leaves the box unticked.
        assertFalse(checked(R.string.key_debug_mode));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test calls the fragment's callback directly with request code 1 and a granted
        // result. That is enough to tick debug mode and enable send log.
        fragment.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(checked(R.string.key_debug_mode));
        assertTrue(pref(R.string.key_send_log).isEnabled());
    }
}
