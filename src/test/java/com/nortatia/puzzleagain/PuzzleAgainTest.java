/*
 * Robolectric tests for the PuzzleAgain overlay service and its save and load tasks. Each test
 * prepares the fake device through Device, with apps in front, game data files and a process named
 * after a package. It starts the service as the settings switch would, then presses the overlay's
 * buttons. Before checking slot files, toasts and started activities, it waits for the background
 * task to enable the buttons again. A local receiver records every ENABLE_SERVICE broadcast.
 * tearDown removes the game files and kills any started process, so tests don't see each other's
 * state.
 */
package com.nortatia.puzzleagain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.nortatia.tosagain.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import root.shell.tools.RootChecker;

@RunWith(RobolectricTestRunner.class)
public class PuzzleAgainTest {

    /**
     * TOS and PAD are taken by their position in AppInfo.apps, so reordering that list changes
     * which games these tests use.
     */
    private static final AppInfo TOS = AppInfo.apps.get(0);
    private static final AppInfo PAD = AppInfo.apps.get(3);

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<PuzzleAgain> controller;
    private View overlay;
    /**
     * Each ENABLE_SERVICE broadcast appends its extra here, with true when the extra is missing,
     * so tests can count and inspect what the service reported.
     */
    private final List<Boolean> enableService = new ArrayList<>();
    private Process game;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enableService.add(intent.getBooleanExtra("ENABLE_SERVICE", true));
            }
        }, new IntentFilter("ENABLE_SERVICE"));
    }

    @After
    public void tearDown() {
        Device.removeGameFiles(TOS);
        Device.removeGameFiles(PAD);
        // game is set only by tests that start a process. destroy ends that process if it is still
        // running.
        if (game != null) game.destroy();
    }

    /**
     * Starts the service as the settings switch does. Android gives a service a context of its
     * own, whose inflater makes the views in the service, so that android:onClick finds the
     * service's methods; Robolectric hands it the application's, so the test gives it that here.
     */
    private PuzzleAgain startService() {
        controller = Robolectric.buildService(PuzzleAgain.class, new Intent().putExtra("START_SERVICE", true));
        final PuzzleAgain service = controller.get();
        final Context base = service.getBaseContext();
        // mBase is swapped before create, so every view the service inflates while it is created
        // uses the service-bound inflater.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(base) {
            @Override
            public Object getSystemService(String name) {
                return LAYOUT_INFLATER_SERVICE.equals(name)
                        ? LayoutInflater.from(base).cloneInContext(service) : super.getSystemService(name);
            }
        });
        controller.create().startCommand(0, 1);
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // The overlay is the first view the service added to the window manager, or null when it
        // added none, as when root is missing.
        overlay = windowManager.getViews().isEmpty() ? null : windowManager.getViews().get(0);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Button button(int id) {
        return (Button) overlay.findViewById(id);
    }

    /** Runs the main looper until the task has called back and enabled the controls again. */
    private void waitForTask() throws InterruptedException {
        // The loop polls up to 600 times at 50 ms, about 30 seconds, because the task runs on a
        // real background thread. Its result posted to the main looper runs only when the looper
        // is idled here. Save becoming enabled again marks the end of the task.
        for (int i = 0; i < 600 && !button(R.id.buttonSave).isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button(R.id.buttonSave).isEnabled());
    }

    private File slotFile(int slot, AppInfo game, int index) {
        // A slot's backup lives at <files dir>/<package>/<slot>/<index>.dat, where index is the
        // file's position in the game's data list. For example, slot 1 and index 0 give
        // .../1/0.dat.
        return new File(app.getFilesDir(), game.packageName + "/" + slot + "/" + index + ".dat");
    }

    private void writeBackup(AppInfo game, String... contents) throws Exception {
        // Backups always go into slot 1, the slot the overlay starts on.
        for (int i = 0; i < contents.length; i++)
            Device.write(slotFile(1, game, i), contents[i]);
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startWithRootShowsTheOverlayAtTheTopRight() {
        prefs.edit().putInt("MaxSlot", 5).apply();
        PuzzleAgain service = startService();

        assertTrue(prefs.getBoolean("RootTest", false));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The overlay starts 50 px left of the right screen edge, at y 0.
        assertEquals(service.getResources().getDisplayMetrics().widthPixels - 50, params.x);
        assertEquals(0, params.y);
        assertEquals(View.GONE, overlay.findViewById(R.id.startupMenu).getVisibility());
        // With MaxSlot 5, five clicks from slot 1 pass through 2, 3, 4 and 5 and wrap back to 1.
        for (int i = 0; i < 5; i++) button(R.id.buttonIndex).performClick();
        assertEquals("1", button(R.id.buttonIndex).getText().toString());
    }

    @Test
    public void startWithoutRootAlertsAndStops() {
        PuzzleAgain service;
        // Only the shell check is mocked, and only while the service starts. The root test fails,
        // so the service alerts, reports itself disabled and stops without going to the
        // foreground.
        try (MockedStatic<RootChecker.ShellCommand> shell = Mockito.mockStatic(RootChecker.ShellCommand.class)) {
            shell.when(RootChecker.ShellCommand::isAvailable).thenReturn(false);
            service = startService();
        }

        assertEquals(app.getString(R.string.alert_no_root), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Exactly one broadcast carrying false is what turns the settings switch off.
        assertEquals(1, enableService.size());
        assertFalse(enableService.get(0));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void closeDisablesTheControlsAndStopsAndDestroyRemovesTheOverlay() throws Exception {
        PuzzleAgain service = startService();

        // Close disables save, load and the slot button but keeps close and the floating image
        // usable. It then reports the service disabled and stops the service.
        button(R.id.buttonClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button(R.id.buttonSave).isEnabled());
        assertFalse(button(R.id.buttonLoad).isEnabled());
        assertFalse(button(R.id.buttonIndex).isEnabled());
        assertTrue(button(R.id.buttonClose).isEnabled());
        assertTrue(overlay.findViewById(R.id.startupImage).isEnabled());
        assertEquals(1, enableService.size());
        assertFalse(enableService.get(0));
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // Destroying the service removes the overlay view from the window manager.
        assertTrue(windowManager.getViews().isEmpty());

        // a save that ends after the overlay has gone still reports its result
        prefs.edit().putInt("SaveModeTOS", 1).apply();
        Device.inFront(TOS.packageName);
        Device.writeGameFiles(TOS, "a", "b");
        startService();
        button(R.id.buttonSave).performClick();
        // The service is destroyed right after the click while the save is still running. The loop
        // therefore waits for the toast instead of the buttons, which are gone.
        controller.destroy();
        for (int i = 0; i < 600 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_slot_backup_time)));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Using the same down and event time with metaState 0 gives a single-pointer event at x, y
        // in the view's coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void tapTogglesTheMenuAndDragMovesTheOverlay() {
        startService();
        View image = overlay.findViewById(R.id.startupImage);
        View menu = overlay.findViewById(R.id.startupMenu);

        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, menu.getVisibility());
        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        // Moving 1 px between down and up still counts as a tap and hides the menu again.
        touch(image, MotionEvent.ACTION_UP, 11, 10);
        assertEquals(View.GONE, menu.getVisibility());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 100 px right and 50 px down moves the window by the same amount, and the drag
        // does not toggle the menu.
        touch(image, MotionEvent.ACTION_MOVE, 110, 60);
        touch(image, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(x + 100, params.x);
        assertEquals(y + 50, params.y);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void slotFollowsMaxSlotAndLongPressTellsItsBackup() throws Exception {
        startService();
        // The default of 9 slots lets six clicks reach 7.
        for (int i = 0; i < 6; i++) button(R.id.buttonIndex).performClick();
        assertEquals("7", button(R.id.buttonIndex).getText().toString());
        prefs.edit().putInt("MaxSlot", 5).apply();
        // The broadcast carries no extra, so the service rereads MaxSlot from preferences. A
        // current slot above the new maximum is cut down to 5.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("MAX_SLOT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", button(R.id.buttonIndex).getText().toString());
        button(R.id.buttonIndex).performClick();
        assertEquals("1", button(R.id.buttonIndex).getText().toString());

        Device.inFront(TOS.packageName);
        // A long press reports on the current slot's backup for the game in front. With no files,
        // it shows the no-data toast.
        button(R.id.buttonIndex).performLongClick();
        assertEquals(app.getString(R.string.toast_slot_no_data), ShadowToast.getTextOfLatestToast());
        writeBackup(TOS, "a", "b");
        button(R.id.buttonIndex).performLongClick();
        // With backup files present, the toast starts with the backup-time text followed by the
        // time, which is checked only by its first two characters.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_slot_backup_time) + "20"));
    }

    @Test
    public void saveWithoutAGameInFrontToasts() {
        startService();
        button(R.id.buttonSave).performClick();
        // With no game in front, save stops at once with a toast. No task starts, so the button
        // stays enabled.
        assertEquals(app.getString(R.string.toast_save_app_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(button(R.id.buttonSave).isEnabled());
    }

    @Test
    public void saveCopiesTheGameFilesIntoTheSlot() throws Exception {
        prefs.edit().putInt("SaveModeTOS", 1).apply();
        Device.inFront(TOS.packageName);
        Device.writeGameFiles(TOS, "<map>one</map>", "<map>two!</map>");
        startService();

        button(R.id.buttonSave).performClick();
        waitForTask();
        assertEquals("<map>one</map>", Device.read(slotFile(1, TOS, 0).getPath()));
        assertEquals("<map>two!</map>", Device.read(slotFile(1, TOS, 1).getPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_slot_backup_time)));
        // A plain save starts no activity, so neither the progress screen nor the game is
        // launched.
        assertNull(nextStartedActivity());
    }

    @Test
    public void longPressSaveRestartsTheGameWhenThisAppIsInFront() throws Exception {
        // The pause wait preference is stored as a string, so the test writes it with putString.
        prefs.edit().putInt("SaveModeTOS", 1).putString(app.getString(R.string.key_min_game_pause_wait_time), "100").apply();
        // This app is the newest and the game is just behind it, which is the case in which a long
        // press restarts the game.
        Device.inFront(app.getPackageName(), TOS.packageName);
        Device.writeGameFiles(TOS, "1", "22");
        startService();

        button(R.id.buttonSave).performLongClick();
        // The progress screen starts first, with the game's package under the SAVE extra. The
        // game's activity is started after the task ends.
        Intent progress = nextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals(TOS.packageName, progress.getStringExtra("SAVE"));
        waitForTask();
        assertEquals("22", Device.read(slotFile(1, TOS, 1).getPath()));
        assertEquals(TOS.activityName, nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWithNothingCopiedFails() throws Exception {
        prefs.edit().putInt("SaveModeTOS", 1).apply();
        Device.inFront(TOS.packageName);
        // No game files are written, so the save copies nothing and reports failure.
        startService();

        button(R.id.buttonSave).performClick();
        waitForTask();
        assertEquals(app.getString(R.string.toast_save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadWithoutBackupToasts() {
        Device.inFront(TOS.packageName);
        startService();
        // With no backup in slot 1, load toasts at once and never disables the button.
        button(R.id.buttonLoad).performClick();
        assertEquals(app.getString(R.string.toast_load_no_backup), ShadowToast.getTextOfLatestToast());
        assertTrue(button(R.id.buttonLoad).isEnabled());
    }

    @Test
    public void loadStopsTheGameRestoresTheSlotAndRelaunches() throws Exception {
        Device.inFront(PAD.packageName);
        // The game has four data files, and the backup's old contents must replace the current new
        // ones.
        Device.writeGameFiles(PAD, "new0", "new1", "new2", "new3");
        writeBackup(PAD, "old-0", "old-1", "old-2", "old-3");
        // A live process named after the package is there for load to stop first. waitFor below
        // confirms that it exited.
        game = Device.startProcess(PAD.packageName);
        startService();

        button(R.id.buttonLoad).performClick();
        Intent progress = nextStartedActivity();
        // The progress screen gets the package under LOAD for a load, as it gets it under SAVE for
        // a save.
        assertEquals(PAD.packageName, progress.getStringExtra("LOAD"));
        waitForTask();
        assertTrue(game.waitFor(5, TimeUnit.SECONDS));
        for (int i = 0; i < 4; i++) assertEquals("old-" + i, Device.read(PAD.dataFiles.get(i)));
        assertEquals(PAD.activityName, nextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_slot_backup_time)));
    }

    @Test
    public void loadFailures() throws Exception {
        Device.inFront(TOS.packageName);
        // Empty backup files are rejected as incorrect data.
        writeBackup(TOS, "", "");
        startService();
        button(R.id.buttonLoad).performClick();
        waitForTask();
        assertEquals(app.getString(R.string.toast_load_data_incorrect), ShadowToast.getTextOfLatestToast());

        // The restored file is not what was written: its size differs from the backup's
        writeBackup(TOS, "backup", "backup");
        new File(TOS.dataFiles.get(0)).getParentFile().mkdirs();
        // Linking the first game file to /dev/null makes the restore write succeed, but the file
        // then reads back as empty.
        Files.createSymbolicLink(Paths.get(TOS.dataFiles.get(0)), Paths.get("/dev/null"));
        button(R.id.buttonLoad).performClick();
        waitForTask();
        assertEquals(app.getString(R.string.toast_load_verify_failed), ShadowToast.getTextOfLatestToast());

        // A backup that lacks one of its files restores none of them
        slotFile(1, TOS, 1).delete();
        Device.writeGameFiles(TOS, "game0", "game1");
        // LoadTask is run directly, with a null second argument and the slot 1 folder.
        // loadInBackground returns the string id of the toast it would show.
        LoadTask task = new LoadTask(app, null).setBackupInfo(TOS).setBackupDirectory(slotFile(1, TOS, 0).getParentFile());
        assertEquals(R.string.toast_load_data_incorrect, (int) task.loadInBackground());
        // The first game file is still the /dev/null link from the step above. Only the second
        // file can show whether anything was copied.
        assertEquals("game1", Device.read(TOS.dataFiles.get(1)));
    }

    @Test
    public void loadOfAGameThatWontStopStoresTheNextStrategy() throws Exception {
        // Strategy 1 is stored first so the test can see it advance to 2.
        RestartPrefs.saveRestartStrategy(1);
        Device.inFront(PAD.packageName);
        writeBackup(PAD, "0", "1", "2", "3");
        game = Device.startProcess(PAD.packageName);
        startService();

        button(R.id.buttonLoad).performClick();
        waitForTask();
        // The process is still alive after the load, so stopping it times out and the task stores
        // the next strategy, 2.
        assertEquals(app.getString(R.string.toast_load_stop_app_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(2, RestartPrefs.getRestartStrategy());
        assertTrue(game.isAlive());
    }

    @Test
    public void progressScreenShowsThePackageAndFinishesWhenPaused() {
        // The package is installed with the label Game, so the progress screen can find its name
        // from the package in LOAD.
        shadowOf(app.getPackageManager()).installPackage(newPackage());
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class,
                new Intent(app, ProgressActivity.class).putExtra("LOAD", PAD.packageName)).setup().get();
        assertEquals("Game", activity.appNameView.getText().toString());
        // Pausing the progress screen finishes it.
        activity.onPause();
        assertTrue(activity.isFinishing());
    }

    private static android.content.pm.PackageInfo newPackage() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = PAD.packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = PAD.packageName;
        info.applicationInfo.nonLocalizedLabel = "Game";
        return info;
    }
}
