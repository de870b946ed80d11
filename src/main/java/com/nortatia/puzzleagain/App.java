/*
 * Global application state and device-inspection helpers: onCreate stores the application context
 * in a static field that every other static helper reads, so none of them work before the
 * Application is created. Running-package detection picks its source by SDK level: usage stats
 * from 22, foreground processes on 21 with a usage-stats fallback, and the task list below 21.
 * findRunningTaskIndex and isTopActivity build on that list, and isProcessAlive uses it below SDK
 * 21. onCreate also chains a logging crash handler in front of the previous one, then sets up
 * preferences, logging and the rest of the app in order.
 */
package com.nortatia.puzzleagain;

import root.shell.tools.RootChecker;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.nortatia.puzzleagain.logging.LogConfigurator;
import com.nortatia.puzzleagain.logging.LogUtil;
import com.nortatia.puzzleagain.util.AppInitializer;
import com.nortatia.tosagain.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class App extends Application {

    private static Context appContext;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Orders larger times first, so a TreeMap keyed by last-used time iterates from most to least
     * recent.
     */
    private static Comparator<Long> descendingTimeComparator = new Comparator<Long>() {
        @Override
        public int compare(Long value1, Long value2) {
            return value1 < value2 ? 1 : value1 > value2 ? -1 : 0;
        }
    };

    /**
     * Walks running packages in the order reported and, for each, scans targetArray; the first
     * running package that matches any target decides the result. For example, running [x, b] and
     * targets [a, b] give 1. Returns -1 when nothing matches or the list is empty.
     */
    public static int findRunningTaskIndex(List<AppInfo> targetArray) {
        LogUtil.log("PuzzleAgain", "findTopActivity");
        List<String> runningTasks = getRunningPackages();

        for (String task : runningTasks) {
            LogUtil.log("PuzzleAgain", "running task: " + task);
            for (int i = 0; i < targetArray.size(); i++) {
                if (targetArray.get(i).packageName.equals(task)) {
                    LogUtil.log("PuzzleAgain", "found target app: " + task);
                    return i;
                }
            }
        }
        return -1;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void showToast(int resource) {
        String text = getAppContext().getString(resource);
        showToast(text);
    }

    /**
     * A Toast needs a thread with a Looper. Off the main thread, the toast is posted to the main
     * thread's Looper.
     */
    public static void showToast(final String text) {
        // Compares threads rather than Loopers, so any thread other than the main one, even one
        // with its own Looper, posts to the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so a match is not missed by a cap on
        // the result size.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<String> getRunningPackages() {
        ArrayList<String> tasks;
        if (Build.VERSION.SDK_INT >= 22) {
            LogUtil.log("PuzzleAgain","getRunningTasks [UsageStats]");
            tasks = getRecentPackagesByUsage();
        } else if (Build.VERSION.SDK_INT >= 21) {
            LogUtil.log("PuzzleAgain","getRunningTasks [RunningAppProcessInfo]");
            // On SDK 21 the process list can hold only foreground processes, often just this app's
            // own.
            tasks = getRunningPackagesFromProcesses();
            // Fall back to usage stats when nothing or only this app is reported
            if (tasks.size() == 0 ||
                    (tasks.size() == 1 && tasks.get(0).toLowerCase().equals(getAppContext().getPackageName()))) {
                LogUtil.log("PuzzleAgain","App not found. Try to call getRunningTasks [UsageStats] instead.");
                tasks = getRecentPackagesByUsage();
            }
        } else {
            LogUtil.log("PuzzleAgain","getRunningTasks");
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager)App.getAppContext().getSystemService(
                    Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);
            tasks = new ArrayList<>();
            for (ActivityManager.RunningTaskInfo task : runningTasks) {
                // Each task contributes the package of its top activity, in the order
                // ActivityManager returns them.
                tasks.add(task.topActivity.getPackageName());
            }
        }

        // Logs at most five entries: with 8 tasks, five names are logged and then "... (8)".
        int numTasks = 5 <= tasks.size() ? 5 : tasks.size();
        for (int i = 0; i < numTasks; i++) {
            LogUtil.log("PuzzleAgain", "    " + tasks.get(i));
        }
        if (tasks.size() > 5) {
            LogUtil.log("PuzzleAgain", "    ... (" + tasks.size() + ")");
        }

        return tasks;
    }

    public static boolean isProcessAlive(String processName) {
        if (Build.VERSION.SDK_INT >= 21) {
            // From SDK 21 the check runs against the lines returned for the "ps" command, and a
            // line counts when it ends with processName, so a longer name sharing that suffix also
            // matches.
            List<String> process = RootChecker.ShellCommand.run("ps");
            for (String each : process) {
                if (each.endsWith(processName)) {
                    LogUtil.log("process: " + each);
                    LogUtil.log(processName + " is still alive");
                    return true;
                }
            }
            LogUtil.log(processName + " is stopped");
            return false;
        }
        // Below SDK 21 an exact match against the running package names is required.
        List<String> tasks = getRunningPackages();
        for (String task : tasks) {
            if (processName.equals(task)) {
                LogUtil.log(processName + " is still alive");
                return true;
            }
        }
        LogUtil.log(processName + " is stopped");
        return false;
    }

    @TargetApi(22)
    public static ArrayList<String> getRecentPackagesByUsage() {
        ArrayList<String> recentPackages = new ArrayList<>();
        SortedMap<Long, UsageStats> sortedMap = new TreeMap<>(descendingTimeComparator);

        UsageStatsManager statsManager = (UsageStatsManager) getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
        // Queries daily buckets from time 0 to now, so every recorded package is a candidate; a
        // null result gives an empty list.
        List<UsageStats> usageStatsList = statsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
        if (usageStatsList != null) {
            for (UsageStats usageStats : usageStatsList) {
                // Keyed by last-used time, so two entries with the same time keep only the one put
                // last.
                sortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
        }

        for (Map.Entry<Long, UsageStats> entry : sortedMap.entrySet()) {
            recentPackages.add(entry.getValue().getPackageName());
        }

        return recentPackages;
    }

    public static boolean isTopActivity(String packageName) {
        boolean isTop;
        ArrayList<String> runningTasks = getRunningPackages();
        // An empty list, as when usage stats return nothing, counts as not on top.
        if (runningTasks.isEmpty()) {
            LogUtil.log("PuzzleAgain", "warning: empty running task");
            isTop = false;
        } else {
            LogUtil.log("PuzzleAgain", "isTopActivity: " + runningTasks.get(0) + " -> " + packageName.equals(runningTasks.get(0)));
            // Relies on index 0 being the most recent package, which holds for the usage-stats
            // path because of the descending sort.
            isTop = packageName.equals(runningTasks.get(0));
        }
        return isTop;
    }

    @TargetApi(21)
    public static ArrayList<String> getRunningPackagesFromProcesses() {
        ArrayList<String> tasks = new ArrayList<>();
        ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only foreground processes count, and each contributes every package it hosts.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                tasks.addAll(Arrays.asList(info.pkgList));
            }
        }
        return tasks;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, since the helpers below and the static methods depend on
        // getAppContext.
        appContext = this;

        // Saved so the new handler can pass each crash on after logging it, keeping the previous
        // handling.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                LogUtil.logException("PuzzleAgain", throwable);
                defaultExceptionHandler.uncaughtException(thread, throwable);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        RestartPrefs.init(this);

        LogConfigurator logConfigurator = LogConfigurator.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // File logging is switched on only when the debug-mode preference is set, and it must be
        // set before configure is called.
        if (preferences.getBoolean(getString(R.string.key_debug_mode), false)) {
            logConfigurator.setFileEnabled(true);
        }
        logConfigurator.configure();

       // Runs last, after preferences and logging are ready.
       AppInitializer.initialize(this);
    }
}
