package com.telmeLix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start command (see README): does the Android host's part and no more. It puts the photos of
 * the folder named by -Dphotos into the device's Pictures folder, registers the stand-in media store
 * and the debug signature, launches the manifest's launcher activity as Android's launcher does, and
 * writes what the screen shows to a PNG whose path it prints. Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        String photos = System.getProperty("photos", "");
        File[] files = photos.isEmpty() ? new File[0] : new File(photos).listFiles();
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) Files.copy(file.toPath(), new File(pictures, file.getName()).toPath());
        }

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        Host.idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Host.pixels(screen);
        File out = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + out);
    }
}
