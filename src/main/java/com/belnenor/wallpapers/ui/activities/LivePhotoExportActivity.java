/*
 * Lets the user choose output options for a saved project, then sets the result as the live
 * wallpaper or shares it to another app. onCreate reloads the project and draws a watermarked
 * preview copy of its thumbnail. It also prepares two layout variants for the logo toggle and
 * wires the repeat and resolution seek bars, which write straight into the project and save it
 * when a drag ends. A tap on a set or share button goes through onClick to exportVideo. That
 * method either passes an existing file to shareFile or starts an ExportTask whose listener is an
 * ExportCallback built with the chosen type and target. needsRegenerate and renderedExports,
 * shared by the listeners and exportVideo, decide whether a file already on disk can be reused.
 */
package com.belnenor.wallpapers.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.belnenor.wallpapers.App;
import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.models.VWModel;
import com.motion.core.models.Project;
import com.motion.core.views.DTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AnalyticsTracker;
import unnamed.AppUtils;
import unnamed.BaseFragmentActivity;
import unnamed.CreationFileUtils;
import unnamed.ExportCallback;
import unnamed.ExportTask;
import unnamed.MessageDialogFragment;
import unnamed.PrefsStore;
import unnamed.RemoteConfig;
import androidx.constraintlayout.widget.ConstraintSet;
import kotlin.jvm.internal.Intrinsics;
import androidx.transition.TransitionManager;
import kotlin.LazyKt;
import androidx.core.content.ContextCompat;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.CollectionsKt;

import video.core.VWallPaperService;

public final class LivePhotoExportActivity extends BaseFragmentActivity implements View.OnClickListener {
  /**
   * Built on first access only; NONE mode takes no lock, so the first access must not race between
   * threads.
   */
  public final Lazy viewModel;
  public AppCompatCheckBox cbGif;
  public AppCompatCheckBox cbVideo;
  /**
   * Both sets are cloned from rootLayout in onCreate; only the without-logo set is then changed,
   * so this one keeps the layout as inflated.
   */
  public final ConstraintSet constraintSetWithLogo = new ConstraintSet();
  public final ConstraintSet constraintSetWithoutLogo = new ConstraintSet();
  public MessageDialogFragment exportSettings;
  public ConstraintLayout rootLayout;
  /**
   * Loop count for the next render; seek progress 0 maps to 1.
   */
  public int repeatCount = 1;
  public TextView resolutionText;
  public SeekBar seekRepetition;
  public Project project;
  public TextView totalTimeText;
  public ImageView thumbView;
  /**
   * Set when the repeat count or resolution changes, or by the INTENT_EXPORT_AGAIN extra. While it
   * is true, an existing export file is reused only if renderedExports holds it with the current
   * settings.
   */
  public boolean needsRegenerate;
  /**
   * Export files rendered on this screen, each with the loop count and resolution it was rendered
   * at.
   */
  public final HashSet<String> renderedExports = new HashSet<>();
  /**
   * Read from the remote config key logo_text; newlines in it become separate lines in the
   * preview, and the whole string goes unchanged to the export task.
   */
  public String logoText;
  public TextView btnWithLogo;
  public TextView btnWithoutLogo;
  public View withLogoUnderline;
  /**
   * Mutable copy of the project thumbnail with the watermark drawn on it; the unmarked thumbnail
   * is shown when logo mode is off.
   */
  public Bitmap previewBitmap;
  /**
   * Part of the export file name, so logo and plain outputs are kept as separate files.
   */
  public boolean withLogo;

  public ExportTask taskExport;

  public LivePhotoExportActivity() {
    // The owner factory is only stored here; the view model store is read when the lazy value is
    // first resolved.
    ViewModelStoreFactory ownerFactory = new ViewModelStoreFactory(this);
    viewModel = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewModelLazyFactory(this, null, null, ownerFactory, null));
  }

  /**
   * exportType true means GIF. The name holds no repeat count or resolution, so renders with other
   * settings reuse the same path, and exportVideo tells them apart with its renderKey. Example:
   * save name abc, logo off, video gives abc0.mp4 in the project's save directory.
   */
  public final File getExportFile(boolean exportType) {
    Project project = this.project;
    int logoFlag = withLogo ? 1 : 0;
    // File name is the save name, the logo flag and the extension
    String fileName = new StringBuilder().append(project.saveName).append(logoFlag).append(exportType ? ".gif" : ".mp4").toString();
    File exportFile = new File(CreationFileUtils.getSaveDirectory(project.saveName), fileName);
    return exportFile;
  }

  public final void exportVideo(final View v) {
    // The view tagged SET always exports MP4, even when GIF is checked. The general share button
    // has a null tag, so it follows the checkbox.
    boolean exportType = cbGif.isChecked() && !"SET".equals(v.getTag(R.id.package_name));
    final File exportFile = getExportFile(exportType);

    // Null for the general share button; this value is both the analytics BY entry and the target
    // package in shareFile.
    String appName = (String) v.getTag(R.id.package_name);
    try {
      HashMap<String, String> eventParams = new HashMap<>();
      eventParams.put("BY", appName);
      eventParams.put("Export Type", withLogo ? "With Logo" : "WithOut Logo");
      eventParams.put("Video Length", totalTimeText.getText().toString());
      eventParams.put("Video Type", cbGif.isChecked() ? "Gif" : "Video");
      AnalyticsTracker.logEvent("Export Creation", eventParams);
    } catch (Exception e) {
      // Analytics failures must not block the export
    }

    // An earlier render is reused only if nothing changed since it. Otherwise the project is
    // rendered again.
    String renderKey = exportFile.getPath() + ":" + repeatCount + ":" + project.resolution;
    // Example key: /dir/abc0.mp4:3:720. With needsRegenerate false, any existing file is shared as
    // it is; with it true, only a file rendered on this screen with the same loop count and
    // resolution is shared.
    if (exportFile.exists() && (!needsRegenerate || renderedExports.contains(renderKey))) {
      shareFile(appName, exportFile);
    } else {
      boolean exportWithLogo = withLogo;
      boolean exportGif = exportType;

      // The task takes its duration, resolution, logo settings and loop count from this screen's
      // current state; the watermark is decoded again for every export.
      taskExport = new ExportTask(project);
      taskExport.duration = project.duration;
      taskExport.resolution = project.resolution;
      taskExport.watermark = BitmapFactory.decodeResource(getResources(), R.drawable.loops_wallpaper_watermark, null);
      taskExport.withLogo = exportWithLogo;
      taskExport.logoText = logoText;
      taskExport.repeatCount = repeatCount;

      // Recorded before the task starts, so a later tap with unchanged settings reuses this output.
      renderedExports.add(renderKey);

      // Same path as exportFile, since exportGif equals exportType.
      File file = getExportFile(exportGif);

      taskExport.listener = new ExportCallback(this, exportGif, appName);
      taskExport.execute(file.getPath());
    }
  }

  /**
   * Animates rootLayout to the matching constraint set and highlights the chosen button with a
   * very dark background and yellow text. The other button gets the primary background and 60%
   * white text. The method then shows either the watermarked preview or the plain thumbnail.
   * withLogo is the only state it changes.
   */
  public final void setLogoMode(boolean value) {
    withLogo = value;
    ImageView thumb;
    Bitmap bitmap;
    if (value) {
      ConstraintLayout layout = rootLayout;
      TransitionManager.beginDelayedTransition(layout, null);
      ConstraintSet constraintSet = constraintSetWithLogo;
      layout = rootLayout;
      constraintSet.applyTo(layout);
      layout.setConstraintSet(null);
      layout.requestLayout();

      TextView button = btnWithoutLogo;
      // Each null check throws an uninitialized-property exception naming the field, so a call
      // before onCreate has found the views fails at once.
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("btnWithoutLogo");
        throw null;
      }

      int color = ContextCompat.getColor(this, R.color.colorPrimary);
      button.setBackgroundColor(color);
      button = btnWithLogo;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("btnWithLogo");
        throw null;
      }

      color = ContextCompat.getColor(this, R.color.colorPrimaryVeryDark);
      button.setBackgroundColor(color);
      button = btnWithLogo;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("btnWithLogo");
        throw null;
      }

      color = ContextCompat.getColor(this, R.color.yellow);
      button.setTextColor(color);
      button = btnWithoutLogo;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("btnWithoutLogo");
        throw null;
      }

      color = ContextCompat.getColor(this, R.color.white_60);
      button.setTextColor(color);
      thumb = thumbView;
      if (thumb == null) {
        Intrinsics.throwUninitializedPropertyAccessException("ivThumb");
        throw null;
      }

      // Watermarked copy built in onCreate.
      bitmap = previewBitmap;
    } else {
      ConstraintLayout layout = rootLayout;
      TransitionManager.beginDelayedTransition(layout, null);
      ConstraintSet constraintSet = constraintSetWithoutLogo;
      layout = rootLayout;
      constraintSet.applyTo(layout);
      layout.setConstraintSet(null);
      layout.requestLayout();

      TextView button = btnWithLogo;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("btnWithLogo");
        throw null;
      }

      int color = ContextCompat.getColor(this, R.color.colorPrimary);
      button.setBackgroundColor(color);
      button = btnWithoutLogo;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("btnWithoutLogo");
        throw null;
      }

      color = ContextCompat.getColor(this, R.color.colorPrimaryVeryDark);
      button.setBackgroundColor(color);
      button = btnWithLogo;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("btnWithLogo");
        throw null;
      }

      color = ContextCompat.getColor(this, R.color.white_60);
      button.setTextColor(color);
      button = btnWithoutLogo;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("btnWithoutLogo");
        throw null;
      }

      color = ContextCompat.getColor(this, R.color.yellow);
      button.setTextColor(color);
      thumb = thumbView;
      if (thumb == null) {
        Intrinsics.throwUninitializedPropertyAccessException("ivThumb");
        throw null;
      }

      // Plain thumbnail, with no watermark.
      bitmap = project.thumbnail;
    }

    thumb.setImageBitmap(bitmap);
  }

  public final void shareFile(String appName, File file) {
    // SET hands the rendered file to the wallpaper service instead of sending an intent.
    if ("SET".equals(appName)) {
      VWModel model = new VWModel();
      model.setPrice(-2);
      model.setVideo(file.getPath());
      VWallPaperService.setWallpaper(model, this);
    } else {
      Object[] formatArgs = new Object[1];
      RemoteConfig remoteConfig = RemoteConfig.getInstance();
      // The short URL from preferences, or the remote config value as fallback, fills the
      // placeholder in the share text.
      formatArgs[0] = PrefsStore.getString("short_url", remoteConfig.getShortUrl());
      String shareText = this.getString(R.string.created_share_text, formatArgs);
      // getUriForFile throws if no provider with this authority covers the file's directory.
      Uri fileUri = FileProvider.getUriForFile(App.getInstance(),
        App.getInstance().getPackageName() + ".provider", file);

      try {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // A null package leaves the intent open to any app that handles ACTION_SEND; a set package
        // limits it to that one app.
        intent.setPackage(appName);
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(shareText) ? "" : shareText);
        if (fileUri != null) {
          intent.putExtra(Intent.EXTRA_STREAM, fileUri);
          // Without the read grant the receiving app could not open the content URI.
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // The MIME type follows the file extension, replacing the plain-text type set above.
          intent.setType(file.getName().endsWith(".gif") ? "image/gif" : "video/*");
        }

        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
        AppUtils.showToast(getString(R.string.app_not_found));
      }

    }
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.btn_back:
        this.finish();
        break;
      case R.id.btn_with_logo:
        setLogoMode(true);
        break;
      case R.id.btn_without_logo:
        setLogoMode(false);
        break;
      // The two checkboxes act as a radio pair; GIF output disables the repetition bar, and video
      // output enables it.
      case R.id.cb_gif:
        cbGif.setChecked(true);
        cbVideo.setChecked(false);
        seekRepetition.setEnabled(false);
        return;
      case R.id.cb_video:
        cbGif.setChecked(false);
        cbVideo.setChecked(true);
        seekRepetition.setEnabled(true);
        return;
      case R.id.facebook:
      case R.id.instagram:
      case R.id.iv_twitter:
      case R.id.set:
      case R.id.share:
      case R.id.whatsapp:
        // The first export without the logo flags the project and saves it; later taps find the
        // flag set and skip the save.
        if (!withLogo) {
          if (!project.exportedWithoutLogo) {
            project.exportedWithoutLogo = true;
            project.save(false);
          }
        }

        exportVideo(v);
        break;
    }

  }

  /**
   * Order matters: views are found before listeners are set, the project is reloaded before
   * anything reads it, and the constraint sets are cloned before the without-logo set is changed.
   * The seek bars are filled last, so their listeners run against the final views and project.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_live_photo_export);
    String title = this.getString(R.string.save_video);
    View toolbar = findViewById(R.id.toolbar);
    this.setSupportActionBar((Toolbar) toolbar);
    View btnCreate = findViewById(R.id.tv_create);
    View tvTitle = findViewById(R.id.tv_title);
    DTextView titleView = (DTextView) tvTitle;
    if (title != null) {
      titleView.setText((CharSequence) title);
    }

    View btnBack = findViewById(R.id.btn_back);
    btnBack.setVisibility(View.VISIBLE);
    btnBack.setOnClickListener(this);

    View found = findViewById(R.id.btn_with_logo);
    btnWithLogo = (TextView) found;
    found = findViewById(R.id.btn_without_logo);
    btnWithoutLogo = (TextView) found;
    TextView withLogoButton = btnWithLogo;
    if (withLogoButton == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnWithLogo");
      throw null;
    }

    // Hidden from the start, so withLogo keeps its default false unless setLogoMode(true) is
    // called.
    withLogoButton.setVisibility(View.GONE);

    found = findViewById(R.id.iv_thumb);
    thumbView = (ImageView) found;
    withLogoUnderline = findViewById(R.id.with_logo_underline);
    View rootLayout = findViewById(R.id.root_constraint);
    this.rootLayout = (ConstraintLayout) rootLayout;
    found = findViewById(R.id.cb_gif);
    cbGif = (AppCompatCheckBox) found;
    found = findViewById(R.id.cb_video);
    cbVideo = (AppCompatCheckBox) found;
    TextView btnLogo = btnWithLogo;
    if (btnLogo == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnWithLogo");
      throw null;
    }

    btnLogo.setOnClickListener(this);
    btnLogo = btnWithoutLogo;
    if (btnLogo == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnWithoutLogo");
      throw null;
    }

    btnLogo.setOnClickListener(this);
    View btn = findViewById(R.id.set);
    btn.setOnClickListener(this);
    // package_name is the share target and the analytics BY value; app_name is set on each button
    // but not read in this class.
    btn.setTag(R.id.package_name, "SET");
    btn.setTag(R.id.app_name, "SET");
    btn = findViewById(R.id.instagram);
    btn.setOnClickListener(this);
    btn.setTag(R.id.package_name, "com.instagram.android");
    btn.setTag(R.id.app_name, "com.instagram.android");
    btn = findViewById(R.id.facebook);
    btn.setOnClickListener(this);
    btn.setTag(R.id.package_name, "com.facebook.katana");
    btn.setTag(R.id.app_name, "Facebook");
    btn = findViewById(R.id.whatsapp);
    btn.setOnClickListener(this);
    btn.setTag(R.id.package_name, "com.whatsapp");
    btn.setTag(R.id.app_name, "WhatsApp");
    btn = findViewById(R.id.share);
    btn.setOnClickListener(this);
    btn.setTag(R.id.package_name, null);
    btn.setTag(R.id.app_name, "Others");
    btn = findViewById(R.id.iv_twitter);
    btn.setOnClickListener(this);
    btn.setTag(R.id.package_name, "com.twitter.android");
    btn.setTag(R.id.app_name, "Twitter");
    AppCompatCheckBox cbVideo = this.cbVideo;
    if (cbVideo == null) {
      Intrinsics.throwUninitializedPropertyAccessException("cbVideo");
      throw null;
    }

    cbVideo.setOnClickListener(this);
    AppCompatCheckBox cbGif = this.cbGif;
    if (cbGif == null) {
      Intrinsics.throwUninitializedPropertyAccessException("cbGif");
      throw null;
    }

    cbGif.setOnClickListener(this);
    AnalyticsTracker.logEvent("Export Activity", new HashMap());
    // The extra is used only for its id; the stored project is then loaded and prepared, and later
    // code reads that copy.
    Project projectExtra = this.getIntent().getParcelableExtra("PROJECT");
    this.project = (Project) projectExtra;
    // Only the initial value; the resolution seek bar sets needsRegenerate to true again later in
    // onCreate.
    this.needsRegenerate = this.getIntent().getBooleanExtra("INTENT_EXPORT_AGAIN", false);
    Project extraProject = project;
    project = Project.load(extraProject.id);
    Project loadedProject = project;
    loadedProject.prepare();
    this.totalTimeText = (TextView) this.findViewById(R.id.txVideoTotalTime);
    RemoteConfig remoteConfig = RemoteConfig.getInstance();
    String logoTextValue = remoteConfig.config.getString("logo_text");
    this.logoText = logoTextValue;

    // Split the logo text into lines
    Pattern pattern = Pattern.compile("\n");
    Matcher matcher = pattern.matcher(logoTextValue);
    List<String> lines;
    // Example: "A\nB" gives [A, B]; a trailing newline gives an empty last line; text with no
    // newline gives one line holding all of it.
    if (matcher.find()) {
      ArrayList<String> parts = new ArrayList<>(10);
      lines = parts;
      int start = 0;
      do {
        parts.add(logoTextValue.subSequence(start, matcher.start()).toString());
        start = matcher.end();
      } while (matcher.find());
      parts.add(logoTextValue.subSequence(start, logoTextValue.length()).toString());
    } else {
      lines = CollectionsKt.listOf(logoTextValue);
    }

    // A mutable ARGB_8888 copy is needed for Canvas drawing and leaves project.thumbnail
    // untouched.
    Bitmap resource = project.thumbnail.copy(Bitmap.Config.ARGB_8888, true);
    this.previewBitmap = resource;
    int width = resource.getWidth();
    Bitmap mutableBitmap = previewBitmap;
    int height = mutableBitmap.getHeight();
    mutableBitmap = previewBitmap;
    Canvas canvas = new Canvas(mutableBitmap);
    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.loops_wallpaper_watermark);
    float logoRatio = (float) logo.getHeight() / (float) logo.getWidth();
    float maxDimension = (float) (width > height ? width : height);
    // The logo takes 10% of the longer side, at least 80 px, and the font takes 3.5%. Example:
    // 1080x1920 gives a logo width of 192 and a font size of 67.2; 600x400 gives 60, which is
    // raised to 80.
    float logoWidth = 0.1F * maxDimension;
    float fontSize = maxDimension * 0.035F;
    if (logoWidth < 80.0F) {
      logoWidth = 80.0F;
    }

    float scaledLogoHeight = logoRatio * logoWidth;
    // Rounded to whole pixels, matching the scaled bitmap's height.
    float logoHeight = (float) Math.round(scaledLogoHeight);
    Bitmap watermarkBitmap = Bitmap.createScaledBitmap(logo, Math.round(logoWidth), Math.round(scaledLogoHeight), true);
    Paint paint = new Paint();

    paint.setColor(Color.WHITE);
    paint.setTextSize(fontSize);
    paint.setAntiAlias(true);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    paint.setShadowLayer(2.0F, 2.0F, 2.0F, Color.BLACK);
    float maxTextWidth = 0.0F;
    for (String text : lines) {
      // Widths are cut to whole pixels; the widest line sets the left edge of the text column.
      float textWidth = (float) ((int) paint.measureText(text));
      if (textWidth > maxTextWidth) {
        maxTextWidth = textWidth;
      }
    }

    // Watermark sits in the bottom-right corner, logo left of the text
    float textX = (float) width - (maxTextWidth * 0.05F + maxTextWidth);
    float watermarkX = (float) ((double) textX - (double) logoWidth - (double) logoWidth * 0.05);
    float watermarkY = (float) height - (logoWidth * 0.05F + logoHeight);
    // Baseline of the last line, placed so the text block sits centred against the logo height;
    // lines are then drawn from the bottom up, each one fontSize higher.
    float textY = (float) height - ((logoHeight - (float) lines.size() * fontSize) / (float) 2 + logoWidth * 0.05F);
    // If scaling returned null, neither logo nor text is drawn, and the preview is a plain copy.
    if (watermarkBitmap != null) {
      canvas.drawBitmap(watermarkBitmap, watermarkX, watermarkY, (Paint) null);

      for (int i = lines.size() - 1; i >= 0; --i) {
        canvas.drawText((String) lines.get(i), textX, textY, paint);
        textY -= fontSize;
      }
    }

    ImageView thumb = this.thumbView;
    if (thumb == null) {
      Intrinsics.throwUninitializedPropertyAccessException("ivThumb");
      throw null;
    }

    thumb.setImageBitmap(this.previewBitmap);

    ConstraintSet constraintSet = this.constraintSetWithLogo;
    ConstraintLayout layout = this.rootLayout;
    constraintSet.clone(layout);
    constraintSet = this.constraintSetWithoutLogo;
    layout = this.rootLayout;
    constraintSet.clone(layout);
    constraintSet = this.constraintSetWithoutLogo;
    View underline = this.withLogoUnderline;
    int underlineId = underline.getId();
    TextView withoutLogoButton = this.btnWithoutLogo;
    if (withoutLogoButton == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnWithoutLogo");
      throw null;
    }

    int buttonId = withoutLogoButton.getId();
    float margin = 30;
    // The without-logo set pins the underline's end, and next its start, to btnWithoutLogo's with
    // 30 dp margins, converted with the system density; density 2.0 gives 60 px.
    constraintSet.connect(underlineId, ConstraintSet.END, buttonId, ConstraintSet.END, (int) (Resources.getSystem().getDisplayMetrics().density * margin));
    constraintSet = this.constraintSetWithoutLogo;
    underline = this.withLogoUnderline;
    underlineId = underline.getId();
    withoutLogoButton = this.btnWithoutLogo;
    if (withoutLogoButton == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnWithoutLogo");
      throw null;
    }

    constraintSet.connect(underlineId, ConstraintSet.START, withoutLogoButton.getId(), ConstraintSet.START, (int) (margin * Resources.getSystem().getDisplayMetrics().density));

    int duration = project.duration;
    TextView loopRepeatText = (TextView) findViewById(R.id.txLoopSave);
    SeekBar seekRepetation = findViewById(R.id.seekRepeatation);

    this.seekRepetition = (SeekBar) seekRepetation;

    // Progress starts at 0, so it is repeatCount - 1; a stored 0 gives -1, which SeekBar clamps to
    // 0.
    this.repeatCount = this.project.repeatCount;

    SeekBar seekRepetition = this.seekRepetition;
    if (seekRepetition == null) {
      Intrinsics.throwUninitializedPropertyAccessException("seekRepetition");
      throw null;
    }
    Project project = this.project;
    seekRepetition.setProgress(project.repeatCount - 1);

    SeekBar seekRepetition1 = this.seekRepetition;
    if (seekRepetition1 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("seekRepetition");
      throw null;
    }
    // Attached after setProgress, so the initial labels are filled by hand below.
    seekRepetition1.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) (new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any change to the loop count makes existing files eligible for reuse only through
        // renderedExports.
        LivePhotoExportActivity.this.needsRegenerate = true;
        LivePhotoExportActivity.this.repeatCount = progress + 1;
        TextView txRepeatation = loopRepeatText;
        txRepeatation.setText(String.valueOf(LivePhotoExportActivity.this.repeatCount) + "x");

        TextView totalTime = LivePhotoExportActivity.this.totalTimeText;
        // Whole seconds: 4500 ms divides to 4, and 3 loops then show 12.
        totalTime.setText(LivePhotoExportActivity.this.getResources()
                .getString(R.string.seconds, (Object) ((duration / 1000) * LivePhotoExportActivity.this.repeatCount)));
        Project current = LivePhotoExportActivity.this.project;
        // The project is updated on every step but saved only when the drag ends.
        current.repeatCount = LivePhotoExportActivity.this.repeatCount;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        Project current = LivePhotoExportActivity.this.project;
        current.save(false);
      }
    }));
    // Guards a stored count of 0 so the labels and the next export use at least one loop.
    if (repeatCount == 0) {
      repeatCount = 1;
    }
    loopRepeatText.setText(repeatCount + " x");

    TextView txV = totalTimeText;
    if (txV != null) {
      txV.setText(getResources()
              .getString(R.string.seconds,
                      (project.duration / 1000)
                              * repeatCount
              ));
    }

    SeekBar seekResolution = (SeekBar) findViewById(R.id.seekResolucaoSave);
    SeekBar seekResolucao = seekResolution;
    // With a max of 480, progress maps one-to-one onto 600 to 1080 px.
    seekResolucao.setMax(480);

    this.resolutionText = (TextView) findViewById(R.id.txResolucaoSave);
    seekResolucao.setOnSeekBarChangeListener(new ResolutionSeekListener());
    int resolution = project.resolution;
    // setProgress fires onProgressChanged only when the value changes, so stepping through 1 and 2
    // makes the listener run at least once. Each run fills the label, writes project.resolution
    // and sets needsRegenerate to true. A stored resolution outside 600 to 1080 is clamped to
    // progress 0 or 480.
    seekResolucao.setProgress(1);
    seekResolucao.setProgress(2);
    seekResolucao.setProgress(resolution - 600);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // previewBitmap is a separate copy, so recycling the thumbnail leaves it intact.
    if (project.thumbnail != null) {
      project.thumbnail.recycle();
    }

  }

  /**
   * Maps progress to an even pixel size for the longer side, shows the resulting frame size,
   * writes it into the project at once and saves the project when the drag ends.
   */
  public final class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      needsRegenerate = true;

      // Map the progress to 600..1080 and keep it even
      int res = Math.round((float) progress / (float) seekBar.getMax() * 480.0F) + 600;
      // With max 480 the formula comes down to progress + 600, and odd values round up: progress
      // 121 gives 721, stored as 722, and 480 gives 1080.
      if (res % 2 != 0) {
        res += 1;
      }
      Project current = project;
      String label;
      // res sets the longer side, and the other side keeps the project's aspect ratio: 1920x1080
      // at 722 shows 722x406, and 1080x1920 at 722 shows 406 x 722. A square project takes the
      // second branch.
      if (current.getWidth() > project.getHeight()) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.valueOf(res));
        builder.append("x");
        current = project;
        float height = current.getHeight();
        current = project;
        builder.append(Math.round(height / (float) current.getWidth() * (float) res));
        label = builder.toString();
      } else {
        StringBuilder builder = new StringBuilder();
        current = project;
        float width = current.getWidth();
        current = project;
        builder.append(String.valueOf(Math.round(width / (float) current.getHeight() * (float) res)));
        builder.append(" x ");
        builder.append(res);
        label = builder.toString();
      }

      TextView resolutionLabel = resolutionText;
      resolutionLabel.setText((CharSequence) label);
      project.setResolution(res);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      project.save(false);
    }
  }
}
