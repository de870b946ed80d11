/*
 * Main screen: onCreate sets the layout and toolbar, each lifecycle step is logged, and onStart
 * looks up the MainFragment from the layout and writes default preferences on the first run.
 */
package com.nortatia.puzzleagain;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.nortatia.puzzleagain.logging.LogUtil;
import com.nortatia.tosagain.R;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    private MainFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.log(TAG, "onCreate");
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        LogUtil.log(getApplicationContext().getPackageName());
    }

    @Override
    protected void onDestroy() {
        LogUtil.log(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log(TAG, "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.log(TAG, "onStart");
        // Looked up in onStart, so the field is only set once the layout from onCreate exists.
        fragment = (MainFragment)getFragmentManager().findFragmentById(R.id.fragment);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing FirstRun key reads as true, and it is written as false straight away, so the
        // defaults below are written only once and later user changes are not overwritten.
        if (prefs.getBoolean("FirstRun", true)) {
            prefs.edit().putBoolean("FirstRun", false).apply();
            // Each value goes through its own editor and apply, so every write is committed on its
            // own.
            prefs.edit().putBoolean("ForegroundDetection", true).apply();
            prefs.edit().putInt("MaxSlot", 9).apply();
            prefs.edit().putInt("SaveModePAD", 0).apply();
            prefs.edit().putInt("SaveModeTOS", 0).apply();
            prefs.edit().putInt("IconSize", 0).apply();
        }
    }
}
