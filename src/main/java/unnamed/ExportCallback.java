/*
 * Bridges ExportTask to LivePhotoExportActivity. Progress opens one non-cancelable dialog, stored
 * in activity.exportSettings, and updates its percentage. The finish dismisses that dialog and
 * passes the file to activity.shareFile, or shows a toast on failure.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.ui.activities.LivePhotoExportActivity;

import java.io.File;

/**
 * Receives an ExportTask's progress, shown in the activity's exportSettings dialog, and its result: the finished
 * file goes to the chosen app (or "SET"), a failure to a toast.
 */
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
        MessageDialogFragment dialog = activity.exportSettings;
        // The first report creates the dialog with the percent in its arguments; later reports
        // reuse it.
        if (dialog == null) {
            Bundle args = new Bundle();
            args.putString("title", activity.getString(R.string.preparing));
            args.putString("message", percent + "%");
            args.putBoolean("show_progress", true);
            dialog = activity.exportSettings = new MessageDialogFragment();
            dialog.cancelable = false;
            dialog.setArguments(args);
            dialog.showDialog(activity.getSupportFragmentManager(), "export");
        }
        // The view is null until the dialog is laid out, so early text comes only from the
        // arguments.
        View view = dialog.getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.tv_message)).setText(percent + "%");
        }
    }

    public void onFinished(String path) {
        // Dismissed even when the activity is finishing, so no dialog stays behind.
        if (activity.exportSettings != null) {
            activity.exportSettings.dismissDialog();
            activity.exportSettings = null;
        }
        if (activity.isFinishing()) {
            return;
        }
        // A null path means the encode failed or the file could not be renamed into place.
        if (path != null) {
            activity.shareFile(appName, new File(path));
        } else {
            AppUtils.showToast(activity.getString(R.string.export_failed));
        }
    }
}
