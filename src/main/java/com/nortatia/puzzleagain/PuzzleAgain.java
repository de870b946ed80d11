/*
 * Runs as a service that puts a draggable floating overlay over other apps and uses it to back up
 * and restore the data files of whichever supported app is in the foreground, using numbered slot
 * folders under the service's files directory. onCreate builds the overlay, sets the data
 * directory and app list, and listens for local "MAX_SLOT" broadcasts. onStartCommand stops the
 * service when no root shell is available; otherwise it may move the service to the foreground and
 * applies the configured slot limit. Each save or load disables the overlay controls and looks up
 * the running app's index in the app list. It then passes the app entry and the current slot
 * folder to a SaveTask or LoadTask, whose callbacks enable the controls again. The slot counter is
 * shared by the slot button, the long-press handlers and every backup path.
 */
package com.nortatia.puzzleagain;

import root.shell.tools.RootChecker;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nortatia.puzzleagain.logging.LogUtil;
import com.nortatia.tosagain.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PuzzleAgain extends Service implements Handler.Callback
{
    /**
     * Returned by onBind, so bound clients can reach this service instance directly.
     */
    public class LocalBinder extends Binder
    {
        PuzzleAgain getService()
        {
            return PuzzleAgain.this;
        }
    }

    private static final String TAG = PuzzleAgain.class.getSimpleName();
    private LocalBinder binder = new LocalBinder();
    private WindowManager windowManager;
    private RelativeLayout floatingView;
    private LinearLayout menuLayout;
    private ImageView floatingImage;
    /**
     * The current slot, counting from 1 and cycling from 1 to maxSlot. It names the backup
     * subfolder used for every save and load.
     */
    private int slot = 1;
    /**
     * Defaults to 9 and is replaced only by a positive "MaxSlot" preference in updateSlotIndex.
     */
    private int maxSlot = 9;
    /**
     * Pixels kept between the overlay's starting x position and the right edge of the screen; on a
     * screen 1080 pixels wide, the overlay starts at x = 1030.
     */
    private int xOffset = 50;
    private boolean busy = false;
    public String dataDir;
    public List<AppInfo> appList;

    /**
     * Does the same as onClickSave with foreground detection forced on, except that it swaps save
     * modes 0 and 1. Any other mode, including -1 for an unknown app, is passed on unchanged. For
     * example, a stored mode of 1 saves with mode 0.
     */
    private View.OnLongClickListener saveLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            LogUtil.log(TAG, "onLongClickSave");
            // Disable the controls while the save runs.
            setControlsEnabled(false);

            // Returns -1 when no foreground app matches an entry in the app list.
            int runningIndex = App.findRunningTaskIndex(appList);
            if (runningIndex == -1)
            {
                // The running activity could not be
                // found to match our supported apps.
                LogUtil.log(TAG, "no support activity running");
                App.showToast(getResources().getString(R.string.toast_save_app_not_found));
                setControlsEnabled(true);
            }
            else
            {
                // The running activity was found, get
                // the current configured save mode and
                // call saveSlot().
                AppInfo runningApp = appList.get(runningIndex);
                int saveMode = readSaveMode(runningApp);
                // A long press swaps save modes 0 and 1.
                if (saveMode == 1)
                {
                    saveMode = 0;
                }
                else if (saveMode == 0)
                {
                    saveMode = 1;
                }
                saveSlot(runningApp, saveMode);
            }
            return true;
        }
    };

    /**
     * Shows when the current slot's backup was made, but only for a supported app in the
     * foreground whose slot holds every expected file. In every other case it shows the "no data"
     * toast.
     */
    private View.OnLongClickListener indexLongClickListener = new Button.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            LogUtil.log(TAG, "onLongClickIndex");

            int runningIndex = App.findRunningTaskIndex(appList);
            if (runningIndex != -1)
            {
                AppInfo runningApp = appList.get(runningIndex);
                if (hasBackup(runningApp))
                {
                    // The time shown is the last modified time of 0.dat alone. dataDir already
                    // ends with a slash, so a slash is needed only after the package name.
                    File firstBackupFile = new File(dataDir + runningApp.packageName + "/" + slot + "/0.dat");
                    if (firstBackupFile.exists())
                    {
                        Date date = new Date(firstBackupFile.lastModified());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Toast.makeText(floatingView.getContext(), getResources().getString(R.string.toast_slot_backup_time) + sdf.format(date), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
            }
            Toast.makeText(floatingView.getContext(), getResources().getString(R.string.toast_slot_no_data), Toast.LENGTH_SHORT).show();
            return true;
        }
    };

    /**
     * Both callbacks enable the controls again, so a save that fails still leaves the overlay
     * usable.
     */
    private void saveSlot(AppInfo info, int mode)
    {
        SaveTask saveTask = new SaveTask(this, new SaveTask.SaveCallback()
        {
            @Override
            public void onSuccess(int time)
            {
                LogUtil.log(TAG, "onSaveFinished");
                setControlsEnabled(true);
            }
            @Override
            public void onFailure(int errId)
            {
                LogUtil.log(TAG, "onSaveFailed");
                setControlsEnabled(true);
            }
        });
        // info is null only when onClickSave runs with foreground detection turned off.
        if (info != null)
        {
            // App info for the running activity is known,
            // so back up into its folder for the current slot.
            saveTask.setBackupInfo(info);
            // This is the same slot folder that hasBackup and onClickLoad read from.
            saveTask.setBackupDirectory(new File(String.format("%s/%s/%d/",
                    dataDir, info.packageName, slot)));
            saveTask.setWaitTime(RestartPrefs.getMinPauseWaitTime());
            saveTask.setShowToast(true);
            saveTask.setMode(mode);
            saveTask.execute();
        }
        else
        {
            // No app info available: run the task
            // without backup info, folder or wait time.
            saveTask.setShowToast(true);
            saveTask.setMode(mode);
            saveTask.execute();
        }
    }

    /**
     * Chooses the preference key by a substring of the package name. Packages matching neither
     * prefix, such as the last table entry, get -1, and a matching package with no stored value
     * also gets -1.
     */
    private int readSaveMode(AppInfo info)
    {
        int saveMode = -1;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (info.packageName.contains("com.madhead.tos"))
        {
            saveMode = sharedPref.getInt("SaveModeTOS", saveMode);
        }
        else if (info.packageName.contains("jp.gungho.pad"))
        {
            saveMode = sharedPref.getInt("SaveModePAD", saveMode);
        }
        return saveMode;
    }

    private void createFloatingView()
    {
        // windowManager is kept in a field because drags and onDestroy update or remove the
        // overlay through it.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        // Retrieve display metrics for the position and the drag threshold
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Set the position of the floating view
        int windowType = WindowManager.LayoutParams.TYPE_PHONE;
        // Uses TYPE_TOAST on API levels 19 to 22 and TYPE_PHONE on every other level.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            windowType = WindowManager.LayoutParams.TYPE_TOAST;
        }
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = metrics.widthPixels - xOffset;
        params.y = 0;

        // Gesture settings
        final float touchSlop = 0.1f * metrics.xdpi + 0.1f * metrics.ydpi;

        floatingView = (RelativeLayout) inflater.inflate(R.layout.floating_view, null);
        menuLayout = (LinearLayout) floatingView.findViewById(R.id.startupMenu);
        floatingImage = (ImageView) floatingView.findViewById(R.id.startupImage);
        floatingImage.setAlpha(0.9f);

        // Dragging moves the floating view, a short tap toggles the menu
        try
        {
            floatingImage.setOnTouchListener(new View.OnTouchListener()
            {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                private long downTime;
                private boolean isMovement = false;
                private Handler handler = new Handler();
                private Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                };

                boolean isDragging(float rawX, float rawY, float touchDownX, float touchDownY)
                {
                    // Uses the sum of the horizontal and vertical distances, not the straight-line
                    // distance. A move of 50 pixels across and 40 down is 90, which passes an
                    // 80-pixel threshold.
                    return Math.abs(rawX - touchDownX) + Math.abs(rawY - touchDownY) > touchSlop;
                }

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean result = false;
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Moves are applied as deltas from the window and finger positions
                            // recorded here.
                            downTime = System.currentTimeMillis();
                            isMovement = false;
                            // The starting window position and finger position are recorded here
                            // because each move is applied as a delta from them.
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            handler.postDelayed(runnable, 1000L);
                            result = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            // A press counts as a tap only when it did not drag and ended within
                            // 1000 ms; a longer press that stays still changes nothing.
                            if (!isMovement && (System.currentTimeMillis() - downTime < 1000L))
                            {
                                View menu = floatingView.findViewById(R.id.startupMenu);
                                if (menu.getVisibility() == View.VISIBLE)
                                {
                                    menu.setVisibility(View.GONE);
                                }
                                else
                                {
                                    menu.setVisibility(View.VISIBLE);
                                }

                            }
                            result = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Once a drag has started, every later move follows the finger, even
                            // back inside the threshold, until the next press.
                            if (isMovement || isDragging(event.getRawX(), event.getRawY(), initialTouchX, initialTouchY))
                            {
                                // For example, if the window started at x = 1030 and the finger
                                // moved from 500 to 450, the new x is 980.
                                params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                windowManager.updateViewLayout(floatingView, params);
                                isMovement = true;
                                handler.removeCallbacks(runnable);
                            }
                            result = true;
                            break;
                    }
                    return result;
                }
            });
        }
        catch (Exception ex)
        {
        }

        // Only long-press listeners are attached in this method.
        Button saveButton = (Button) floatingView.findViewById(R.id.buttonSave);
        saveButton.setOnLongClickListener(saveLongClickListener);

        Button slotButton = (Button) floatingView.findViewById(R.id.buttonIndex);
        slotButton.setText("" + slot);
        slotButton.setOnLongClickListener(indexLongClickListener);

        // The menu starts hidden, and the first tap on the image shows it.
        floatingView.findViewById(R.id.startupMenu).setVisibility(View.GONE);
    	windowManager.addView(floatingView, params);
    }

    private void initPaths()
    {
        // The trailing slash lets other code append a package name directly, as hasBackup and the
        // index long press do.
        dataDir = this.getFilesDir().getAbsolutePath() + "/";

        // Initialize the package list
        appList = AppInfo.apps;
    }

    /**
     * onStartCommand calls this only after the same availability check has passed there. On
     * success it records "RootTest" as true; on failure it shows an alert and shuts the service
     * down.
     */
    private void checkRoot()
    {
        if (RootChecker.ShellCommand.isAvailable())
        {
            LogUtil.log(TAG, "checkCompatibility SUCCESS");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPref != null)
            {
                sharedPref.edit().putBoolean("RootTest", true).apply();
            }
        }
        else
        {
            LogUtil.log(TAG, "checkCompatibility FAIL");
            showDialog(getString(android.R.string.dialog_alert_title), getString(R.string.alert_root_compatibility_fail));
            dismissService();
        }
    }

    /**
     * A missing or zero "MaxSlot" value leaves the limit unchanged. Otherwise the current slot is
     * clamped to it; for example, slot 7 becomes 5 when the limit drops to 5. The null check makes
     * this do nothing after onDestroy has removed the overlay.
     */
    private void updateSlotIndex()
    {
        LogUtil.log(TAG, "updateSlotIndex");
        if (floatingView != null)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            int number = sharedPref.getInt("MaxSlot", 0);
            LogUtil.log(TAG, "slot number = " + number);
            // When a valid maximum slot number is available,
            // update the current index if it happens to be
            // greater than the new maximum.
            if (number > 0)
            {
                maxSlot = number;
                if (slot > maxSlot)
                {
                    slot = maxSlot;
                }
                Button index = (Button) floatingView.findViewById(R.id.buttonIndex);
                index.setText("" + slot);
            }
        }
    }

    /**
     * The "ENABLE_SERVICE" broadcast carries false so that local listeners can reflect that the
     * service has stopped.
     */
    private void dismissService()
    {
        // Prevent any further save/load operations being performed when shutting down
        setControlsEnabled(false);
        // Broadcast locally that the service is disabled
        Intent local = new Intent("ENABLE_SERVICE");
        local.putExtra("ENABLE_SERVICE", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
        // Take the service out of foreground mode and stop it
        stopForeground(true);
        stopSelf();
    }

    /**
     * onCreate registers this receiver for "MAX_SLOT" only.
     */
    private BroadcastReceiver slotReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("START_SERVICE"))
            {
                intent.getBooleanExtra("START_SERVICE", false);
                // Leave foreground mode and stop the service
                stopForeground(true);
                stopSelf();
            }
            else if (intent.getAction().equals("MAX_SLOT"))
            {
                updateSlotIndex();
            }
        }
    };

    /**
     * Returns before touching the close button, so neither that button nor anything inside it is
     * disabled or enabled. This keeps close usable while the controls are switched off.
     */
    public void setViewsEnabled(View v, boolean enabled)
    {
        if (v == null)
        {
            return;
        }
        if (v.getId() == R.id.buttonClose)
        {
            return;
        }
        v.setEnabled(enabled);
        v.setFocusable(enabled);
        if (v instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                setViewsEnabled(parent.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The TYPE_SYSTEM_ALERT window type lets the dialog appear from a service, which has no
     * activity window to attach it to.
     */
    public void showDialog(String title, String message)
    {
        LogUtil.log(TAG, "showDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * Does nothing once the overlay is gone. The image is re-enabled afterwards because, as a
     * descendant, it is switched off with the rest.
     */
    public void setControlsEnabled(boolean enabled)
    {
        if (floatingView == null)
        {
            return;
        }
        // Walks the overlay's children but not the root layout itself, which keeps its own enabled
        // state.
        for (int i = 0; i < floatingView.getChildCount(); i++)
        {
            setViewsEnabled(floatingView.getChildAt(i), enabled);
        }
        // The floating image always stays usable
        floatingImage.setEnabled(true);
        floatingImage.setFocusable(true);
    }

    /**
     * Returns true only if i.dat exists for every index from 0 to the number of data files minus
     * one. Extra files in the folder are ignored, and an entry with no data files always counts as
     * backed up.
     */
    public boolean hasBackup(AppInfo info)
    {
        // Backup files are stored as <dataDir><package>/<slot>/<index>.dat
        boolean result = true;
        String dataFolder = dataDir + info.packageName + "/" + slot + "/";
        for (int i = 0; i < info.dataFiles.size(); i++)
        {
            File file = new File(dataFolder + i + ".dat");
            if (!file.exists())
            {
                result = false;
                break;
            }
        }
        return result;
    }
    
    /**
     * Reports every message as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            default:
                return false;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public void onClickClose(View v)
    {
        LogUtil.log(TAG, "onClickClose");
        dismissService();
    }

    /**
     * Cycles through the slots; with the default limit, slot 9 wraps to 1. No backup files are
     * read or changed here.
     */
    public void onClickIndex(View v)
    {
        Button index = (Button) floatingView.findViewById(R.id.buttonIndex);
        slot++;
        if (slot > maxSlot)
        {
            slot = 1;
        }
        index.setText("" + slot);
    }

    /**
     * Unlike a save, a load always needs a supported app in the foreground, whatever the
     * foreground detection setting says. It also needs a complete backup in the current slot
     * before a LoadTask is started.
     */
    public void onClickLoad(View v)
    {
        LogUtil.log(TAG, "onClickLoad");
        // Disable the controls while the load runs.
        setControlsEnabled(false);

        int runningIndex = App.findRunningTaskIndex(appList);
        if (runningIndex == -1)
        {
            // The running activity could not be
            // found to match our supported apps.
            LogUtil.log(TAG, "no support activity running.");
            Toast.makeText(floatingView.getContext(), getResources().getString(R.string.toast_load_app_not_found), Toast.LENGTH_SHORT).show();
            setControlsEnabled(true);
        }
        else
        {
            // The running activity was found; load only
            // if the current slot holds backup data for it.
            AppInfo runningApp = appList.get(runningIndex);
            if (!hasBackup(runningApp))
            {
                LogUtil.log(TAG, "no backup could be restored");
                Toast.makeText(floatingView.getContext(), getResources().getString(R.string.toast_load_no_backup), Toast.LENGTH_SHORT).show();
                setControlsEnabled(true);
            }
            else
            {
                LoadTask loadTask = new LoadTask(this, new LoadTask.LoadCallback()
                {
                    @Override
                    public void onSuccess(int size)
                    {
                        LogUtil.log(TAG, "onLoadFinished");
                        setControlsEnabled(true);
                    }
                    @Override
                    public void onFailure(int errId)
                    {
                        // errId is treated as a string resource id and turned into readable text
                        // for the log.
                        LogUtil.log(TAG, "onLoadFailed: " + getString(errId));
                        setControlsEnabled(true);
                    }
                });
                loadTask.setBackupInfo(runningApp);
                loadTask.setBackupDirectory(new File(String.format("%s/%s/%d/",
                        dataDir, runningApp.packageName, slot)));
                loadTask.setShowToast(true);
                loadTask.execute();
            }
        }
    }

    public void onClickSave(View v)
    {
        LogUtil.log(TAG, "onClickSave");
        // Disable the controls while the save runs.
        setControlsEnabled(false);

        // If foreground detection is enabled, try to
        // find the currently running supported app.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Foreground detection is on by default when the preference has never been set.
        boolean foregroundDetection = sharedPref.getBoolean("ForegroundDetection", true);
        if (foregroundDetection)
        {
            int runningIndex = App.findRunningTaskIndex(appList);
            if (runningIndex == -1)
            {
                // The running activity could not be
                // found to match our supported apps.
                LogUtil.log(TAG, "no support activity running");
                App.showToast(getResources().getString(R.string.toast_save_app_not_found));
                setControlsEnabled(true);
            }
            else
            {
                // The running activity was found, get
                // the current configured save mode and
                // call saveSlot().
                AppInfo runningApp = appList.get(runningIndex);
                int saveMode = readSaveMode(runningApp);
                saveSlot(runningApp, saveMode);
            }
        }
        else
        {
            // Foreground detection is disabled, so save
            // without app info.
            saveSlot(null, -1);
        }
    }

    /**
     * The overlay is created before the paths are set, so dataDir and appList are still unset
     * until onCreate returns.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Create floating view
        createFloatingView();
        // Set default paths
        initPaths();
        // Register to receive local messages
        IntentFilter filter = new IntentFilter();
        filter.addAction("MAX_SLOT");
        LocalBroadcastManager.getInstance(this).registerReceiver(slotReceiver, filter);
        // Create a handler with this service as its callback
        new Handler(this);
    }
    
    /**
     * Sets floatingView to null after removing it, which makes setControlsEnabled and
     * updateSlotIndex do nothing afterwards.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LogUtil.log(TAG, "onDestroy");

        if (floatingView != null)
        {
            windowManager.removeView(floatingView);
            floatingView = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(slotReceiver);
        stopForeground(true);
    }

    /**
     * Returns START_STICKY normally and START_NOT_STICKY when there is no root shell. A sticky
     * restart can pass a null intent, which is why the intent is checked before the
     * "START_SERVICE" extra is read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        DateFormat df = DateFormat.getDateTimeInstance();
        int result = START_STICKY;
        LogUtil.log(TAG, "Received start id " + startId + ": " + intent);
        LogUtil.log(TAG, "time: " + df.format(new Date()));

        // Do not allow the service to run if the user has no root
        if (!RootChecker.ShellCommand.isAvailable())
        {
            showDialog(getString(android.R.string.dialog_alert_title), getString(R.string.alert_no_root));

            // Broadcast locally that the service is disabled
            Intent local = new Intent("ENABLE_SERVICE");
            local.putExtra("ENABLE_SERVICE", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(local);
            stopSelf();
            result = START_NOT_STICKY;
        }
        else
        {
            // Verify whether the rooted device is compatible
            // with this app and alert the user accordingly
            checkRoot();
            // When asked to start, run in the foreground
            // with a notification
            if (intent != null && intent.getBooleanExtra("START_SERVICE", false))
            {
                // floatingView was created in onCreate, which runs before this method.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(floatingView.getContext());
                builder.setContentTitle(getResources().getString(R.string.app_name))
                       .setContentText(getResources().getString(R.string.notification_summary))
                       .setSmallIcon(R.drawable.ic_launcher);
                // Lowest notification priority
                if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT)
                {
                    // PRIORITY_MIN is applied only on API level 16 and above.
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                }
                startForeground(1, builder.build());
            }
            // Apply the configured maximum slot number
            updateSlotIndex();
        }
        return result;
    }
}
