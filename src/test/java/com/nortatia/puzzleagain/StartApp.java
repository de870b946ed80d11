/*
 * Starts MainActivity under Robolectric with native graphics on a 360 by 640 dp mdpi screen, then
 * draws its whole window into a bitmap and writes that bitmap out as a PNG file.
 */
package com.nortatia.puzzleagain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, as Android does it when a user opens the app: the host creates App, then the
 * launcher MainActivity. The log goes to the console and the screen to target/screenshot.png.
 * Run by name: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // setupActivity takes the activity through create, start and resume and makes it visible,
        // so the decor view is laid out and has a real size before it is drawn.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        View screen = activity.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so the configured screen gives a bitmap of about 360 by 640
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the target folder must
        // already exist, as it does under Maven; otherwise FileOutputStream throws and the test
        // fails.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
