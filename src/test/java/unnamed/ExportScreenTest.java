/*
 * Tests the export screen for a saved project: what it shows, how sharing reuses or re-renders an
 * export, and the hand-off to set the wallpaper. open builds the small project from
 * ExportTaskTest, stores its image, clears its modified flag and passes it in the PROJECT extra.
 * tap clicks a button, blocks on the current export task if there is one, and idles the looper so
 * the result is handled. It then returns the activity started in response.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenor.wallpapers.App;
import com.belnenor.wallpapers.AppTest;
import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.ui.activities.LivePhotoExportActivity;
import com.motion.core.models.Project;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import video.core.VWallPaperService;

public class ExportScreenTest extends AppTest {
    private LivePhotoExportActivity open(int duration) throws Exception {
        Project p = ExportTaskTest.project();
        // Duration is in milliseconds; 2000 is shown as "2 seconds".
        p.duration = duration;
        CreationFileUtils.saveBitmap(p.image, p.saveName, "image.png");
        p.setModified(false);
        Intent intent = new Intent(App.getInstance(), LivePhotoExportActivity.class).putExtra("PROJECT", p);
        return Robolectric.buildActivity(LivePhotoExportActivity.class, intent).setup().get();
    }

    private Intent tap(LivePhotoExportActivity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // get() waits for the export on its background thread; without it, the intent would not
        // have been started by the time the looper is idled.
        if (a.taskExport != null) a.taskExport.get();
        ShadowLooper.idleMainLooper();
        // Null when nothing was started, as when the target app is not installed.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(LivePhotoExportActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsTheStoredProjectAndItsSettings() throws Exception {
        LivePhotoExportActivity a = open(2000);
        assertEquals(64, a.project.image.getWidth());
        // The thumb starts on previewBitmap; the without-logo button switches it to the project
        // thumbnail.
        assertSame(a.previewBitmap, ((BitmapDrawable) a.thumbView.getDrawable()).getBitmap());
        a.findViewById(R.id.btn_without_logo).performClick();
        assertSame(a.project.thumbnail, ((BitmapDrawable) a.thumbView.getDrawable()).getBitmap());
        // 64x48 is 4:3, so the default resolution reads 720x540.
        assertEquals("720x540", text(a, R.id.txResolucaoSave));
        assertEquals("2 seconds", text(a, R.id.txVideoTotalTime));
        // Progress 2 means 3 repeats, shown as "3x", and 2 s × 3 gives "6 seconds".
        a.seekRepetition.setProgress(2);
        assertEquals("3x", text(a, R.id.txLoopSave));
        assertEquals("6 seconds", text(a, R.id.txVideoTotalTime));
        // The repeat count is stored only when tracking stops: still 1 after setProgress, and 3
        // after onStopTrackingTouch.
        assertEquals(1, Project.load(a.project.id).repeatCount);
        shadowOf(a.seekRepetition).getOnSeekBarChangeListener().onStopTrackingTouch(a.seekRepetition);
        assertEquals(3, Project.load(a.project.id).repeatCount);
        a.findViewById(R.id.cb_gif).performClick();
        // Choosing GIF unchecks video and disables the repetition bar.
        assertTrue(a.cbGif.isChecked() && !a.cbVideo.isChecked() && !a.seekRepetition.isEnabled());
    }

    @Test
    public void shareRendersOnceReusesUnchangedAndRendersAgainWhenChanged() throws Exception {
        LivePhotoExportActivity a = open(200);
        Intent share = tap(a, R.id.share);
        String name = a.project.saveName;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The send intent has no package, so any app may receive it.
        assertNull(share.getPackage());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served through the app's content provider as
        // creations/<saveName>/<saveName>0.mp4.
        assertEquals("content://com.belnenor.wallpapers.provider/creations/" + name + "/" + name + "0.mp4", uri.toString());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Made with Live Wallpapers"));
        assertTrue(Project.load(a.project.id).exportedWithoutLogo);
        ExportTask first = a.taskExport;
        Intent whatsapp = tap(a, R.id.whatsapp);
        // A second share with nothing changed reuses the finished task and its file.
        assertSame(first, a.taskExport);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(uri, whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
        ((SeekBar) a.findViewById(R.id.seekResolucaoSave)).setProgress(0);
        a.findViewById(R.id.cb_gif).performClick();
        tap(a, R.id.share);
        ExportTask gif = a.taskExport;
        a.findViewById(R.id.cb_video).performClick();
        assertEquals(uri, tap(a, R.id.share).getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotSame(gif, a.taskExport);
        assertEquals(600, a.taskExport.resolution);
        // With activity checking on, an intent no installed app handles starts nothing, and the
        // screen shows its not-installed toast.
        shadowOf(App.getInstance()).checkActivities(true);
        assertNull(tap(a, R.id.instagram));
        assertEquals("The app is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setStoresTheVideoAndOpensTheChooserForTheAppsService() throws Exception {
        LivePhotoExportActivity a = open(200);
        a.findViewById(R.id.cb_gif).performClick();
        // Even with GIF checked, setting the wallpaper renders a video: the stored KEY_VIDEO path
        // ends in 0.mp4 and the file is not empty.
        Intent set = tap(a, R.id.set);
        String video = PrefsStore.getString(VWallPaperService.KEY_VIDEO, null);
        assertTrue(video, video.endsWith("0.mp4") && new java.io.File(video).length() > 0);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, set.getAction());
        ComponentName service = new ComponentName(a, VWallPaperService.class);
        assertEquals(service, set.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // Checks the manifest: the app's own WallpaperService is declared with R.xml.wallpaper as
        // its metadata.
        List<ResolveInfo> found = a.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(a.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(service.getClassName(), found.get(0).serviceInfo.name);
        assertEquals(R.xml.wallpaper, found.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
    }
}
