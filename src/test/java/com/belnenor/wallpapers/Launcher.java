/*
 * Drives the app's cold start under Robolectric and records one settled frame of the home screen.
 * The single method builds the launcher intent and creates the startup provider by hand. It then
 * brings HomeActivity to resumed and blocks in TestSupport.waitFor until the feed's pictures are
 * set. Only then does it lay out and draw the window twice and write a PNG. writeText walks the
 * same decor view, so the text and the picture describe the same frame.
 */
package com.belnenor.wallpapers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenor.wallpapers.ui.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does, under Robolectric, with api_url pointed at the wallpaper API stand-in
 * (AppTest): App, then HomeActivity from the launcher intent; once the trending feed and its pictures
 * have loaded, writes target/start/home.png and the text the screen shows to target/start/home.txt.
 * Run it with the README's start command; it is not one of the tests.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher extends AppTest {
    @Test
    public void start() throws Exception {
        // Same action, category and explicit component a home screen launcher sends, so
        // HomeActivity receives the intent it would get on a device.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.belnenor.wallpapers", HomeActivity.class.getName());
        // Android creates the manifest's providers at process start (WorkManager's initializer); Robolectric does not
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.belnenor.wallpapers.androidx-startup");
        // setup() runs create, start, post-create and resume and makes the window visible; the
        // fragment's view exists only after this.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // Takes the first attached fragment as the one holding the feed list; get(0) throws if
        // none is attached.
        RecyclerView feed = home.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.feed_list);
        TestSupport.waitFor(() -> TestSupport.picturesShown(feed));
        View root = home.getWindow().getDecorView();
        // 1080x1920 px is the qualifiers' 360x640 dp at the xxhdpi factor of 3; EXACTLY imposes
        // that size whatever the views request.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The first draw can post work or start animations; advancing the main looper clock one
        // second lets these settle before the frame that is saved.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Clears the first frame so translucent parts of the second draw do not blend over it.
        bitmap.eraseColor(Color.TRANSPARENT);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter text = new PrintWriter(new File(dir, "home.txt"), "UTF-8")) {
            writeText(root, text);
        }
    }

    /**
     * Depth-first, parent before children, so lines follow the view tree's order. A view that is
     * INVISIBLE or GONE hides its whole subtree. Any TextView subclass, a Button for example,
     * counts, and empty text is skipped, so no blank lines appear.
     */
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
