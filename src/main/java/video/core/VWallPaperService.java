/*
 * Hands a chosen video to the live wallpaper system and plays it. setWallpaper writes the video
 * under KEY_VIDEO and opens the platform preview. Each engine reads that key when its surface
 * appears, so the stored value, not an intent extra, links the two. Each engine owns one
 * MediaPlayer from surface creation to surface destruction and pauses it while hidden.
 */
package video.core;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.models.VWModel;

import java.io.IOException;

import unnamed.AppUtils;
import unnamed.PrefsStore;

/** Live wallpaper that loops, muted, the video that setWallpaper stored (a file path or URL). */
public class VWallPaperService extends WallpaperService {
    public static final String KEY_VIDEO = "wallpaper_video";

    /** Stores the model's video and opens the system's live wallpaper preview of this service. */
    public static void setWallpaper(VWModel model, Activity activity) {
        PrefsStore.putString(KEY_VIDEO, model.getVideo());
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(activity, VWallPaperService.class));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the live wallpaper change action, a toast is shown in place
            // of the preview.
            AppUtils.showToast(activity.getString(R.string.app_not_found));
        }
    }

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        private MediaPlayer player;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // With nothing stored, no player is made, and onVisibilityChanged then finds player
            // null and does nothing.
            String video = PrefsStore.getString(KEY_VIDEO, null);
            if (video == null) {
                return;
            }
            player = new MediaPlayer();
            try {
                player.setSurface(holder.getSurface());
                player.setDataSource(video);
                player.setLooping(true);
                player.setVolume(0f, 0f);
                // prepare blocks until the source is ready, so start can follow directly. An
                // IOException releases the player and leaves the field null.
                player.prepare();
                player.start();
            } catch (IOException e) {
                release();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (player != null) {
                if (visible) {
                    player.start();
                } else {
                    player.pause();
                }
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            release();
        }

        private void release() {
            if (player != null) {
                player.release();
                // Nulling the field makes later visibility changes and repeated release calls skip
                // the player.
                player = null;
            }
        }
    }
}
