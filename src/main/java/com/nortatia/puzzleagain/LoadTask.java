/*
 * Restores a game's data files from a backup directory into their live locations through a root
 * shell, then relaunches the game. Callers chain setBackupInfo and setBackupDirectory before
 * execute. onPreExecute rejects a null for either one and opens ProgressActivity. The background
 * pass checks root, validates the backup files, stops the game, copies each i.dat over dataFiles
 * entry i, compares sizes and starts the game again, returning a string resource id. onPostExecute
 * hands that id to deliverResult, which may toast resultMessage and then calls the callback.
 */
package com.nortatia.puzzleagain;

import root.shell.tools.RootChecker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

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

public class LoadTask extends AsyncTask<Void, Integer, Integer> {
    private final static String logTag = LoadTask.class.getSimpleName();

    private final LoadCallback callback;
    private final Context context;
    private String title = "Puzzle Again";
    private String progressMessage = "Saving game...";
    private File backupDirectory = null;
    private AppInfo backupInfo = null;
    private boolean showToast = false;
    /**
     * Set on every path past the root check; the no-root return leaves it null, so no toast shows
     * then even with showToast on.
     */
    private String resultMessage = null;

    public LoadTask(Context context, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Setters return this so they can be chained; both this and setBackupDirectory must be called
     * before execute, or onPreExecute throws.
     */
    public LoadTask setBackupInfo(AppInfo backupInfo) {
        this.backupInfo = backupInfo;
        return this;
    }

    public LoadTask setBackupDirectory(File backupDirectory) {
        this.backupDirectory = backupDirectory;
        return this;
    }

    /**
     * Runs on the worker thread and blocks it with sleeps while the game stops; the returned
     * string id names the outcome, and only R.string.toast_load_completed counts as success.
     */
    protected Integer loadInBackground(Void... params) {
        LogUtil.log(logTag, "onClickLoad doInBackground");
        if (!RootChecker.ShellCommand.isRooted()) {
            return R.string.toast_load_no_root;
        }
        Date time = null;
        boolean complete = true;
        // File.length() is 0 for a missing backup file, so sizes holds 0 for it. time ends up as
        // the modification time of the highest-numbered non-empty backup. If any file is missing,
        // or every file is empty, the restore is refused.
        int sizes[] = new int[backupInfo.dataFiles.size()];
        for (int i = 0; i < backupInfo.dataFiles.size(); ++i) {
            // Backup names are the index into dataFiles, so the order of that list pairs each live
            // file with its backup, e.g. entry 2 is restored from 2.dat.
            String fname = backupDirectory.getAbsolutePath() + "/" + i + ".dat";
            File file = new File(fname);
            sizes[i] = (int) file.length();
            complete &= file.exists();
            if (file.exists() && file.length() > 0)
                time = new Date(file.lastModified());
        }
        if (time != null && complete) {
            LogUtil.log(logTag, "force stop: " + backupInfo.packageName);
            // Progress values 0 to 3 mark stopping, restoring, verifying and restarting, in that
            // order.
            publishProgress(0);
            long startTime = System.currentTimeMillis();
            // The pid is looked up once before the loop, so every kill retry targets the same
            // process id.
            String pid = ShellUtil.findPid(backupInfo.packageName);
            // Strategy 0 kills by pid, 1 uses am force-stop, and any other value disables then
            // re-enables the package; strategy 0 with no pid found also falls to the
            // disable/enable branch.
            int strategy = RestartPrefs.getRestartStrategy();
            do {
                if(pid != null && strategy == 0) {
                    RootChecker.ShellCommand.execute("kill " + pid);
                } else if(strategy == 1){
                    RootChecker.ShellCommand.execute("am force-stop " + backupInfo.packageName);
                } else {
                    RootChecker.ShellCommand.execute("pm disable " + backupInfo.packageName);
                    RootChecker.ShellCommand.execute("pm enable " + backupInfo.packageName);
                }
                // kill/force-stop, wait for it to close, if not stopped, try again
                try {
                    // Checked after each stop command and before the sleep, so with 2-second
                    // sleeps the elapsed time first passes 10000 ms on about the seventh pass. On
                    // timeout the saved strategy advances 0 to 1 to 2 and wraps back to 0, so the
                    // next load tries another way to stop the game.
                    if (System.currentTimeMillis() - startTime > 10000) {
                        LogUtil.log(logTag, "timeout waiting for app closed. Try next strategy: " + strategy);
                        RestartPrefs.saveRestartStrategy(((strategy + 1) <= 2) ? (strategy + 1) : 0);
                        resultMessage = context.getString(R.string.toast_load_stop_app_timeout);
                        return R.string.toast_load_stop_app_timeout;
                    }
                    LogUtil.log(logTag, "waiting for app closed");
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    LogUtil.log(logTag, e.getMessage());
                }
            } while (App.isProcessAlive(backupInfo.packageName));

            // wait after process close and do the load
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.log(logTag, e.getMessage());
            }
            LogUtil.log(logTag, "restore data");
            publishProgress(1);
            // Each root command overwrites a live file in place with its backup, e.g. the first
            // one copies 0.dat onto the first dataFiles entry.
            List<String> cmds = new ArrayList<String>();
            for (int i = 0; i < backupInfo.dataFiles.size(); ++i) {
                String fname = backupDirectory.getAbsolutePath() + "/" + i + ".dat";
                cmds.add(String.format("cat %s > %s", fname, backupInfo.dataFiles.get(i)));
            }
            ShellUtil.runSu(cmds);
            publishProgress(2);
            LogUtil.log(logTag, "verify data size");
            // Live sizes read after the copy must equal the backup sizes recorded before the game
            // was stopped; any mismatch fails the load before the game is restarted.
            List<Integer> chksizes = ShellUtil.listFileSizes(backupInfo.dataFiles);
            for (int i = 0; i < chksizes.size(); ++i) {
                if (chksizes.get(i) != sizes[i]) {
                    LogUtil.log(logTag, "data verification failed: expected=" + sizes[i] + " actual=" + chksizes.get(i));
                    resultMessage = context.getString(R.string.toast_load_verify_failed);
                    return R.string.toast_load_verify_failed;
                }
            }
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Set before the restart, so a failed launch below replaces this message with the
            // restart-failed one.
            resultMessage = context.getString(R.string.toast_slot_backup_time) + sdf.format(time);

            // done with restore. Now restart
            LogUtil.log(logTag, "Restart " + backupInfo.packageName);
            publishProgress(3);
            try {
                Intent intent = context.getPackageManager().
                        getLaunchIntentForPackage(backupInfo.packageName);
                LogUtil.log(logTag, "Get launcher intent from package manager: " + intent);
                // Falls back to an explicit component built from packageName and activityName when
                // the package manager has no launch intent.
                if(intent == null) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(backupInfo.packageName, backupInfo.activityName));
                }
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                LogUtil.log(logTag, "Failed to restart app: " + e.toString());
                resultMessage = context.getString(R.string.toast_load_restart_failed);
                return R.string.toast_load_restart_failed;
            }
            return R.string.toast_load_completed;
        } else {
            // Reached when any backup file is missing or all are empty; the logged array shows
            // each size by index, with 0 for a missing file.
            resultMessage = context.getString(R.string.toast_load_data_incorrect);
            LogUtil.log(logTag, "backup data incorrect: " +
                    ArrayFormatter.arrayToString(IntArrayFormatter.toIntegerArray(sizes)));
            return R.string.toast_load_data_incorrect;
        }
    }

    /**
     * Called on the main thread from onPostExecute; only R.string.toast_load_completed reaches
     * onSuccess, and every other id, including the no-root one, goes to onFailure.
     */
    protected void deliverResult(Integer result) {
    	if(showToast && resultMessage != null)
            App.showToast(resultMessage);
    	if (result == R.string.toast_load_completed) {
    		callback.onSuccess(result);
    	} else {
    		callback.onFailure(result);
    	}
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    @Override
    protected Integer doInBackground(Void... param) {
        return loadInBackground(param);
    }

    @Override
    protected void onPostExecute(Integer result) {
        deliverResult(result);
    }

    /**
     * Runs on the main thread before doInBackground, so a throw here stops the task before any
     * shell command runs; ProgressActivity gets the package name under the extra key LOAD.
     */
    protected void onPreExecute() {
        LogUtil.log(logTag, "onClickLoad onPreExecute");
        if(backupInfo == null)
            throw new IllegalStateException("Cannot execute task: backupInfo is null.");
        if(backupDirectory == null)
            throw new IllegalStateException("Cannot execute task: backupDirectory is null.");
        Intent intent = new Intent(context, ProgressActivity.class);
        intent.putExtra("LOAD", backupInfo.packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Both methods receive the string resource id that doInBackground returned.
     */
    public interface LoadCallback {
        void onSuccess(int messageId);
        void onFailure(int messageId);
    }
}
