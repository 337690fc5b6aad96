/*
 * Binds a caller-owned list of projects to item_project cells, whose root view is the ImageView. A
 * thumbnail missing in memory is decoded from the save folder on bind and then kept on the
 * project.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.ui.activities.MyLivePhotosActivity;
import com.motion.core.models.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Grid of the saved projects: each cell shows the project's thumbnail; a tap goes to the listener. */
public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.Holder> {
    /**
     * Read at tap time, so it may be set after the adapter is attached; while it is null, taps are
     * ignored.
     */
    public MyLivePhotosActivity.CreationListener listener;
    private final Activity activity;
    /**
     * The list is held as given, not copied, so the caller's changes show after a notify call.
     */
    private final ArrayList<Project> list;

    public ProjectAdapter(Activity activity, ArrayList<Project> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(activity.getLayoutInflater().inflate(R.layout.item_project, parent, false));
    }

    /** A project without a thumbnail in memory gets the thumb.png of its save directory. */
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Project project = list.get(position);
        // A missing file throws and is caught, and an undecodable one gives null; either way the
        // thumbnail stays null, the cell stays blank and the next bind tries again.
        if (project.thumbnail == null) {
            try (InputStream in = new FileInputStream(new File(CreationFileUtils.getSaveDirectory(project.saveName), "thumb.png"))) {
                project.thumbnail = BitmapFactory.decodeStream(in);
            } catch (IOException noThumbnail) {
            }
        }
        ((ImageView) holder.itemView).setImageBitmap(project.thumbnail);
        // The listener captures the project, not the position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onProjectSelected(project);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
