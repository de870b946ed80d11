/*
 * Installs the busybox asset bundled in the APK into the app's files directory, in a bin folder,
 * and marks it executable so root commands can call it by path. A failed copy is logged and
 * returns before the execute bit is set.
 */
package com.nortatia.puzzleagain.util;

import android.content.Context;

import com.nortatia.puzzleagain.logging.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One-time set-up at application start.
 */
public class AppInitializer {

    /**
     * Installs the bundled BusyBox asset as <files dir>/bin/busybox, executable, for the su
     * commands that ShellUtil runs through it.
     */
    public static void initialize(Context context) {
        File busybox = new File(DeviceInfo.getFilesDirPath(context) + "/bin/busybox");
        // mkdirs creates the bin folder on the first run and its result is ignored. If the folder
        // can't be made, the FileOutputStream below throws and the catch logs it.
        busybox.getParentFile().mkdirs();

        try (InputStream in = context.getAssets().open("busybox");
             OutputStream out = new FileOutputStream(busybox)) {
            byte[] buffer = new byte[8192];
            int count;
            // The loop copies in 8 KB chunks until read returns -1 at the end of the asset. The
            // output stream overwrites any earlier copy, so every call installs the binary again.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } catch (IOException e) {
            LogUtil.log("PuzzleAgain", "Unable to install busybox", e);
            return;
        }

        // ownerOnly false sets the execute bit for every user, not just the app's own. The return
        // value is not checked.
        busybox.setExecutable(true, false);
        LogUtil.log("PuzzleAgain", "busybox installed: " + busybox.getAbsolutePath());
    }
}
