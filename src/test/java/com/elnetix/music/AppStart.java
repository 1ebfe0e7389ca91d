package com.elnetix.music;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the app under Robolectric through
 * ElnetixApplication and MainActivity, with the stand-in services, and writes what the screen shows to
 * target/screen.png. The agreement is never accepted here; on a first run the screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppTestSupport.startStubs();
        MainActivity a = AppTestSupport.start().get();
        AppTestSupport.waitFor(() -> false, Long.getLong("start.ms", 3000L));
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        root.draw(c);
        Dialog dlg = ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing()) {
            View d = dlg.getWindow().getDecorView();
            c.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(c);
        }
        File out = new File("target/screen.png");
        try (FileOutputStream fo = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, fo); }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
