/*
 * Copies a game's live data files into a backup directory through a root shell and checks the
 * copies by size. When onPreExecute decides the game should be restarted, it opens
 * ProgressActivity. The background pass then waits until this app is on top and a configurable
 * delay has passed before copying, and relaunches the game afterwards. Callers chain setBackupInfo
 * and setBackupDirectory, and optionally setWaitTime, setMode and setShowToast, before execute.
 * The returned string id goes to deliverResult, which may toast resultMessage and then calls the
 * callback.
 */
package com.nortatia.puzzleagain;

import root.shell.tools.RootChecker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nortatia.puzzleagain.util.ArrayFormatter;
import com.nortatia.puzzleagain.util.IntArrayFormatter;
import com.nortatia.puzzleagain.util.ShellUtil;
import com.nortatia.puzzleagain.logging.LogUtil;
import com.nortatia.tosagain.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SaveTask extends AsyncTask<Void, Integer, Integer> {
    private final static String logTag = SaveTask.class.getSimpleName();

    private final SaveCallback callback;
	private final Context context;
    /**
     * Used only by logFileTimestamps.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
    private File backupDirectory = null;
    private AppInfo backupInfo = null;
    /**
     * Stays -1 until setMode is called; onPreExecute maps it to restartGame.
     */
    private int mode = -1;
    private boolean restartGame = false;
    /**
     * Minimum delay, counted from the start of the background pass, before copying when the game
     * is restarted.
     */
    private long waitTimeMs = 1000;
    /**
     * Set in onPreExecute only when restartGame is true.
     */
    private long startTime;
    private boolean showToast = false;
    private String resultMessage = null;

    public SaveTask(Context context, SaveCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Reads each live file's modification time with stat -c %Y, which prints seconds since the
     * epoch, hence the multiplication by 1000. The output is used only when there is one line per
     * file and the first line is not empty.
     */
    private void logFileTimestamps(long startTime) {
        List<String> cmds = new ArrayList<String>();
        for (int i = 0; i < backupInfo.dataFiles.size(); ++i) {
            String fname = backupInfo.dataFiles.get(i);
            cmds.add("stat -c %Y " + fname);
        }
        List<String> times = ShellUtil.runSu(cmds);
        if (times.size() != cmds.size() || (times.size() > 0 && TextUtils.isEmpty(times.get(0)))) {
            LogUtil.log(logTag, "Unable to get last modified time.");
        } else {
            LogUtil.log(logTag, "Check game files status:");
            for (int i = 0; i < times.size(); ++i) {
                // e.g. a line of 90 becomes 90000 ms.
                long t = Long.valueOf(times.get(i)) * 1000;
                LogUtil.log(logTag, "    last modified: " + dateFormat.format(new Date(t)) +
                        " (" + backupInfo.dataFiles.get(i) +")");
            }
        }
    }

    public SaveTask setWaitTime(long waitTimeMs) {
        this.waitTimeMs = waitTimeMs;
        return this;
    }

    public SaveTask setBackupInfo(AppInfo backupInfo) {
        this.backupInfo = backupInfo;
        return this;
    }

    public SaveTask setBackupDirectory(File backupDirectory) {
        this.backupDirectory = backupDirectory;
        return this;
    }
	
    /**
     * Reads restartGame, which onPreExecute sets, so it relies on AsyncTask running onPreExecute
     * first; only R.string.toast_save_completed counts as success.
     */
    protected Integer saveInBackground(Void... params) {
        LogUtil.log(logTag, "onClickSave doInBackground");
        if (!RootChecker.ShellCommand.isRooted()) {
            return R.string.toast_save_no_root;
        }
        publishProgress(0);

        if(restartGame) {
            long start = System.currentTimeMillis();
            // make sure our app is top, then wait for a while for the game to collect data
            int count = 0;
            // Polls once per second; the unknown-error id is returned when count reaches 15, on
            // the sixteenth pass, if this app never became the top activity. An interrupted sleep
            // skips that pass's count increment.
            while (true) {
                try {
                    LogUtil.log(logTag, "waiting for app closed");
                    Thread.sleep(1000);
                    if (count++ >= 15) {
                        return R.string.toast_unknown_error;
                    }
                } catch (InterruptedException e) {
                    LogUtil.log(logTag, e.getMessage());
                }
                if (App.isTopActivity(context.getPackageName())) {
                    // e.g. with waitTimeMs 3000 and this app on top after the first 1-second poll,
                    // remainingWait is about 2000, so the task sleeps 2000 ms more; with the
                    // default 1000 it is about 0 and no extra sleep happens.
                    long remainingWait = start + waitTimeMs - System.currentTimeMillis();
                    if (remainingWait > 0) {
                        try {
                            LogUtil.log(logTag, "sleep " + remainingWait + " ms to wait for game saving...");
                            Thread.sleep(remainingWait);
                        } catch (InterruptedException e) {
                        }
                    }

                    logFileTimestamps(startTime);
                    break;
                }
            }
        }

        if (!backupDirectory.exists())
            backupDirectory.mkdirs();
        LogUtil.log(logTag, "backup app data");
        List<String> cmds = new ArrayList<String>();
        for (int i = 0; i < backupInfo.dataFiles.size(); ++i) {
            // Backup i.dat holds dataFiles entry i, the same index mapping LoadTask uses to
            // restore.
            String fname = backupDirectory.getAbsolutePath() + "/" + i + ".dat";
            cmds.add(String.format("cat %s > %s", backupInfo.dataFiles.get(i), fname));
        }
        ShellUtil.runSu(cmds);

        // The game is relaunched before verification, so a failed launch is only logged and does
        // not change the result.
        if(restartGame) {
            try {
                Intent intent = context.getPackageManager().
                        getLaunchIntentForPackage(backupInfo.packageName);
                LogUtil.log(logTag, "Get launcher intent from package manager: " + intent);
                if(intent == null) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(backupInfo.packageName, backupInfo.activityName));
                }
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to
                // the front rather than stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            } catch (Exception e) {
                LogUtil.log(logTag, e.toString());
            }
        }

        publishProgress(1);
        Date time = null;
        // File.length() is 0 for a missing backup file, so sizes holds 0 for it; time ends as the
        // modification time of the highest-numbered non-empty backup.
        int sizes[] = new int[backupInfo.dataFiles.size()];
        for (int i = 0; i < backupInfo.dataFiles.size(); ++i) {
            String fname = backupDirectory.getAbsolutePath() + "/" + i + ".dat";
            File file = new File(fname);
            sizes[i] = (int)file.length();
            if (file.exists() && file.length() > 0) {
                time = new Date(file.lastModified());
            }
        }
        // A missing backup alone does not fail the save here; it is caught by the size comparison
        // unless the live file size is also 0.
        if (time != null) {
            LogUtil.log(logTag, "verify data size");
            List<Integer> chksizes = ShellUtil.listFileSizes(backupInfo.dataFiles);
            for (int i = 0; i < chksizes.size(); ++i) {
                if (chksizes.get(i) != sizes[i]) {
                    LogUtil.log(logTag, "data verification failed: expected=" + sizes[i] + " actual=" + chksizes.get(i));
                    resultMessage = context.getString(R.string.toast_load_verify_failed);
                    return R.string.toast_load_verify_failed;
                }
            }
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            resultMessage = context.getString(R.string.toast_slot_backup_time) + sdf.format(time);
            LogUtil.log(logTag, "save finished");
            return R.string.toast_save_completed;
        } else {
            resultMessage = context.getString(R.string.toast_save_failed);
            LogUtil.log(logTag, "save failed: " +
                    ArrayFormatter.arrayToString(IntArrayFormatter.toIntegerArray(sizes)));
            return R.string.toast_save_failed;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Called on the main thread from onPostExecute; the no-root and unknown-error paths leave
     * resultMessage null, so they never toast.
     */
    protected void deliverResult(Integer result) {
        if(showToast && resultMessage != null)
            App.showToast(resultMessage);
        if (result == R.string.toast_save_completed) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(result);
        }
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * Receives each progress array forwarded by onProgressUpdate on the main thread; its body is
     * empty in this class.
     */
    protected void publishStep(Integer... progress) {
    }

    @Override
    protected Integer doInBackground(Void... param) {
        return saveInBackground(param);
    }

    @Override
    protected void onPostExecute(Integer result) {
        deliverResult(result);
    }

    protected void onPreExecute() {
        LogUtil.log(logTag, "onClickSave onPreExecute");

        // && binds tighter than ||, so mode 0 always restarts, mode 1 never does, and any other
        // mode, including the default -1, restarts only when backupInfo.rootOnly is set.
        if(mode == 0 || mode != 1 && backupInfo.rootOnly) {
             restartGame = true;
        } else {
             restartGame = false;
        }

        if(restartGame) {
            // Opening ProgressActivity brings an activity of this app to the front, which the
            // background pass waits to see.
            startTime = System.currentTimeMillis();
            Intent intent = new Intent(context, ProgressActivity.class);
            intent.putExtra("SAVE", backupInfo.packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
	}

    protected void onProgressUpdate(Integer... progress) {
        publishStep(progress);
    }

    /**
     * Both methods receive the string resource id that doInBackground returned.
     */
    public interface SaveCallback {
        void onSuccess(int messageId);
        void onFailure(int messageId);
    }
}
