/*
 * Runs an Android image-animation editor screen. It turns a gallery image into a new project, or
 * reopens a saved one, and then lets the user place scores (points with arrows) and paint or erase
 * a mask by touch, with undo, redo and playback. A picked image's URI is stored in
 * onActivityResult and loaded by ImageLoadTask once fragments resume. ImageLoadTask decodes,
 * downsamples, rotates and saves the image, then hands the new Project to openProject, which
 * resets the editor and runs ProjectLoadTask. Only when that task succeeds does pendingProject
 * become project, projectLoaded become true and the shared RenderSession get bound. The
 * projectLoaded flag gates every touch, click and redraw, and each touch edit updates the project,
 * the session's score store and the edit history together before renderEdits repaints a fresh
 * composite.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.belnenor.wallpapers.R;
import com.motion.core.models.Project;
import com.motion.core.models.Score;
import com.motion.core.views.MagnifierImageView;
import com.motion.core.views.ZoomImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Several fields used here, such as imageView, editorState, editHistory, progressView,
 * magnifierView and toolbarLayout, are never assigned in this class and are dereferenced without
 * null checks, so they must be set before any callback or task below runs.
 */
public abstract class EditorActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Decodes the picked image off the main thread and builds a new Project from it. The activity
     * is held only through a WeakReference, and each phase rechecks that it is still present and
     * not finishing.
     */
    public static class ImageLoadTask extends AsyncTask<Uri, Void, Project> {
        public WeakReference<EditorActivity> activityRef;

        public ImageLoadTask(EditorActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Project doInBackground(Uri... uris) {
            EditorActivity activity = activityRef.get();
            Project project = null;
            // If the activity is gone or finishing, nothing is decoded and the task returns null.
            if (activity != null && !activity.isFinishing()) {
                Uri selectedImageUri = uris[0];
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads outWidth and outHeight without allocating pixels. That
                // pass consumes the stream, so the real decode below opens a second stream on the
                // same URI.
                options.inJustDecodeBounds = true;
                try {
                    InputStream openInputStream = activity.getContentResolver().openInputStream(selectedImageUri);
                    BitmapFactory.decodeStream(openInputStream, null, options);
                    openInputStream.close();
                    int outWidth = options.outWidth;
                    int outHeight = options.outHeight;
                    // maxSize is the longer side capped at 1080. For example, 4000x3000 gives
                    // 1080, while 800x600 gives 800 and so takes the sampleSize 1 branch.
                    int maxSize = outWidth > outHeight ? outWidth : outHeight;
                    if (maxSize > 1080) {
                        maxSize = 1080;
                    }
                    Paint defaultPaint = CreationFileUtils.defaultPaint;
                    // Power-of-two sample size that keeps the halved sides at least maxSize
                    int sampleSize;
                    if (outHeight <= maxSize && outWidth <= maxSize) {
                        sampleSize = 1;
                    } else {
                        int halfHeight = outHeight / 2;
                        int halfWidth = outWidth / 2;
                        // Empty-bodied loop that doubles sampleSize until either halved side would
                        // drop below maxSize, so the shorter side decides. For 4000x3000 with
                        // maxSize 1080: at 1, 2000 and 1500 both reach 1080, so it becomes 2; at
                        // 2, 1000 is below 1080, so it stops at 2 and the decode yields about
                        // 2000x1500.
                        for (sampleSize = 1; halfHeight / sampleSize >= maxSize && halfWidth / sampleSize >= maxSize; sampleSize *= 2) {
                        }
                    }
                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;
                    // Full-colour decode with dithering and density scaling turned off, so the
                    // result is the source size divided by sampleSize rather than being rescaled
                    // for screen density.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inDither = false;
                    options.inScaled = false;
                    InputStream imageStream = activity.getContentResolver().openInputStream(selectedImageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    // The project code is the app's project-name string with spaces removed, an
                    // underscore and a random integer from 0 to 999999. It names the saved image's
                    // location and the Project.
                    String projectCode = activity.getResources().getString(R.string.project_name).replace(" ", "") + "_" + ((int) (Math.random() * 1000000.0d));
                    String[] columns = {"orientation"};
                    // Reads the MediaStore "orientation" column for the URI. When no row comes
                    // back, orientation is -1 and the bitmap is left unrotated.
                    Cursor cursor = activity.getContentResolver().query(selectedImageUri, columns, null, null, null);
                    int orientation;
                    if (cursor != null && cursor.moveToFirst()) {
                        orientation = cursor.getInt(cursor.getColumnIndex(columns[0]));
                    } else {
                        orientation = -1;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    imageStream.close();
                    // Only a positive orientation rotates. A 90 turns a 2000x1500 bitmap into
                    // 1500x2000 with filtering.
                    if (orientation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(orientation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    // The rotated bitmap is saved as image.png under the project code. The Project
                    // then receives a separate mutable ARGB_8888 copy, so drawing on the project
                    // image leaves the saved bitmap object untouched.
                    CreationFileUtils.saveBitmap(bitmap, projectCode, "image.png");
                    Project created = new Project(projectCode, bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    created.setMaxSize(maxSize);
                    created.setModified(false);
                    // Adds the new project's id under the "all_projects" preference key.
                    PrefsStore.addValue("all_projects", String.valueOf(created.id));
                    project = created;
                } catch (Exception e) {
                    // Loading failed; a null project is reported in onPostExecute
                }
            }
            return project;
        }

        /**
         * Runs on the main thread before decoding. It marks the editor as not loaded so touches
         * and the play button are ignored, and it empties the edit history left by the previous
         * project.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            EditorActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.projectLoaded = false;
                activity.editHistory.clear();
                EditorListener listener = activity.listener;
                if (listener != null) {
                    listener.onLoadStarted();
                }
            }
        }

        /**
         * projectOpened stays true only when the activity is alive and a project was built. On
         * success, openProject starts ProjectLoadTask, so the listener hears onLoadFinished(true)
         * before the project is actually ready. The listener is still told about a failure when
         * the activity is finishing but still referenced.
         */
        @Override
        public void onPostExecute(Project project) {
            super.onPostExecute(project);
            EditorActivity activity = activityRef.get();
            boolean projectOpened = true;
            if (activity != null && !activity.isFinishing()) {
                if (project != null) {
                    activity.openProject(project);
                } else {
                    Toast.makeText(AppContext.context, activity.getString(R.string.load_image_fail), Toast.LENGTH_LONG).show();
                    projectOpened = false;
                }
            } else {
                projectOpened = false;
            }
            if (activity != null) {
                EditorListener listener = activity.listener;
                if (listener != null) {
                    listener.onLoadFinished(projectOpened);
                }
            }
        }
    }

    /**
     * Checks in the background that a project has its images, then installs the project into the
     * editor and the shared RenderSession on the main thread.
     */
    public static class ProjectLoadTask extends AsyncTask<Project, Void, Boolean> {
        public WeakReference<EditorActivity> activityRef;

        public ProjectLoadTask(EditorActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Project... projects) {
            Project project = projects[0];
            // Short-circuit order matters: loadOriginalImage runs only when originalImage is still
            // null. A null project or a null image yields false without touching the disk.
            return project != null && project.image != null && (project.originalImage != null || project.loadOriginalImage());
        }

        /**
         * While checking, the status text shows the loading string and the progress view ignores
         * taps.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                EditorActivity editorActivity = activityRef.get();
                String loading = activityRef.get().getString(R.string.loading);
                editorActivity.progressView.setClickable(false);
                editorActivity.statusText.setText(loading);
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (activityRef.get() != null) {
                EditorActivity activity = activityRef.get();
                if (success.booleanValue()) {
                    activity.progressView.setClickable(false);
                    // pendingProject becomes project only here. Until then, project still refers
                    // to whatever was open before.
                    activity.project = activity.pendingProject;
                    activity.projectLoaded = true;
                    if (activity.listener != null) {
                        activity.listener.onProjectReady(success.booleanValue());
                    }
                    activity.editorState.setEditingEnabled(true);
                    Bitmap bitmap = activity.pendingProject.maskBitmap;
                    if (bitmap != null) {
                        // The project stores its mask at project resolution, and this divides by
                        // scale to get editing resolution. With scale 2, a 1000x800 mask becomes
                        // 500x400. updateProjectBitmap applies the reverse multiplication.
                        activity.editorState.setMaskBitmap(Bitmap.createScaledBitmap(bitmap, Math.round(((float) bitmap.getWidth()) * (1.0f / activity.pendingProject.scale)), Math.round(((float) activity.pendingProject.maskBitmap.getHeight()) * (1.0f / activity.pendingProject.scale)), true));
                    }
                    activity.controlsLayout.setVisibility(View.VISIBLE);
                    Project project = activity.project;
                    // RenderSession.instance is a static session reused across projects.
                    // renderSession points at it, and its renderListener is replaced so render
                    // callbacks reach this activity.
                    if (RenderSession.instance == null) {
                        RenderSession.instance = new RenderSession(project);
                    } else {
                        RenderSession.instance.setProject(project);
                    }
                    (activity.renderSession = RenderSession.instance).renderListener = new RenderListener(activity);
                    activity.renderEdits();
                    // Remembers this project's id as the last one opened.
                    PrefsStore.getPrefs().edit().putLong("last_opened_project_id", activity.pendingProject.id).apply();
                } else if (activity.pendingProject != null) {
                    activity.pendingProject.recycle();
                }
                // Runs after both outcomes: the progress view becomes tappable again and shows the
                // prompt to start.
                EditorActivity editorActivity = activityRef.get();
                String clickToStart = activityRef.get().getString(R.string.click_here_to_start);
                editorActivity.progressView.setClickable(true);
                editorActivity.statusText.setText(clickToStart);
            }
        }
    }

    /**
     * For an image load, callbacks arrive in this order: onLoadStarted, onReset (from resetEditor
     * inside openProject), onLoadFinished, then onProjectReady once ProjectLoadTask succeeds.
     */
    public interface EditorListener {
        void onProjectReady(boolean loaded);

        void onLoadFinished(boolean opened);

        void onLoadStarted();

        void onDiscard();

        void onReset();
    }

    public ZoomImageView imageView;
    public EditorState editorState;
    public Project project;
    /**
     * Gates onClick, onTouch and renderEdits. It turns true only in ProjectLoadTask's success path
     * and false on every reset or new image load.
     */
    public boolean projectLoaded = false;
    public EditHistory editHistory;
    public ImageView zoomHintIcon;
    public View progressView;
    public TextView statusText;
    public ImageView playIcon;
    public EditorListener listener;
    public ConstraintSet constraintSetRight = new ConstraintSet();
    public ConstraintSet constraintSetLeft = new ConstraintSet();
    public AnimatedVectorDrawableCompat playDrawable;
    public AnimatedVectorDrawableCompat pauseDrawable;
    public ConstraintLayout toolbarLayout;
    public ConstraintLayout controlsLayout;
    /**
     * Project currently being checked by ProjectLoadTask. It is promoted to project on success.
     */
    public Project pendingProject;
    /**
     * Set to true whenever playback is started from the play button.
     */
    public boolean edited;
    public View magnifierView;
    public MagnifierImageView magnifier;
    /**
     * True from an accepted touch-down until its release. A second finger or a touch-down on an
     * existing score clears it, so later move and up events are ignored.
     */
    public boolean touchActive = false;
    /**
     * Score being created or extended by the current gesture. In mode 4 it keeps the touch-down
     * point used as one selection corner.
     */
    public Score currentScore;
    /**
     * Touch-down position in image coordinates, not view coordinates.
     */
    public float touchStartX;
    public float touchStartY;
    /**
     * Copy of the mask taken at touch-down in modes 3 and 6. It restores the mask when a second
     * finger cancels, and it serves as the before-image in the history entry on release.
     */
    public Bitmap snapshotBitmap;
    /**
     * Every score added during one mode 5 stroke, so the stroke can be cancelled or recorded as
     * one group.
     */
    public List<Score> strokeScores = new ArrayList<>();
    public RenderSession renderSession;
    /**
     * Composite of the latest renderEdits call, shown in both the main view and the magnifier.
     */
    public Bitmap resultBitmap;
    /**
     * Set by onActivityResult and consumed, then cleared, by onResumeFragments.
     */
    public Uri pendingImageUri = null;

    /**
     * A result carrying "project_id" reopens that project at once. A gallery result (request code
     * 1, matching openGallery) only stores the URI, and loading starts in onResumeFragments. Both
     * paths clear the edit history first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (data.hasExtra("project_id")) {
                this.editHistory.clear();
                openProject(Project.load(data.getLongExtra("project_id", -1)));
            } else if (requestCode == 1 && resultCode == RESULT_OK && data.getData() != null) {
                this.editHistory.clear();
                this.pendingImageUri = data.getData();
            }
        }
    }

    /**
     * Asks the runtime for a garbage collection before passing the low-memory signal on.
     */
    @Override
    public void onLowMemory() {
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        // Stops playback whenever the screen is paused.
        this.editorState.stopPlayback();
        super.onPause();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // The URI is cleared right after the task starts, so a later resume does not load the same
        // image again.
        if (this.pendingImageUri != null) {
            new ImageLoadTask(this).execute(new Uri[]{this.pendingImageUri});
            this.pendingImageUri = null;
        }
    }

    /**
     * Puts the editor into its empty, loading state. The session is released and playback stopped
     * only if a session already exists. projectLoaded is cleared before setLoadingVisible(true) so
     * that the progress view, not the zoom hint, is shown.
     */
    public void resetEditor() {
        if (this.renderSession != null) {
            this.renderSession.release();
            this.editorState.stopPlayback();
        }
        this.projectLoaded = false;
        if (this.listener != null) {
            this.listener.onReset();
        }
        this.editorState.resetTools();
        this.editorState.setEditingEnabled(false);
        this.imageView.resetZoom();
        this.imageView.setImageBitmap(null);
        setLoadingVisible(true);
    }

    /**
     * Progress is visible only when visible is true and no project is loaded. The zoom hint is
     * visible only when visible is true and progress is hidden, which means a loaded project. For
     * example, after a reset (not loaded, true) progress shows and the hint hides, and
     * renderEdits' call with false hides both.
     */
    public void setLoadingVisible(boolean visible) {
        this.progressView.setVisibility((this.projectLoaded || !visible) ? View.INVISIBLE : View.VISIBLE);
        this.zoomHintIcon.setVisibility(visible && this.progressView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The reset runs before pendingProject is stored, so listeners see onReset first. The previous
     * project stays in project until the check task succeeds.
     */
    public final void openProject(Project project) {
        resetEditor();
        this.pendingProject = project;
        new ProjectLoadTask(this).execute(new Project[]{this.pendingProject});
    }

    @Override
    public void onClick(View view) {
        // Only the play button reacts, and only after a project is loaded.
        if (view.getId() != R.id.iv_play || !this.projectLoaded) {
            return;
        }
        // The button is disabled and passed to an EnableViewTask posted 200 ms later, so taps in
        // between reach a disabled view.
        view.setEnabled(false);
        view.postDelayed(new EnableViewTask(this, view), 200L);
        this.editorState.clearSelection();
        // While playing, a tap switches the icon to the pause animation and stops playback.
        // Otherwise the code below starts playback.
        if (this.editorState.playing) {
            this.playIcon.setImageDrawable(this.pauseDrawable);
            this.pauseDrawable.start();
            this.editorState.stopPlayback();
            return;
        }
        this.playIcon.setImageDrawable(this.playDrawable);
        this.playDrawable.start();
        EditorState state = this.editorState;
        state.playing = true;
        state.hintView.setVisibility(View.INVISIBLE);
        state.updatePlayState(true);
        EditorState.PlaybackListener playbackListener = state.playbackListener;
        if (playbackListener != null) {
            // Prepares the editor for playback and starts rendering frames on a background thread
            PlaybackHandler handler = (PlaybackHandler) playbackListener;
            handler.activity.imageView.setZoomActivated(false);
            handler.activity.setLoadingVisible(false);
            handler.activity.imageView.resetZoom();
            handler.activity.project.setModified(false);
            EditorActivity activity = handler.activity;
            EditorState activityState = activity.editorState;
            // The project's speed is copied into the editor state, and the speed bar ends at 10000
            // minus that speed. For speed 3000 the bar ends at 7000, after passing through 1 and
            // 2.
            int speed = activityState.speed = activity.project.speed;
            activityState.speedBar.setProgress(1);
            activityState.speedBar.setProgress(2);
            activityState.speedBar.setProgress(10000 - speed);
            EditorActivity playbackActivity = handler.activity;
            RenderSession session = playbackActivity.renderSession;
            session.speed = playbackActivity.project.speed;
            Bitmap maskBitmap = playbackActivity.editorState.maskLayer.bitmap;
            (session.backgroundThread = new HandlerThread("background")).start();
            (session.backgroundHandler = new Handler(session.backgroundThread.getLooper())).post(new RenderSetupTask(session, maskBitmap));
            // Each start creates a new "background" HandlerThread. Both runnables go to the same
            // looper without delay, so RenderSetupTask (with the current mask) runs before
            // renderRunnable.
            session.backgroundHandler.post(session.renderRunnable);
        }
        // Playback start marks the editor as edited.
        this.edited = true;
    }

    /**
     * Handles every touch on the image view and always returns true. Nothing happens until a
     * project is loaded or while playback runs. Behaviour is chosen by editorState.mode: 1 and 5
     * create scores, 2 previews a point, 3 and 6 paint or erase the mask, and 4 selects.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.projectLoaded && !this.editorState.playing) {
            // A second finger cancels the gesture in progress. Depending on mode, the scores being
            // drawn are removed, the preview is cleared, or the mask is restored from the
            // touch-down snapshot.
            if (event.getPointerCount() >= 2) {
                // The cancel also hides the magnifier and clears touchActive, so the rest of this
                // gesture, including its release, is ignored.
                this.magnifierView.setVisibility(View.INVISIBLE);
                this.touchActive = false;
                switch (this.editorState.mode) {
                    case 1:
                        // Mode 1 removes the single score added at touch-down from both the
                        // project and the session.
                        this.project.removeScore(this.currentScore);
                        this.renderSession.removeScore(this.currentScore);
                        break;
                    case 2:
                        this.renderSession.previewScore = null;
                        break;
                    case 3:
                    case 6:
                        this.editorState.cursorVisible = false;
                        // Modes 3 and 6 put back the touch-down snapshot, discarding the strokes
                        // painted during this gesture.
                        this.editorState.setMaskBitmap(this.snapshotBitmap);
                        break;
                    case 5:
                        // Mode 5 removes every score of the current stroke and starts a fresh
                        // list.
                        for (Score s : this.strokeScores) {
                            this.project.removeScore(s);
                            this.renderSession.removeScore(s);
                        }
                        this.strokeScores = new ArrayList<>();
                        break;
                    default:
                        break;
                }
                return true;
            }
            // Converts the touch point to image coordinates: first the inverse of the view's image
            // matrix, then the view's scroll offset. With a 2x zoom, no translation and no scroll,
            // a touch at (200,100) maps to (100,50).
            int pointerIdx = event.getActionIndex();
            float curX = event.getX(pointerIdx);
            float curY = event.getY(pointerIdx);
            float[] pos = new float[]{curX, curY};
            Matrix matrix = new Matrix();
            this.imageView.getImageMatrix().invert(matrix);
            matrix.postTranslate((float) this.imageView.getScrollX(), (float) this.imageView.getScrollY());
            matrix.mapPoints(pos);
            curX = pos[0];
            curY = pos[1];
            Score curPos = new Score(curX, curY, true);
            this.editorState.hintView.setVisibility(View.INVISIBLE);
            this.editorState.updatePlayState(false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setFilterBitmap(true);
            paint.setColor(Color.RED);
            float zoomScale = this.imageView.getZoomScale();
            EditorState.MaskLayer maskLayer = this.editorState.maskLayer;
            paint.setMaskFilter(maskLayer != null ? maskLayer.blurFilter(zoomScale) : null);
            // On touch-down, the start point and a provisional currentScore are recorded before
            // the mode decides what to do.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.touchActive = true;
                this.touchStartX = curX;
                this.touchStartY = curY;
                this.currentScore = new Score(curX, curY, true);
                switch (this.editorState.mode) {
                    // A new score starts at the touch-down point. If the session already holds a
                    // matching score, the gesture is dropped and touchActive is cleared, so
                    // nothing is added. renderEdits runs before the add, so the new score first
                    // appears on the next redraw.
                    case 1:
                        this.currentScore = new Score(this.touchStartX, this.touchStartY, false);
                        if (!this.renderSession.containsScore(this.currentScore)) {
                            moveControls(curX, curY);
                            renderEdits();
                            this.project.addScore(this.currentScore);
                            this.renderSession.scoreStore.add(this.currentScore);
                            break;
                        }
                        this.touchActive = false;
                        return true;
                    // Only a preview point is set and the magnifier is focused. Nothing joins the
                    // project until release.
                    case 2:
                        moveControls(this.touchStartX, this.touchStartY);
                        renderEdits();
                        this.magnifier.focusX = curX;
                        this.magnifier.focusY = curY;
                        this.magnifierView.setVisibility(View.VISIBLE);
                        this.renderSession.previewScore = curPos;
                        return true;
                    // The mask is copied before painting so that cancelling, or the history entry,
                    // can restore the earlier state. With no mask, the snapshot stays null.
                    case 3: {
                        moveControls(curX, curY);
                        this.editorState.cursorVisible = true;
                        Bitmap mask = this.editorState.maskLayer.bitmap;
                        this.snapshotBitmap = mask;
                        if (mask != null) {
                            this.snapshotBitmap = mask.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        this.editorState.paintMask(this.touchStartX, this.touchStartY, this.imageView.getZoomScale());
                        renderEdits();
                        break;
                    }
                    // Clears any earlier selection. touchActive stays true, and currentScore keeps
                    // the touch-down point as one corner for the release.
                    case 4:
                        this.editorState.clearSelection();
                        renderEdits();
                        return true;
                    // Starts a new stroke list. The first score and the magnifier are added only
                    // if no matching score exists, but the gesture stays active in both cases.
                    case 5:
                        this.currentScore = new Score(this.touchStartX, this.touchStartY, false);
                        this.strokeScores = new ArrayList<>();
                        if (!this.renderSession.containsScore(this.currentScore)) {
                            moveControls(curX, curY);
                            this.project.addScore(this.currentScore);
                            this.renderSession.scoreStore.add(this.currentScore);
                            this.strokeScores.add(this.currentScore);
                            this.magnifier.focusX = curX;
                            this.magnifier.focusY = curY;
                            this.magnifierView.setVisibility(View.VISIBLE);
                        }
                        renderEdits();
                        return true;
                    // Same snapshot step as mode 3, followed by an erase at the touch-down point.
                    case 6: {
                        moveControls(curX, curY);
                        this.editorState.cursorVisible = true;
                        Bitmap mask = this.editorState.maskLayer.bitmap;
                        this.snapshotBitmap = mask;
                        if (mask != null) {
                            this.snapshotBitmap = mask.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        this.editorState.eraseMask(this.touchStartX, this.touchStartY, this.imageView.getZoomScale());
                        renderEdits();
                        break;
                    }
                    default:
                        return true;
                }
                // Reached only by the modes that break out of the switch (1, 3 and 6), which show
                // the magnifier at the touch point.
                this.magnifier.focusX = curX;
                this.magnifier.focusY = curY;
                this.magnifierView.setVisibility(View.VISIBLE);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moves apply only to an active single-finger gesture. moveControls receives raw
                // view coordinates because it compares them with view sizes, while edits use the
                // image coordinates in curX and curY.
                if (this.touchActive && event.getPointerCount() == 1) {
                    switch (this.editorState.mode) {
                        case 1:
                            moveControls(event.getX(), event.getY());
                            renderEdits();
                            this.currentScore.setTarget(curX, curY);
                            break;
                        case 2:
                            moveControls(event.getX(), event.getY());
                            renderEdits();
                            this.magnifier.focusX = curX;
                            this.magnifier.focusY = curY;
                            this.renderSession.previewScore = curPos;
                            return true;
                        case 3:
                            moveControls(event.getX(), event.getY());
                            this.editorState.paintMask(curX, curY, this.imageView.getZoomScale());
                            renderEdits();
                            break;
                        case 5:
                            moveControls(event.getX(), event.getY());
                            this.currentScore.setTarget(curX, curY);
                            // Mode 5 drops a new point once the stroke has moved at least
                            // pointSpacing divided by zoom in image pixels. With spacing 40 and
                            // zoom 2, that is 20. The finished segment is updated, and a new score
                            // begins at the current point, chaining the stroke.
                            if (this.currentScore.distanceTo(curPos) >= this.editorState.pointSpacing / this.imageView.getZoomScale()) {
                                this.project.updateScore(this.currentScore);
                                this.currentScore = new Score(curX, curY, false);
                                this.project.addScore(this.currentScore);
                                this.renderSession.scoreStore.add(this.currentScore);
                                this.strokeScores.add(this.currentScore);
                                this.magnifier.focusX = curX;
                                this.magnifier.focusY = curY;
                            }
                            renderEdits();
                            return true;
                        case 6:
                            moveControls(event.getX(), event.getY());
                            // The mask is erased only while the mask eraser is on, but the cursor
                            // circle follows the finger either way.
                            if (this.editorState.maskEraserOn) {
                                this.editorState.eraseMask(curX, curY, this.imageView.getZoomScale());
                            }
                            this.editorState.cursorX = curX;
                            this.editorState.cursorY = curY;
                            if (this.editorState.arrowEraserOn || this.editorState.anchorEraserOn) {
                                // Collect the scores under the eraser that the active eraser types remove
                                ArrayList<Score> remScores = new ArrayList<>();
                                List<Score> scores = RenderSession.instance.scoreStore.scores;
                                for (int i = 0; i < scores.size(); i++) {
                                    Score p = scores.get(i);
                                    Score touched = new Score(curX, curY, false);
                                    float brushSize = this.editorState.brushSize;
                                    // The erase radius in image pixels is brushSize divided by
                                    // zoom, so brush 30 at zoom 3 covers 10 pixels. Anchor and
                                    // non-anchor scores are removed only by their own eraser
                                    // switch.
                                    if (p.isNear(touched, 1.0f / this.imageView.getZoomScale() * brushSize)) {
                                        boolean anchor = p.anchor;
                                        if ((anchor && this.editorState.anchorEraserOn) || (!anchor && this.editorState.arrowEraserOn)) {
                                            remScores.add(p);
                                        }
                                    }
                                }
                                // Matches leave both the project and the session list together and
                                // are recorded in history as removals during the move itself, not
                                // at release.
                                if (!remScores.isEmpty()) {
                                    this.project.removeScores(remScores);
                                    this.renderSession.scoreStore.scores.removeAll(remScores);
                                    this.editHistory.recordScores(remScores, false);
                                }
                            }
                            renderEdits();
                            break;
                        default:
                            return true;
                    }
                    this.magnifier.focusX = curX;
                    this.magnifier.focusY = curY;
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP && this.touchActive && event.getPointerCount() == 1) {
                this.touchActive = false;
                this.magnifierView.setVisibility(View.INVISIBLE);
                EditorState state = this.editorState;
                switch (state.mode) {
                    // The first score gets its final target and is recorded as one addition.
                    case 1:
                        this.currentScore.setTarget(curX, curY);
                        this.project.updateScore(this.currentScore);
                        this.editHistory.recordScore(this.currentScore, true);
                        break;
                    // The previewed point becomes a real score only on release, and the preview is
                    // then cleared.
                    case 2:
                        this.project.addScore(curPos);
                        this.renderSession.scoreStore.add(curPos);
                        this.editHistory.recordScore(curPos, true);
                        this.renderSession.previewScore = null;
                        break;
                    // The painted mask is written back to the project at project scale, and
                    // history keeps both the before and after bitmaps.
                    case 3: {
                        state.cursorVisible = false;
                        Bitmap stamped = state.maskLayer.bitmap;
                        updateProjectBitmap(stamped);
                        this.editHistory.recordBitmap(this.snapshotBitmap, stamped, true);
                        break;
                    }
                    case 4: {
                        Score end = this.currentScore;
                        float scaleFactor2 = 1.0f / this.imageView.getZoomScale();
                        state.selectionStart = end;
                        state.selectionEnd = curPos;
                        // Builds a normalised rectangle from the two corners whichever way the
                        // drag went. A start of (50,80) and an end of (10,120) give
                        // Rect(10,80,50,120). Each score's selected flag is overwritten by whether
                        // its rounded position lies inside, with right and bottom edges excluded.
                        Rect selRect = new Rect(Math.round(curPos.x < end.x ? curPos.x : end.x), Math.round(curPos.y < end.y ? curPos.y : end.y), Math.round(curPos.x > end.x ? curPos.x : end.x), Math.round(curPos.y > end.y ? curPos.y : end.y));
                        state.selectionVisible = true;
                        List<Score> scores = RenderSession.instance.scoreStore.scores;
                        for (int i2 = 0; i2 < scores.size(); i2++) {
                            Score s = scores.get(i2);
                            s.selected = selRect.contains(Math.round(s.x), Math.round(s.y));
                        }
                        // A short drag counts as a tap: select the scores near the touch point
                        double threshold = 20.0 * scaleFactor2;
                        // The tap radius is 20 divided by zoom, so at zoom 4 it is 5 image pixels.
                        // Scores near the touch-down point are added to the selection without
                        // clearing those already selected.
                        if (end.distanceTo(curPos) <= threshold) {
                            List<Score> nearScores = RenderSession.instance.scoreStore.scores;
                            for (int i3 = 0; i3 < nearScores.size(); i3++) {
                                Score score2 = nearScores.get(i3);
                                if (score2.isNear(end, threshold)) {
                                    score2.selected = true;
                                }
                            }
                        }
                        this.editorState.selectionVisible = false;
                        break;
                    }
                    // The last segment is finished, and the whole stroke is recorded as one group
                    // of additions.
                    case 5:
                        this.currentScore.setTarget(curX, curY);
                        this.project.updateScore(this.currentScore);
                        this.editHistory.recordScores(this.strokeScores, true);
                        break;
                    // The mask is synced to the project, the session's store is rebuilt, and the
                    // mask change is recorded with a false flag, unlike the painting case.
                    case 6: {
                        state.cursorVisible = false;
                        Bitmap strokeImage = state.maskLayer.bitmap;
                        updateProjectBitmap(strokeImage);
                        this.renderSession.scoreStore.rebuild();
                        this.editHistory.recordBitmap(this.snapshotBitmap, strokeImage, false);
                        break;
                    }
                    default:
                        break;
                }
                // Every accepted release ends with a redraw.
                renderEdits();
            }
        }
        return true;
    }

    /**
     * Scales an editing-resolution mask back up to project resolution and marks the project
     * modified. At scale 2, a 500x400 mask becomes 1000x800. A null bitmap changes nothing.
     */
    public final void updateProjectBitmap(Bitmap stamped) {
        if (stamped != null) {
            this.project.maskBitmap = Bitmap.createScaledBitmap(stamped, Math.round(((float) stamped.getWidth()) * this.project.scale), Math.round(((float) stamped.getHeight()) * this.project.scale), true);
            this.project.setModified(true);
        }
    }

    // Draws the scores, the mask and the selection and cursor overlays onto a copy of the source image
    public void renderEdits() {
        // Does nothing until a project is loaded. Each call starts from a fresh mutable copy of
        // the session's source bitmap, so earlier drawings never accumulate.
        if (this.projectLoaded) {
            setLoadingVisible(false);
            RenderSession session = this.renderSession;
            float zoomScale = this.imageView.getZoomScale();
            Bitmap bitmap = session.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            List<Score> scores = session.scoreStore.scores;
            for (int i = 0; i < scores.size(); i++) {
                Score score = scores.get(i);
                // Non-anchor scores have their animation position reset to their resting position,
                // so arrows are drawn from the real point rather than from a playback frame.
                if (!score.anchor) {
                    float x = score.x;
                    float y = score.y;
                    score.animX = x;
                    score.animY = y;
                }
            }
            Canvas canvas = new Canvas(bitmap);
            List<Score> drawScores = session.scoreStore.scores;
            for (int i = 0; i < drawScores.size(); i++) {
                Score score = drawScores.get(i);
                if (!score.anchor) {
                    score.drawArrow(canvas, 255, zoomScale);
                }
                // Arrows are drawn only for non-anchor scores, but every score gets its point, at
                // full alpha and sized by zoom.
                score.drawPoint(canvas, 255, zoomScale);
            }
            Score preview = session.previewScore;
            if (preview != null) {
                preview.drawPoint(canvas, 255, zoomScale);
            }
            // resultBitmap is assigned before the mask and overlays are drawn, but it is the same
            // object, so it ends up holding them too.
            this.resultBitmap = bitmap;
            EditorState state = this.editorState;
            float stateZoom = this.imageView.getZoomScale();
            EditorState.MaskLayer maskLayer = state.maskLayer;
            if (maskLayer.bitmap != null) {
                new Canvas(bitmap).drawBitmap(maskLayer.bitmap, 0.0f, 0.0f, maskLayer.paint);
            }
            Canvas overlay = new Canvas(bitmap);
            float strokeWidth = EditorState.baseStrokeWidth;
            // Overlay line width shrinks with zoom but never below half the base width. With base
            // 4, zoom 1 gives 4 and zoom 4 gives max(1, 2) = 2. The selection dashes scale the
            // same way, 8 and 16 divided by zoom.
            float width = Math.max(strokeWidth / stateZoom, strokeWidth / 2.0f);
            if (state.selectionStart != null && state.selectionEnd != null && state.selectionVisible) {
                state.selectionPaint.setPathEffect(new DashPathEffect(new float[]{8.0f / stateZoom, 16.0f / stateZoom}, 0.0f));
                state.selectionPaint.setStrokeWidth(width);
                Score start = state.selectionStart;
                Score end = state.selectionEnd;
                overlay.drawRect(start.x, start.y, end.x, end.y, state.selectionPaint);
            }
            if (state.cursorVisible) {
                state.cursorPaint.setStrokeWidth(width);
                overlay.drawCircle(state.cursorX, state.cursorY, state.brushSize / stateZoom, state.cursorPaint);
            }
            int mode = this.editorState.mode;
            // The magnifier is refreshed in every mode except 4 and any others.
            if (mode == 3 || mode == 6 || mode == 2 || mode == 1 || mode == 5) {
                MagnifierImageView magnifierImage = this.magnifier;
                Bitmap image = this.resultBitmap;
                float magnifierZoom = this.imageView.getZoomScale();
                // The magnifier zooms to twice the view zoom, capped at 8. View zoom 3 gives 6,
                // and zoom 5 gives 8.
                magnifierImage.zoom = Math.min(magnifierZoom * 2.0f, 8.0f);
                magnifierImage.setImageMatrix(new Matrix());
                magnifierImage.setImageBitmap(image);
                Matrix matrix = new Matrix();
                float zoom = magnifierImage.zoom;
                matrix.postScale(zoom, zoom);
                // Translates so the focus point lands in the magnifier's centre, using integer
                // halves of its size. Focus (100,50) at zoom 6 in a 200x200 view gives a
                // translation of (-500,-200).
                matrix.postTranslate(magnifierImage.focusX * -1.0f * magnifierImage.zoom + magnifierImage.getWidth() / 2, magnifierImage.focusY * -1.0f * magnifierImage.zoom + magnifierImage.getHeight() / 2);
                magnifierImage.setImageMatrix(matrix);
            }
            this.imageView.setImageBitmap(this.resultBitmap);
            this.imageView.invalidate();
        }
    }

    public final void moveControls(float eventX, float eventY) {
        // Moves the magnifier to whichever top corner the finger is not near. The toolbar tag
        // holds the current side, 1 for start and 0 for end, and must already be an Integer before
        // the first call.
        int buffer = this.magnifierView.getWidth() / 2;
        // Touches near the top-right move the magnifier to the start side. With an image width of
        // 1080, a magnifier width of 300 and a buffer of 150, this fires for x above 630 and y
        // within the magnifier height plus 150 of the image view's top.
        if (((Integer) this.toolbarLayout.getTag()).intValue() != 1 && eventX > (((float) this.imageView.getWidth()) - ((float) this.magnifierView.getWidth())) - ((float) buffer) && eventY < (this.imageView.getY() + ((float) this.magnifierView.getHeight())) + ((float) buffer)) {
            TransitionManager.beginDelayedTransition(this.toolbarLayout, null);
            this.constraintSetRight.clone(this.toolbarLayout);
            this.constraintSetRight.clear(this.magnifierView.getId(), ConstraintSet.END);
            this.constraintSetRight.connect(this.magnifierView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, getResources().getDimensionPixelSize(R.dimen.default_left_right));
            this.constraintSetRight.applyTo(this.toolbarLayout);
            this.toolbarLayout.setTag(Integer.valueOf(1));
        }
        // The mirror case: touches near the top-left, x below 450 in the same example, move it
        // back to the end side.
        if (((Integer) this.toolbarLayout.getTag()).intValue() != 0 && eventX < ((float) this.magnifierView.getWidth()) + ((float) buffer) && eventY < (this.imageView.getY() + ((float) this.magnifierView.getHeight())) + ((float) buffer)) {
            TransitionManager.beginDelayedTransition(this.toolbarLayout, null);
            this.toolbarLayout.setTag(Integer.valueOf(0));
            this.constraintSetLeft.clone(this.toolbarLayout);
            this.constraintSetLeft.clear(this.magnifierView.getId(), ConstraintSet.START);
            this.constraintSetLeft.connect(this.magnifierView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, getResources().getDimensionPixelSize(R.dimen.default_left_right));
            this.constraintSetLeft.applyTo(this.toolbarLayout);
        }
    }

    /**
     * Reverts the most recent step, using the history from EditHistory.getInstance(). Entries are
     * applied newest first, added scores are removed, removed scores come back, and mask entries
     * restore the earlier bitmap.
     */
    public void onUndoClick(View v) {
        this.editorState.stopPlayback();
        ArrayList<Score> scores = new ArrayList<>();
        EditHistory history = EditHistory.getInstance();
        ArrayList<EditHistory.Entry> undoRecords = new ArrayList<>();
        // Pops every entry that belongs to the most recent step
        if (!history.undoStack.isEmpty()) {
            EditHistory.Entry next;
            EditHistory.Entry entry;
            // Pops until the next entry has a different step, so a multi-score stroke undoes in
            // one tap. For a mask entry, the current mask goes onto the redo stack and the entry's
            // bitmap becomes current.
            do {
                next = null;
                entry = history.undoStack.pop();
                undoRecords.add(entry);
                int step = history.currentStep = entry.step;
                if (entry.isMask) {
                    EditHistory.Entry current = new EditHistory.Entry(step, history.currentMask, true);
                    history.currentMask = entry.mask;
                    history.redoStack.push(current);
                } else {
                    history.redoStack.push(entry);
                }
                if (!history.undoStack.isEmpty()) {
                    next = history.undoStack.peek();
                }
            } while (next != null && next.step == entry.step);
        }
        // Applies entries in pop order, re-adding removed scores to both the project and the
        // session and restoring masks at editing and project resolution. The redraw runs once per
        // entry.
        for (EditHistory.Entry tmp : undoRecords) {
            if (tmp.isMask) {
                this.editorState.setMaskBitmap(tmp.mask);
                updateProjectBitmap(tmp.mask);
            } else {
                Score score = tmp.score;
                if (tmp.added) {
                    scores.add(score);
                } else {
                    this.project.addScore(score);
                    this.renderSession.scoreStore.add(score);
                }
            }
            if (!scores.isEmpty()) {
                this.project.removeScores(scores);
                RenderSession session = this.renderSession;
                session.scoreStore.scores.removeAll(scores);
                session.scoreStore.rebuild();
            }
            renderEdits();
        }
    }

    /**
     * Reapplies the next step from the redo stack, mirroring onUndoClick, with a single redraw at
     * the end.
     */
    public void onRedoClick(View v) {
        this.editorState.stopPlayback();
        EditHistory history = EditHistory.getInstance();
        ArrayList<EditHistory.Entry> redoRecords = new ArrayList<>();
        // Pops every entry that belongs to the next step
        if (!history.redoStack.isEmpty()) {
            EditHistory.Entry next;
            EditHistory.Entry entry;
            do {
                next = null;
                entry = history.redoStack.pop();
                redoRecords.add(entry);
                int step = entry.step;
                // currentStep moves to one past the step being redone.
                history.currentStep = step + 1;
                // Mask entries swap the same way as in undo, pushing the current mask onto the
                // undo stack.
                if (entry.isMask) {
                    EditHistory.Entry current = new EditHistory.Entry(step, history.currentMask, true);
                    history.currentMask = entry.mask;
                    history.undoStack.push(current);
                } else {
                    history.undoStack.push(entry);
                }
                if (!history.redoStack.isEmpty()) {
                    next = history.redoStack.peek();
                }
            } while (next != null && next.step == entry.step);
        }
        for (EditHistory.Entry tmp : redoRecords) {
            if (tmp.isMask) {
                this.editorState.setMaskBitmap(tmp.mask);
                updateProjectBitmap(tmp.mask);
                continue;
            }
            Score score = tmp.score;
            if (tmp.added) {
                // An addition is reapplied only if the session does not already hold that score,
                // so duplicates are not created.
                if (!this.renderSession.containsScore(score)) {
                    this.project.addScore(score);
                    this.renderSession.scoreStore.add(score);
                }
                continue;
            }
            // A recorded removal is repeated in both the project and the session.
            this.project.removeScore(score);
            this.renderSession.removeScore(score);
        }
        renderEdits();
    }

    /**
     * Stops playback and resets the zoom, then asks for an image from internal media storage. The
     * chosen result comes back to onActivityResult with request code 1.
     */
    public void openGallery() {
        this.editorState.stopPlayback();
        this.imageView.resetZoom();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // If no app can handle the pick intent, a toast is shown and nothing else happens.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_an_image)), 1);
        } else {
            Toast.makeText(AppContext.context, getString(R.string.no_gallery_app), Toast.LENGTH_LONG).show();
        }
    }
}
