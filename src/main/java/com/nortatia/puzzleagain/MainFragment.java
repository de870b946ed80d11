/*
 * Builds the app's settings screen from R.xml.preferences and attaches a listener to each
 * preference. Each listener either opens a system settings page, writes a value to the default
 * SharedPreferences, or starts and stops the PuzzleAgain service. onCreate loads the XML and
 * registers a local broadcast receiver so the service checkbox follows the state the service
 * reports. onActivityCreated attaches the listeners. onStart and onResume then copy the live
 * service state, the permission state and the stored values back into checkboxes and summaries.
 * Turning on debug mode may need a storage permission request, whose result callback runs the
 * debug listener again.
 */
package com.nortatia.puzzleagain;

import root.shell.tools.RootChecker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.nortatia.puzzleagain.logging.LogConfigurator;
import com.nortatia.tosagain.R;

import java.io.File;

public class MainFragment extends PreferenceFragment {

    /**
     * The tag is taken from MainActivity's simple name, so this fragment's log lines appear under
     * that class's name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set from the binder in onServiceConnected and set back to null in onServiceDisconnected.
     */
    private PuzzleAgain service;
    /**
     * These preference fields are assigned in bindPreferences, which runs from onActivityCreated.
     * onStart, onResume and onRequestPermissionsResult read them, so they rely on that call having
     * happened first.
     */
    private CheckBoxPreference serviceToggle;
    private CheckBoxPreference foregroundDetectPref;
    private CheckBoxPreference windowOverlayPref;
    private CheckBoxPreference debugModePref;

    // 綁定服務的 ServiceConnection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // The cast holds only for a binder handed out by PuzzleAgain's LocalBinder. Any other
            // IBinder here throws ClassCastException.
            PuzzleAgain.LocalBinder localBinder = (PuzzleAgain.LocalBinder) binder;
            service = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            service = null;
        }
    };

    // 接收來自 PuzzleAgain service 的 Local Broadcast 訊息
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 來自 PuzzleAgainService 的啟動狀態訊息, 連動 Switch Checkbox 狀態
            if (intent.getAction().equals("ENABLE_SERVICE")) {
                // The extra defaults to false, so an ENABLE_SERVICE broadcast without it unchecks
                // the toggle.
                boolean serviceEnabled = intent.getBooleanExtra("ENABLE_SERVICE", false);
                // A programmatic setChecked does not call serviceChangeListener. Mirroring the
                // service state here therefore never starts or stops the service a second time.
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_service));
                if (serviceEnabled) {
                    checkBoxPreference.setChecked(true);
                } else {
                    checkBoxPreference.setChecked(false);
                }
            // 保存進度的回報
            } else if (intent.getAction().equals("SAVE")) {
                String pkg = intent.getStringExtra("SAVE");
            }
        }
    };

    /**
     * Returning false rejects the change, so the checkbox stays unchecked while any precondition
     * fails. The checks run in a fixed order: root, then overlay permission, then usage access.
     * The first one that fails shows its dialog and ends the call.
     */
    private Preference.OnPreferenceChangeListener serviceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // CheckBoxPreference passes a Boolean, which is unboxed here.
            boolean enableService = (boolean) newValue;
            final Activity act = MainFragment.this.getActivity();

            if (enableService) {
                // check root
                if (!RootChecker.Su.isRooted()) {
                    // The error dialog has only an OK button that dismisses it; no settings page
                    // is offered for missing root.
                    showErrorDialog(getString(android.R.string.dialog_alert_title), getString(R.string.alert_no_root));
                    return false;
                }

                // check overlay permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getContext())) {
                        // The change has already been rejected, so after granting the permission
                        // the user must tap the toggle again.
                        showInfoDialog(getString(android.R.string.dialog_alert_title), getString(R.string.alert_no_task_permission), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The button can be pressed after the fragment has been detached.
                                // Fragment.startActivity then throws IllegalStateException, so the
                                // dialog's action runs only while the fragment is added.
                                if (isAdded()) {
                                    if (which == Dialog.BUTTON_POSITIVE) {
                                        // Native Android M permission support
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MainFragment.this.getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        });
                        return false;
                    }
                }

                // check foreground app detector
                if (App.getRunningPackages().isEmpty()) {
                    // An empty list from App.getRunningPackages is treated as missing usage
                    // access, and the positive button leads to the usage access settings.
                    showInfoDialog(getString(android.R.string.dialog_alert_title), getString(R.string.alert_no_task_permission), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (isAdded()) {
                                if (which == Dialog.BUTTON_POSITIVE) {
                                    // ACTION_USAGE_ACCESS_SETTINGS only exists from LOLLIPOP on.
                                    // On older versions the positive button just closes the
                                    // dialog.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    });
                    return false;
                }

                // If the service is already running, no second START_SERVICE intent is sent when
                // the box is checked.
                if (!App.isServiceRunning(PuzzleAgain.class)) {
                    Intent intent = new Intent(act, PuzzleAgain.class);
                    intent.putExtra("START_SERVICE", true);
                    act.startService(intent);
                }
            } else {
                // Disabling always calls stopService, and the true return lets the checkbox follow
                // the tap.
                act.stopService(new Intent(act, PuzzleAgain.class));
            }
            return true;
        }
    };


    /**
     * The tap never changes the box because the method returns false. onResume sets the box from
     * App.getRunningPackages after the user comes back from the settings page.
     */
    private Preference.OnPreferenceChangeListener foregroundChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d(TAG, "", e);
                    App.showToast(R.string.toast_usage_access_page_not_found);
                }
            }
            return false;
        }
    };


    /**
     * Like the foreground listener, this only opens the per-package overlay permission page. The
     * checkbox itself is set in onResume from Settings.canDrawOverlays.
     */
    private Preference.OnPreferenceChangeListener overlayChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Native Android M permission support
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MainFragment.this.getActivity().getPackageName()));
                startActivity(intent);
            }
            return false;
        }
    };


    /**
     * ListPreference passes its entry value as a String. It becomes the summary, is stored as an
     * int under "MaxSlot" and is broadcast as a String under "MAX_SLOT". For example, "5" gives
     * summary "5", a stored 5 and an extra "5". A non-numeric value would throw
     * NumberFormatException at Integer.valueOf.
     */
    private Preference.OnPreferenceChangeListener maxSlotChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.d(TAG, preference.getTitle() + ": " + newValue.toString());
            preference.setSummary(newValue.toString());
            // Save to default SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainFragment.this.getActivity().getApplicationContext());
            prefs.edit().putInt("MaxSlot", Integer.valueOf(newValue.toString())).apply();
            // Send local broadcast
            Intent intent = new Intent("MAX_SLOT");
            intent.putExtra("MAX_SLOT", (String) newValue);
            // The broadcast goes only to receivers registered for "MAX_SLOT" in this process's
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(MainFragment.this.getActivity()).sendBroadcast(intent);
            return true;
        }
    };


    /**
     * The entry value is an index into R.array.pref_icon_size. For example, "1" shows
     * iconSizeArray[1] as the summary and stores 1 under "IconSize". Values must lie within the
     * array's bounds.
     */
    private Preference.OnPreferenceChangeListener iconSizeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.d(TAG, preference.getTitle() + ": " + newValue.toString());
            int which = Integer.valueOf(newValue.toString());
            String[] iconSizeArray = getResources().getStringArray(R.array.pref_icon_size);
            preference.setSummary(iconSizeArray[which]);
            // Save to default SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainFragment.this.getActivity().getApplicationContext());
            prefs.edit().putInt("IconSize", which).apply();
            return true;
        }
    };


    /**
     * The value is an index into R.array.pref_save_mode and is stored under "SaveModeTOS". If the
     * service is running, the new mode is also delivered through startService with action
     * SAVE_MODE_TOS, which reaches the running instance. Otherwise only the preference is written.
     */
    private Preference.OnPreferenceChangeListener saveModeTosChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.d(TAG, preference.getTitle() + ": " + newValue.toString());
            final Activity act = MainFragment.this.getActivity();
            int which = Integer.valueOf(newValue.toString());
            String[] saveModeArray = getResources().getStringArray(R.array.pref_save_mode);
            preference.setSummary(saveModeArray[which]);
            // Save to default SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainFragment.this.getActivity().getApplicationContext());
            prefs.edit().putInt("SaveModeTOS", which).apply();
            // Send new save mode to service
            if (App.isServiceRunning(PuzzleAgain.class)) {
                Intent intent = new Intent(act, PuzzleAgain.class);
                intent.setAction("SAVE_MODE_TOS");
                // This parses the same string as which, so the extra equals the stored index.
                intent.putExtra("SAVE_MODE_TOS", Integer.parseInt(newValue.toString()));
                act.startService(intent);
            }
            return true;
        }
    };


    /**
     * This mirrors the TOS listener with the "SaveModePAD" key and the SAVE_MODE_PAD action. Both
     * lists share R.array.pref_save_mode, so an index shows the same label in either.
     */
    private Preference.OnPreferenceChangeListener saveModePadChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.d(TAG, preference.getTitle() + ": " + newValue.toString());
            final Activity act = MainFragment.this.getActivity();
            int which = Integer.valueOf(newValue.toString());
            String[] saveModeArray = getResources().getStringArray(R.array.pref_save_mode);
            preference.setSummary(saveModeArray[which]);
            // Save to default SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainFragment.this.getActivity().getApplicationContext());
            prefs.edit().putInt("SaveModePAD", which).apply();
            // Send new save mode to service
            if (App.isServiceRunning(PuzzleAgain.class)) {
                Intent intent = new Intent(act, PuzzleAgain.class);
                intent.setAction("SAVE_MODE_PAD");
                intent.putExtra("SAVE_MODE_PAD", Integer.parseInt(newValue.toString()));
                act.startService(intent);
            }
            return true;
        }
    };


    /**
     * The strategy is persisted through RestartPrefs rather than the default SharedPreferences
     * written here. onResume reads it back with RestartPrefs.getRestartStrategy to restore the
     * summary.
     */
    private Preference.OnPreferenceChangeListener restartStrategyChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int which = Integer.valueOf(newValue.toString());
            RestartPrefs.saveRestartStrategy(which);
            preference.setSummary(getResources().getStringArray(R.array.pref_restart_game_strategy_list)[which]);
            return true;
        }
    };


    /**
     * On M and later, enabling debug mode without storage permission requests it with code 1 and
     * returns false, so the box stays off. onRequestPermissionsResult then calls this listener
     * again. Disabling deletes the log file before file logging is switched off.
     */
    private Preference.OnPreferenceChangeListener debugModeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean debug = (Boolean) newValue;
            if (debug) {
                // Check permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        return false;
                    }
                }
            } else {
                // 刪除檔案
                File logFile = new File(LogConfigurator.getInstance().getLogFilePath());
                if (logFile.exists()) {
                    // The boolean from delete is not checked, so a failed delete goes unnoticed.
                    logFile.delete();
                }
            }

            // Update UI
            Preference sendLogPref = findPreference(getString(R.string.key_send_log));
            // The send-log entry is enabled only while debug mode is on, matching the initial
            // state set in bindPreferences.
            sendLogPref.setOnPreferenceClickListener(sendLogClickListener);
            sendLogPref.setEnabled(debug);

            // Start write to file
            LogConfigurator logConfigurator = LogConfigurator.getInstance();
            // The flag is set first and configure() is called afterward. Both steps run whether
            // debug mode is being turned on or off.
            logConfigurator.setFileEnabled(debug);
            logConfigurator.configure();
            return true;
        }
    };


    private Preference.OnPreferenceClickListener sendLogClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Puzzle Again Log");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + LogConfigurator.getInstance().getLogFilePath()));
            intent.putExtra(Intent.EXTRA_TEXT, "from " + Build.MODEL + " (version: " + Build.VERSION.RELEASE + ")");
            intent.setType("text/xml");
            startActivity(Intent.createChooser(intent, "Choose Email Client"));
            return true;
        }
    };


    /**
     * Listeners are attached here, after onCreate has added the preferences and before onStart
     * reads the preference fields.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    /**
     * The OK button has a null listener, so it only dismisses the dialog.
     */
    private void showErrorDialog(String title, String msg) {
        Log.d(TAG, "showErrorDialog: " + title + " - " + msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        // The window type is set after create() and before show(), because it must be set before
        // the window is added. A system alert needs the overlay permission, so without it the
        // dialog stays the screen's own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext()))
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    /**
     * OK runs the caller's listener and Cancel only dismisses the dialog. The window type is
     * chosen as in showErrorDialog.
     */
    private void showInfoDialog(String title, String msg, DialogInterface.OnClickListener positiveOnClickListener) {
        Log.d(TAG, "showInfoDialog: " + title + " - " + msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, positiveOnClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext()))
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }


    // 設定 Preferences
    private void bindPreferences() {
        // Service
        serviceToggle = (CheckBoxPreference) findPreference(getString(R.string.key_service));
        serviceToggle.setOnPreferenceChangeListener(serviceChangeListener);

        // Maximum slot
        ListPreference maxSlotPref = (ListPreference) findPreference(getString(R.string.key_max_slot));
        maxSlotPref.setOnPreferenceChangeListener(maxSlotChangeListener);

        // Icon size
        ListPreference iconSizePref = (ListPreference) findPreference(getString(R.string.key_icon_size));
        iconSizePref.setOnPreferenceChangeListener(iconSizeChangeListener);

        // Foreground application detecting
        foregroundDetectPref = (CheckBoxPreference) findPreference(getString(R.string.key_foreground_detect));
        // Below LOLLIPOP no listener is attached, and the enabled state stays whatever the XML
        // gives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            foregroundDetectPref.setEnabled(true);
            foregroundDetectPref.setOnPreferenceChangeListener(foregroundChangeListener);
        }

        // Window overlay permission
        windowOverlayPref = (CheckBoxPreference) findPreference(getString(R.string.key_window_overlay));
        // Below M the overlay preference gets no listener and keeps its XML enabled state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            windowOverlayPref.setEnabled(true);
            windowOverlayPref.setOnPreferenceChangeListener(overlayChangeListener);
        }

        // Save mode for TOS
        ListPreference saveModeTosPref = (ListPreference) findPreference(getString(R.string.key_save_mode_tos));
        saveModeTosPref.setOnPreferenceChangeListener(saveModeTosChangeListener);

        // Save mode for PAD
        ListPreference saveModePadPref = (ListPreference) findPreference(getString(R.string.key_save_mode_pad));
        saveModePadPref.setOnPreferenceChangeListener(saveModePadChangeListener);

        ListPreference strategyPref = (ListPreference) findPreference(getString(R.string.key_restart_game_strategy));
        strategyPref.setOnPreferenceChangeListener(restartStrategyChangeListener);

        // Kept as a field so onRequestPermissionsResult can replay the change on this preference.
        debugModePref = (CheckBoxPreference) findPreference(getString(R.string.key_debug_mode));
        debugModePref.setOnPreferenceChangeListener(debugModeChangeListener);

        Preference sendLogPref = findPreference(getString(R.string.key_send_log));
        sendLogPref.setOnPreferenceClickListener(sendLogClickListener);
        // The send-log entry starts enabled only if the checkbox's persisted debug state is
        // checked.
        sendLogPref.setEnabled(debugModePref.isChecked());
    }


    /**
     * Registration in onCreate and unregistration in onDestroy use this one instance, so the
     * receiver is removed from the manager it was added to.
     */
    LocalBroadcastManager localBroadcastManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Receive local broadcast from PuzzleAgainService
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("ENABLE_SERVICE");
        // Only ENABLE_SERVICE is in the filter, so statusReceiver gets no other action from this
        // registration.
        localBroadcastManager.registerReceiver(statusReceiver, filter);
    }

    @Override
    public void onDestroy() {
        localBroadcastManager.unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made in debugModeChangeListener.
        if (requestCode != 1) return;
        // Arrays are empty when the request was interrupted
        if (permissions.length == 0 || grantResults.length == 0) return;
        // Only the first entry is examined, since the request asked for a single permission.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Programmatic setChecked does not call the change listener, so it is called
                // first, as a tap does.
                if (debugModeChangeListener.onPreferenceChange(debugModePref, true))
                    debugModePref.setChecked(true);
            }
        }
    }

    /**
     * Runs again when the user returns from the usage access or overlay settings pages, so these
     * checkboxes show the permission state the pages may have changed. Because setChecked does not
     * call their listeners, no settings page reopens.
     */
    @Override
    public void onResume() {
        super.onResume();

        // check foreground application detecting status
        if (App.getRunningPackages().isEmpty()) {
            foregroundDetectPref.setChecked(false);
        } else {
            foregroundDetectPref.setChecked(true);
        }

        // Check window overlay permission status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.provider.Settings.canDrawOverlays(getContext())) {
                windowOverlayPref.setChecked(true);
            } else {
                windowOverlayPref.setChecked(false);
            }
        }

        ListPreference strategyPref = (ListPreference) findPreference(getString(R.string.key_restart_game_strategy));
        int which = RestartPrefs.getRestartStrategy();
        // The stored strategy must be a valid index into R.array.pref_restart_game_strategy_list.
        strategyPref.setSummary(getResources().getStringArray(R.array.pref_restart_game_strategy_list)[which]);
    }

    // 檢查 PuzzleAgainService 是否在執行, 並同步 UI
    @Override
    public void onStart() {
        super.onStart();

        // Is already running?
        if (App.isServiceRunning(PuzzleAgain.class)) {
            // This syncs the toggle with the actual service state each time the fragment becomes
            // visible. It works without firing serviceChangeListener.
            serviceToggle.setChecked(true);
        } else {
            serviceToggle.setChecked(false);
        }

        // Read default SharedPreferences to prepare main activity
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Read maximum slot number
        int maxSlot = prefs.getInt("MaxSlot", 9);
        ListPreference maxSlotPref = (ListPreference) findPreference(getString(R.string.key_max_slot));
        maxSlotPref.setSummary(maxSlot + "");
        // ListPreference.setValue also persists the string, so the list's own value tracks the int
        // kept under "MaxSlot".
        maxSlotPref.setValue(maxSlot + "");

        String[] saveModeArray = getResources().getStringArray(R.array.pref_save_mode);

        // Read save mode for TOS
        int saveModeTos = prefs.getInt("SaveModeTOS", 0);
        ListPreference saveModeTosPref = (ListPreference) findPreference(getString(R.string.key_save_mode_tos));
        saveModeTosPref.setSummary(saveModeArray[saveModeTos]);

        // Read save mode for PAD
        int saveModePad = prefs.getInt("SaveModePAD", 0);
        ListPreference saveModePadPref = (ListPreference) findPreference(getString(R.string.key_save_mode_pad));
        saveModePadPref.setSummary(saveModeArray[saveModePad]);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
