/*
 * Robolectric tests for the app's static helpers. They check how App turns usage stats into a
 * newest-first package list and a task index, and how ShellUtil finds a process id and runs su
 * commands with and without busybox. They also check that toasts posted from worker threads reach
 * the main looper, and that LogUtil and the crash handler forward to logcat. Finally, they check
 * the array formatter and the architecture parser. Device supplies the fake usage stats and the
 * named process.
 */
package com.nortatia.puzzleagain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nortatia.puzzleagain.logging.LogUtil;
import com.nortatia.puzzleagain.util.ArrayFormatter;
import com.nortatia.puzzleagain.util.DeviceInfo;
import com.nortatia.puzzleagain.util.ShellUtil;
import com.nortatia.tosagain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void runningPackagesComeFromUsageStatsMostRecentFirst() {
        assertTrue(App.getRunningPackages().isEmpty());
        assertFalse(App.isTopActivity("jp.gungho.pad"));
        // -1 means that no entry of AppInfo.apps is found when there are no usage stats.
        assertEquals(-1, App.findRunningTaskIndex(AppInfo.apps));

        Device.inFront("com.example.other", "jp.gungho.padEN", "com.madhead.tos.zh");
        assertEquals(Arrays.asList("com.example.other", "jp.gungho.padEN", "com.madhead.tos.zh"), App.getRunningPackages());
        // Only the newest package counts as the top activity, even though the other two are also
        // reported as used.
        assertTrue(App.isTopActivity("com.example.other"));
        assertFalse(App.isTopActivity("jp.gungho.padEN"));
        // The expected 5 is an index into AppInfo.apps, so reordering that list changes this
        // assertion. The non-game package in front does not make the result -1.
        assertEquals(5, App.findRunningTaskIndex(AppInfo.apps));
    }

    @Test
    public void pidLookupAndProcessAliveFollowPs() throws Exception {
        assertNull(ShellUtil.findPid("jp.gungho.pad"));
        assertFalse(App.isProcessAlive("jp.gungho.pad"));

        Process game = Device.startProcess("jp.gungho.pad");
        try {
            String pid = ShellUtil.findPid("jp.gungho.pad");
            // Reading /proc/<pid>/comm confirms that findPid returned the id of the process Device
            // started, which carries the copied binary's name.
            assertEquals("jp.gungho.pad", Device.read("/proc/" + pid + "/comm").trim());
            assertTrue(App.isProcessAlive("jp.gungho.pad"));
            // a name that ends another process's name counts as alive too
            assertTrue(App.isProcessAlive("gungho.pad"));
        } finally {
            game.destroy();
            // waitFor makes sure the process has exited before the last check, so the lookup can't
            // still see it.
            game.waitFor();
        }
        assertFalse(App.isProcessAlive("jp.gungho.pad"));
    }

    @Test
    public void suCommandsRunThroughBusyboxWhileItIsEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File small = new File(app.getFilesDir(), "small");
        File large = new File(app.getFilesDir(), "large");
        Files.write(small.toPath(), new byte[3]);
        Files.write(large.toPath(), new byte[12345]);
        File folder = new File(app.getFilesDir(), "folder");
        folder.mkdir();

        List<String> commands = Collections.singletonList("ls -l " + small);
        // Busybox is enabled by default, and ls -l then prints numeric owner and group 0 0. The
        // regex checks the link count 1, those ids and the size of 3 bytes.
        assertTrue(ShellUtil.runSu(commands).get(0).matches("-\\S+\\s+1\\s+0\\s+0\\s+3 .*"));
        // commands is immutable, so runSu has to build its own list rather than rewrite entries in
        // place. This check confirms the text is unchanged.
        assertEquals("ls -l " + small, commands.get(0));
        // a missing file prints no line and an empty folder one without a size, so the sizes
        // follow the lines that show one, not the paths
        assertEquals(Arrays.asList(3, 12345), ShellUtil.listFileSizes(Arrays.asList(folder.getPath(), small.getPath(), "/nonexistent", large.getPath())));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_enable_busybox), false).apply();
        // With the preference off, the same command runs without busybox, and ls prints the owner
        // and group as root instead of 0.
        assertTrue(ShellUtil.runSu(commands).get(0).matches("-\\S+\\s+1\\s+root\\s+root\\s+3 .*"));
    }

    @Test
    public void toastFromAnotherThreadShowsAndLeavesNoThreadBehind() throws Exception {
        // The set of live threads is taken before the worker runs, so any thread that showToast
        // leaves behind shows up in the difference.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Thread worker = new Thread() {
            @Override
            public void run() {
                App.showToast("from a worker");
            }
        };
        worker.start();
        worker.join();
        // The toast exists only once the main looper has run the work the worker handed it, so the
        // looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from a worker", ShadowToast.getTextOfLatestToast());
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Removing the earlier threads leaves only the ones created since then. The worker has
        // ended after join, so the set must be empty.
        started.removeAll(before);
        assertEquals(Collections.emptySet(), started);
    }

    @Test
    public void logLinesReachLogcatAndTheCrashHandlerHandsOn() {
        Exception failure = new IllegalStateException("broken");
        LogUtil.log("Tag", "plain");
        LogUtil.log("Tag", "with a cause", failure);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tag");
        // The overload without a throwable logs at DEBUG with no throwable attached. trim allows
        // for whitespace around the stored message.
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("plain", logs.get(0).msg.trim());
        assertNull(logs.get(0).throwable);
        assertSame(failure, logs.get(1).throwable);

        final Throwable[] handedOn = new Throwable[1];
        // The application's defaultExceptionHandler field is set to a recording handler. The check
        // below expects the installed default handler to pass it the same throwable.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "defaultExceptionHandler", new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handedOn[0] = throwable;
            }
        });
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), failure);
        assertSame(failure, handedOn[0]);
        // The crash shows up as the latest PuzzleAgain entry, at ERROR level, with the throwable's
        // toString as its message.
        ShadowLog.LogItem crash = ShadowLog.getLogsForTag("PuzzleAgain").get(ShadowLog.getLogsForTag("PuzzleAgain").size() - 1);
        assertEquals(Log.ERROR, crash.type);
        assertEquals(failure.toString(), crash.msg.trim());
    }

    @Test
    public void formattersAndArchitecture() {
        // The format is the element count in brackets, then the elements comma-separated in
        // braces, with null printed as null. An empty array gives [0] {}.
        assertEquals("[3] {1, null, 3}", ArrayFormatter.arrayToString(new Integer[]{1, null, 3}));
        assertEquals("[0] {}", ArrayFormatter.arrayToString(new Integer[0]));
        // parseArch maps x86_64 and amd64 to intel and aarch64 to arm, keeps mips as it is, and
        // gives unknown for an empty string.
        assertEquals("intel", DeviceInfo.parseArch("x86_64"));
        assertEquals("intel", DeviceInfo.parseArch("amd64"));
        assertEquals("arm", DeviceInfo.parseArch("aarch64"));
        assertEquals("mips", DeviceInfo.parseArch("mips"));
        assertEquals("unknown", DeviceInfo.parseArch(""));
    }
}
