/*
 * Shows the icon and label of the package named by the "SAVE" extra, falling back to "LOAD" when
 * "SAVE" is absent. The screen stays up until the activity is paused or until 15 seconds after it
 * resumes. onResume schedules the timeout and onPause cancels it, and both paths call finish().
 */
package com.nortatia.puzzleagain;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortatia.puzzleagain.logging.LogUtil;
import com.nortatia.tosagain.R;

import java.util.Timer;
import java.util.TimerTask;

/*
    這個 Activity 做為工作中顯示, 直到暫停或是 timeout 才退出
 */
public class ProgressActivity extends Activity {

    /**
     * A cancelled Timer cannot be scheduled again. onPause cancels it and finishes the activity,
     * so it is not rescheduled.
     */
    Timer timeoutTimer = new Timer();

    TextView appNameView;
    ImageView appIconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        appIconView = (ImageView) findViewById(R.id.app_icon);
        appNameView = (TextView) findViewById(R.id.app_name);

        // Show package info
        String packageName;
        packageName = getIntent().getStringExtra("SAVE");
        if (packageName == null) {
            packageName = getIntent().getStringExtra("LOAD");
        }
        if (packageName != null) {
            PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo appInfo;
            try {
                appInfo = pm.getApplicationInfo(packageName, 0);
                appIconView.setImageDrawable(appInfo.loadIcon(pm));
                appNameView.setText(appInfo.loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // 暫停時取消計時並結束
    @Override
    protected void onPause() {
        super.onPause();
        timeoutTimer.cancel();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The task runs on the Timer's own thread after 15 * 1000 = 15000 ms.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.log("ProgressActivity", "Timeout waiting for service intent.");
                finish();
            }
        }, 15 * 1000);
    }
}
