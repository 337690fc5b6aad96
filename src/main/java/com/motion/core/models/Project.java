/*
 * Keeps a project in three forms: Gson JSON in the preferences with every non-transient field,
 * scores included; PNG files in its save folder; and a Parcel that holds only the id, the names,
 * the scale and the int settings. load rebuilds a project from the JSON and the files, save writes
 * them back, prepare fills in what an export needs, and recycle frees the bitmaps. Score edits
 * raise modified, and setModified(false) clears it and saves.
 */
package com.motion.core.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.CreationFileUtils;
import unnamed.PrefsStore;

/**
 * A live photo project: Gson JSON in the preferences under String.valueOf(id), its pictures as PNGs
 * in CreationFileUtils.getSaveDirectory(saveName): image.png (originalImage, the editor's size),
 * mask.png and thumb.png. image and maskBitmap are at project size, originalImage times scale;
 * scores are in originalImage coordinates.
 */
public class Project implements Parcelable {
    public long id;
    public String name, saveName;
    /**
     * Transient, so Gson leaves these fields out of the JSON; after load or unparcelling, they
     * hold only what load, prepare or loadOriginalImage put there.
     */
    public transient Bitmap image, originalImage, maskBitmap, thumbnail;
    public transient boolean modified;
    public float scale = 1f;
    public int speed = 5000, duration = 5000, resolution = 720, repeatCount = 1, maxSize, width, height;
    public boolean exportedWithoutLogo;
    public List<Score> scores = new ArrayList<>();

    /**
     * image and originalImage start as the same bitmap, at scale 1.
     */
    public Project(String code, Bitmap bitmap) {
        id = System.currentTimeMillis();
        name = saveName = code;
        image = originalImage = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    protected Project(Parcel in) {
        id = in.readLong();
        name = in.readString();
        saveName = in.readString();
        scale = in.readFloat();
        int[] v = in.createIntArray();
        // The seven ints come back in the order in which writeToParcel packed them.
        speed = v[0]; duration = v[1]; resolution = v[2]; repeatCount = v[3]; maxSize = v[4]; width = v[5]; height = v[6];
        exportedWithoutLogo = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(saveName);
        out.writeFloat(scale);
        out.writeIntArray(new int[]{speed, duration, resolution, repeatCount, maxSize, width, height});
        out.writeInt(exportedWithoutLogo ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    /** The stored project with its image and mask, or null when it is missing or unreadable. */
    public static Project findById(long id) {
        // A missing or unreadable image.png makes the project count as missing, even when its JSON
        // exists.
        Project p = load(id);
        return p != null && p.image != null ? p : null;
    }

    public static Project load(long id) {
        Project p = (Project) CreationFileUtils.fromJson(PrefsStore.getString(String.valueOf(id), null), Project.class);
        if (p == null || p.saveName == null) return null;
        // Project has no no-arg constructor, so Gson skips the field initialisers, and a JSON
        // without scores leaves the list null.
        if (p.scores == null) p.scores = new ArrayList<>();
        Bitmap original = p.decode("image.png");
        if (original != null) {
            // A 2000 px wide image.png at scale 0.5 becomes a 1000 px image; at scale 1 or more,
            // the decoded bitmap itself is used and so is not recycled.
            p.image = scaled(original, p.scale);
            if (p.image != original) original.recycle();
        }
        p.maskBitmap = p.decode("mask.png");
        return p;
    }

    private File file(String name) {
        return new File(CreationFileUtils.getSaveDirectory(saveName), name);
    }

    private Bitmap decode(String name) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Mutable bitmaps accept Canvas drawing; inScaled false keeps the file's pixel size,
        // whatever the display density.
        o.inMutable = true;
        o.inScaled = false;
        try (InputStream in = new FileInputStream(file(name))) {
            return BitmapFactory.decodeStream(in, null, o);
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap scaled(Bitmap b, float s) {
        return s >= 1f ? b : Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s), Math.round(b.getHeight() * s), true);
    }

    /** Writes the JSON; with images also mask.png and thumb.png (image.png is written by the import). */
    public void save(boolean withImages) {
        if (withImages) {
            try {
                // Without a mask, the old mask.png is deleted, so load does not bring back a
                // cleared mask.
                if (maskBitmap != null) CreationFileUtils.saveBitmap(maskBitmap, saveName, "mask.png");
                else file("mask.png").delete();
                // Thumbnails fit 480 px on the longer side: a 1440 by 720 image gives a 480 by 240
                // thumbnail, while an image already within 480 px becomes its own thumbnail.
                if ((thumbnail == null || thumbnail.isRecycled()) && image != null) thumbnail = scaled(image, 480f / Math.max(image.getWidth(), image.getHeight()));
                if (thumbnail != null) CreationFileUtils.saveBitmap(thumbnail, saveName, "thumb.png");
            } catch (Exception e) {
                // the JSON is still written
            }
        }
        PrefsStore.putString(String.valueOf(id), CreationFileUtils.toJson(this));
    }

    public void delete() {
        File dir = CreationFileUtils.getSaveDirectory(saveName);
        File[] files = dir.listFiles();
        // File.delete removes only empty folders, so the files are deleted first.
        if (files != null) for (File f : files) f.delete();
        dir.delete();
        Set<String> all = new HashSet<>(PrefsStore.getPrefs().getStringSet("all_projects", new HashSet<>()));
        all.remove(String.valueOf(id));
        // The JSON entry, the all_projects membership and a matching last_opened_project_id are
        // removed in one commit; the set was copied because a set returned by getStringSet must
        // not be changed in place.
        android.content.SharedPreferences.Editor e = PrefsStore.getPrefs().edit().remove(String.valueOf(id)).putStringSet("all_projects", all);
        if (PrefsStore.getLong("last_opened_project_id", -1) == id) e.remove("last_opened_project_id");
        e.commit();
    }

    /** Readies the project for export: its image, mask and thumbnail in memory, sizes known. */
    public void prepare() {
        // An unparcelled project has no bitmaps, so they are reloaded from storage; a mask already
        // in memory is kept.
        if (image == null) {
            Project stored = load(id);
            if (stored != null) {
                image = stored.image;
                if (maskBitmap == null) maskBitmap = stored.maskBitmap;
            }
        }
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
            // A saved thumb.png is preferred; otherwise a thumbnail is made at 480 px, as save
            // does, without writing it to disk.
            if (thumbnail == null || thumbnail.isRecycled()) thumbnail = decode("thumb.png");
            if (thumbnail == null) thumbnail = scaled(image, 480f / Math.max(width, height));
        }
    }

    public boolean loadOriginalImage() {
        // Reads the picture at full size, ignoring scale; setMaxSize needs it loaded first.
        originalImage = decode("image.png");
        return originalImage != null;
    }

    public void recycle() {
        for (Bitmap b : new Bitmap[]{image, originalImage, maskBitmap, thumbnail}) {
            if (b != null && !b.isRecycled()) b.recycle();
        }
        image = originalImage = maskBitmap = thumbnail = null;
    }

    public void addScore(Score score) {
        // Score keeps Object equality, so only the same object is skipped; modified is set either
        // way.
        if (!scores.contains(score)) scores.add(score);
        modified = true;
    }

    public void removeScore(Score score) {
        modified |= scores.remove(score);
    }

    public void removeScores(List<Score> list) {
        modified |= scores.removeAll(list);
    }

    public void updateScore(Score score) {
        modified = true;
    }

    /** Sizes image to at most maxSize on its longer side; scale maps originalImage onto it. */
    public void setMaxSize(int max) {
        maxSize = max;
        // A 4000 by 3000 original with max 1080 gives scale 0.27 and a 1080 by 810 image; an 800
        // px original keeps scale 1 and shares its bitmap.
        scale = Math.min(1f, max / (float) Math.max(originalImage.getWidth(), originalImage.getHeight()));
        image = scaled(originalImage, scale);
        width = image.getWidth();
        height = image.getHeight();
    }

    /** false marks the project as saved: it is written with its images. */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (!modified) save(true);
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getWidth() {
        // Falls back to the stored size while no image is loaded.
        return image != null ? image.getWidth() : width;
    }

    public int getHeight() {
        return image != null ? image.getHeight() : height;
    }
}
