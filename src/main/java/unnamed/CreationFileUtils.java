/*
 * A creation's files sit in a folder named by its code under StorageUtils.creationsDir, made on
 * each lookup. saveBitmap writes a PNG there, overwriting any file of the same name, and one
 * shared Gson instance reads and writes the JSON that Project and UserModel keep in the
 * preferences.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Files of the creations, and their JSON. */
public final class CreationFileUtils {
    public static final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final Gson GSON = new Gson();

    private CreationFileUtils() {
    }

    /** The creation's own folder, made when missing. */
    public static File getSaveDirectory(String code) {
        File dir = new File(StorageUtils.creationsDir, code);
        dir.mkdirs();
        return dir;
    }

    public static File saveBitmap(Bitmap bitmap, String code, String name) throws IOException {
        File file = new File(getSaveDirectory(code), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Null when json is null or not of that shape. */
    public static Object fromJson(String json, Class<?> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
