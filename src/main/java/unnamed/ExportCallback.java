package unnamed;

import com.belnenor.wallpapers.ui.activities.LivePhotoExportActivity;

import java.io.File;

/** Receives an ExportTask's progress and result, and hands the finished file to the chosen app (or "SET"). */
public class ExportCallback {
    public final LivePhotoExportActivity activity;
    public final boolean gif;
    public final String appName;
    public int progress;

    public ExportCallback(LivePhotoExportActivity activity, boolean gif, String appName) {
        this.activity = activity;
        this.gif = gif;
        this.appName = appName;
    }

    public void onProgress(int percent) {
        progress = percent;
    }

    public void onFinished(String path) {
        if (!activity.isFinishing()) {
            activity.shareFile(appName, new File(path));
        }
    }
}
