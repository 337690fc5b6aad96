/*
 * Shared helpers for Robolectric tests that talk to the local wallpaper API server. apiStub starts
 * the server and routes the app's api_url to it through the remote config defaults, then uses
 * waitFor until the new value can be read. picturesShown is a condition for waitFor on a feed
 * grid. waitFor combines looper idling with real sleeps, so both main-thread work and background
 * threads make progress.
 */
package com.belnenor.wallpapers;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import apistub.WallpaperApiStub;
import unnamed.RemoteConfig;

/** Test helpers: the wallpaper API stand-in with api_url pointed at it; waiting while the main looper runs. */
public final class TestSupport {
    /**
     * Resolved against the working directory of the test run.
     */
    public static final Path TRENDING = Paths.get("../../stubs/apistub/trending.json");

    /** Starts the stand-in on a free port, serving data, and sets it as api_url through the remote config defaults. */
    public static HttpServer apiStub(Path data) throws IOException {
        // Port 0 lets the system choose a free port; the bound port is read back to build the URL.
        HttpServer server = WallpaperApiStub.start(0, data);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        FirebaseRemoteConfig config = RemoteConfig.getInstance().config;
        // Starts from the XML defaults, so every other key keeps its default and only api_url
        // changes.
        Map<String, Object> defaults = new HashMap<>(
                DefaultsXmlParser.getDefaultsFromXml(RuntimeEnvironment.getApplication(), R.xml.remote_config_defaults));
        defaults.put("api_url", url);
        // setDefaultsAsync completes later, so the value is polled rather than read at once.
        config.setDefaultsAsync(defaults);
        waitFor(() -> url.equals(config.getString("api_url")));
        return server;
    }

    /** True when the feed grid shows wallpapers and Fresco has set all their pictures. */
    public static boolean picturesShown(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            SimpleDraweeView picture = grid.getChildAt(i).findViewById(R.id.wallpaper_image);
            if (!picture.getHierarchy().hasImage()) return false;
        }
        // Checked after the loop, so an empty grid with nothing loaded yet returns false rather
        // than a vacuous true.
        return grid.getChildCount() > 0;
    }

    /** Runs the main looper (its clock too) until done holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier done) {
        // 300 rounds, each 50 ms of looper time plus 50 ms of real sleep, give about 15 s of each.
        // The sleep lets background threads run, and the idle runs what they post to the main
        // thread and advances its clock.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            LockSupport.parkNanos(50_000_000);
        }
        // Checked once more, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
