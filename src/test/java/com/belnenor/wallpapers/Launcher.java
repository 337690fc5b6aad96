package com.belnenor.wallpapers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenor.wallpapers.ui.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app as Android does, under Robolectric: App, then HomeActivity from the launcher
 * intent; writes target/start/home.png and the text the screen shows to target/start/home.txt.
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.belnenor.wallpapers", HomeActivity.class.getName());
        // Android creates the manifest's providers at process start (WorkManager's initializer); Robolectric does not
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.belnenor.wallpapers.androidx-startup");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter text = new PrintWriter(new File(dir, "home.txt"), "UTF-8")) {
            writeText(root, text);
        }
    }

    private static void writeText(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
