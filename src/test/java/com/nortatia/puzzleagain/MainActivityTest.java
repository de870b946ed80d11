package com.nortatia.puzzleagain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.nortatia.tosagain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarAndSettingsAndWritesDefaults() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Puzzle Again", toolbar.getTitle().toString());
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        assertNotNull(fragment.findPreference(activity.getString(R.string.key_service)));
        assertNotNull(fragment.findPreference(activity.getString(R.string.key_send_log)));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getBoolean("FirstRun", true));
        assertTrue(prefs.getBoolean("ForegroundDetection", false));
        assertEquals(9, prefs.getInt("MaxSlot", 0));
        assertEquals("9", fragment.findPreference(activity.getString(R.string.key_max_slot)).getSummary());
        assertTrue(new File(activity.getFilesDir(), "bin/busybox").canExecute());
    }
}
