/*
 * Holds a fixed table of the supported apps, built once when the class loads: for each one, its
 * package, the activity and shell command that start it, a flag, and the data files whose copies
 * make up one save. PuzzleAgain takes this same list as its app list, matches the foreground app
 * against it by index, and then builds backup paths from the chosen entry's package name and data
 * file list.
 */
package com.nortatia.puzzleagain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App information for supported apps.
 */
public class AppInfo
{
    /**
     * Has seven entries, added in the order below. Indices found against the service's app list
     * are used straight away to get entries from this same list object, so an entry added or
     * removed here changes which app an index points to.
     */
    public static final List<AppInfo> apps = new ArrayList<>();
    static
    {
        // The first three entries carry false in the flag, and the last four carry true. The first
        // three also share one launch activity name under different packages.
        apps.add(new AppInfo("com.madhead.tos.zh",
                "com.appsflyer.AppsFlyerOverrideActivity",
                false,
                "am start -n com.madhead.tos.zh/com.appsflyer.AppsFlyerOverrideActivity",
                Arrays.asList("/data/data/com.madhead.tos.zh/shared_prefs/com.madhead.tos.zh.xml",
                        "/data/data/com.madhead.tos.zh/shared_prefs/com.madhead.tos.zh.v2.playerprefs.xml")));
        apps.add(new AppInfo("com.madhead.tos.zh.ex",
                "com.appsflyer.AppsFlyerOverrideActivity",
                false,
                "am start -n com.madhead.tos.zh.ex/com.appsflyer.AppsFlyerOverrideActivity",
                Arrays.asList("/data/data/com.madhead.tos.zh.ex/shared_prefs/com.madhead.tos.zh.ex.xml",
                        "/data/data/com.madhead.tos.zh.ex/shared_prefs/com.madhead.tos.zh.ex.v2.playerprefs.xml",
                        "/data/data/com.madhead.tos.zh.ex/shared_prefs/com.madhead.tos.toswidget.xml")));
        apps.add(new AppInfo("com.madhead.tos.en",
                "com.appsflyer.AppsFlyerOverrideActivity",
                false,
                "am start -n com.madhead.tos.en/com.appsflyer.AppsFlyerOverrideActivity",
                Arrays.asList("/data/data/com.madhead.tos.en/shared_prefs/com.madhead.tos.en.xml",
                        "/data/data/com.madhead.tos.en/shared_prefs/com.madhead.tos.en.v2.playerprefs.xml")));
        // Each data file list is ordered: the path at position i is stored as i.dat in a slot
        // folder. For example, the third path here maps to 2.dat, so reordering the paths breaks
        // restores of existing backups.
        apps.add(new AppInfo("jp.gungho.pad",
                "jp.gungho.pad.AppDelegate",
                true,
                "am start -n jp.gungho.pad/jp.gungho.pad.AppDelegate",
                Arrays.asList("/data/data/jp.gungho.pad/files/data056.bin",
                        "/data/data/jp.gungho.pad/files/data063.bin",
                        "/data/data/jp.gungho.pad/files/data075.bin",
                        "/data/data/jp.gungho.pad/files/data078.bin")));
        apps.add(new AppInfo("jp.gungho.padHT",
                "jp.gungho.padHT.AppDelegate",
                true,
                "am start -n jp.gungho.padHT/jp.gungho.padHT.AppDelegate",
                Arrays.asList("/data/data/jp.gungho.padHT/files/data056.bin",
                        "/data/data/jp.gungho.padHT/files/data063.bin",
                        "/data/data/jp.gungho.padHT/files/data075.bin",
                        "/data/data/jp.gungho.padHT/files/data078.bin")));
        apps.add(new AppInfo("jp.gungho.padEN",
                "jp.gungho.padEN.AppDelegate",
                true,
                "am start -n jp.gungho.padEN/jp.gungho.padEN.AppDelegate",
                Arrays.asList("/data/data/jp.gungho.padEN/files/data056.bin",
                        "/data/data/jp.gungho.padEN/files/data063.bin",
                        "/data/data/jp.gungho.padEN/files/data075.bin",
                        "/data/data/jp.gungho.padEN/files/data078.bin")));
        apps.add(new AppInfo("com.madhead.chronosgate",
                "com.appsflyer.AppsFlyerOverrideActivity",
                true,
                "am start -n com.madhead.chronosgate/com.appsflyer.AppsFlyerOverrideActivity",
                Arrays.asList("/data/data/com.madhead.chronosgate/files/ReportLog",
                        "/data/data/com.madhead.chronosgate/files/Parse5",
                        "/data/data/com.madhead.chronosgate/files/Parse6")));
    }
    // Package name of the supported app
    public String packageName;
    // Activity started by the launch command
    public String activityName;
    /**
     * Set per entry by the table above.
     */
    public boolean rootOnly;
    // Shell command that starts the activity
    public String launchCommand;
    // Paths of the data files to back up
    public List<String> dataFiles;

    /**
     * Leaves every field at its default: null references and false.
     */
    AppInfo()
    {

    }

    /**
     * Stores the given list as it is, so each entry shares the list object built in the table.
     */
    AppInfo(String packageName, String activityName, boolean rootOnly, String launchCommand, List<String> dataFiles)
    {
        this.packageName = packageName;
        this.activityName = activityName;
        this.rootOnly = rootOnly;
        this.launchCommand = launchCommand;
        this.dataFiles = dataFiles;
    }
}
