package com.nortatia.puzzleagain.util;

import com.nortatia.puzzleagain.App;
import com.nortatia.puzzleagain.RestartPrefs;
import com.nortatia.puzzleagain.logging.LogUtil;

import root.shell.tools.RootChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for shell-level interaction (e.g., running commands
 * as root, optionally through BusyBox)
 */
public class ShellUtil {

    /**
     * Takes the first ps line ending with the process name. The first whitespace-bounded number on
     * it is returned as the PID. Returns null when no line matches.
     */
    public static String findPid(String processName) {
        // List the running processes
        List<String> output = RootChecker.ShellCommand.run("ps");

        for (String line : output) {
            if (!line.endsWith(processName))
                continue;

            Matcher matcher = Pattern.compile("\\s(\\d+)\\s").matcher(line);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    /**
     * The list is copied to an array, so the caller's list is not changed by the busybox
     * prefixing.
     */
    public static List<String> runSu(List<String> commands) {
        return runSuCommands(commands.toArray(new String[commands.size()]));
    }

    public static List<String> runSuCommands(String[] commands) {
        boolean busyboxEnabled = RestartPrefs.isBusyboxEnabled();

        if (busyboxEnabled) {
            // Rewrites the caller's array in place. Each command is prefixed with the busybox
            // binary under the files directory.
            for (int i = 0; i < commands.length; i++) {
                commands[i] = DeviceInfo.getFilesDirPath(App.getAppContext())
                              + "/bin/busybox " + commands[i];
            }
        }

        LogUtil.log("PuzzleAgain", "Running SU command:");
        for (String command : commands) {
            LogUtil.log("PuzzleAgain", "    su " + command);
        }

        return RootChecker.ShellCommand.execute(commands);
    }

    public static List<Integer> listFileSizes(List<String> paths) {
        boolean busyboxEnabled = RestartPrefs.isBusyboxEnabled();
        String[] commands = new String[paths.size()];
        Pattern pattern;
        List<Integer> sizes = new ArrayList<Integer>();

        for (int i = 0; i < paths.size(); i++) {
            // One ls per path. The output is expected to hold one line per command.
            commands[i] = "ls -l " + paths.get(i);
        }

        List<String> output = runSuCommands(commands);
        if (output.size() != commands.length) {
            LogUtil.log("PuzzleAgain", "warning: the ls result size is incorrect:"
                    + " expected=" + commands.length + "; actual=" + output.size());
        }

        // Without BusyBox: the first number surrounded by whitespace
        pattern = Pattern.compile("\\s+(\\d+)\\s+");

        // BusyBox ls -l: the size is the fifth column
        if (busyboxEnabled) {
            // Matches e.g. "-rw-r--r-- 1 0 0 4096 ..." and captures 4096. Owner and group must be
            // numeric.
            pattern = Pattern.compile("[-\\w]+\\s+\\d+\\s+\\d+\\s+\\d+\\s+(\\d+)\\s+");
        }

        // Entries follow output line order, not path order, and a line without a size adds none.
        // Sizes above 2147483647 wrap as the callers' (int) File.length() does.
        for (int i = 0; i < output.size(); i++) {
            LogUtil.log("PuzzleAgain", "ls -> " + output.get(i));
            Matcher matcher = pattern.matcher(output.get(i));
            if (matcher.find()) {
                sizes.add((int) Long.parseLong(matcher.group(1)));
            }
        }

        return sizes;
    }
}
