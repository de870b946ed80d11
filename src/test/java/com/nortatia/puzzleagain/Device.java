/*
 * Fakes the device state the app reads during tests. It feeds Robolectric's usage-stats shadow
 * with recent-use records, and it writes and reads game data files on the host file system at
 * their /data/data paths. It also starts a real host process named after a package, so process
 * lookups find it. Tests set up this state before they start the code under test, and call
 * removeGameFiles afterwards.
 */
package com.nortatia.puzzleagain;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The phone's side of the tests: which apps the usage stats report as recently used, the games'
 * data files under /data/data and a running game process.
 */
class Device {

    /** Reports the packages as used, the first one most recently. */
    static void inFront(String... packages) {
        UsageStatsManager manager = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        for (int i = 0; i < packages.length; i++) {
            // Each package is stamped one millisecond earlier than the one before it, so
            // packages[0] is the newest. For example, with now = 1000 and three packages, the
            // times are 999, 998 and 997.
            long time = now - 1 - i;
            shadowOf(manager).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packages[i])
                            .setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build());
        }
    }

    /** Writes the game's data files, the i-th with contents[i]. */
    static void writeGameFiles(AppInfo game, String... contents) throws IOException {
        // Only as many files as there are contents get written. Data files past contents.length
        // are left untouched.
        for (int i = 0; i < contents.length; i++)
            write(new File(game.dataFiles.get(i)), contents[i]);
    }

    static void write(File file, String content) throws IOException {
        // Parent folders are created first because the game paths sit under /data/data, which
        // removeGameFiles deletes again.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    /** Removes the game's folder under /data/data, and /data/data when nothing else is there. */
    static void removeGameFiles(AppInfo game) {
        delete(new File("/data/data/" + game.packageName));
        // File.delete removes only empty directories. So /data/data and /data go only when nothing
        // else is left in them.
        new File("/data/data").delete();
        new File("/data").delete();
    }

    /** Starts a process whose name is the given one, as a game's process is named by its package. */
    static Process startProcess(String name) throws IOException {
        File folder = Files.createTempDirectory("game").toFile();
        folder.deleteOnExit();
        File binary = new File(folder, name);
        // The copy of the host's /bin/sleep takes the package name as its file name. The process's
        // command name, as /proc/<pid>/comm shows it, then becomes that name.
        Files.copy(new File("/bin/sleep").toPath(), binary.toPath(), StandardCopyOption.REPLACE_EXISTING);
        binary.setExecutable(true);
        binary.deleteOnExit();
        // sleep 60 keeps the process alive for up to a minute. Callers destroy it when they are
        // done.
        return new ProcessBuilder(binary.getPath(), "60").start();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
