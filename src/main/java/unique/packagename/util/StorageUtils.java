package unique.packagename.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.voipswitch.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unique.packagename.VippieApplication;

/**
 * The app's storage folders (attachments/, avatars/, wallpaper/, documents/ under the app's
 * external files folder) and copying shared documents into them.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** The folder, created when missing, e.g. getDirectory("attachments/"). */
    public static File getDirectory(String name) {
        File dir = new File(VippieApplication.getContext().getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }

    /** The folder's path ending with a separator, the folder created when missing. */
    public static String getDirectoryPath(String name) {
        return getDirectory(name).getAbsolutePath() + File.separator;
    }

    /** The folder's path ending with a separator, for reading (nothing is created). */
    public static String getPath(String name) {
        return new File(VippieApplication.getContext().getExternalFilesDir(null), name).getAbsolutePath()
                + File.separator;
    }

    /**
     * Copies the document at uri into documents/ under its display name. Returns null when it
     * can't be read or written.
     */
    public static SharedDocument loadDocument(Context context, Uri uri, String mimeType) {
        if (uri == null) {
            return null;
        }
        String name = uri.getLastPathSegment();
        try {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (mimeType == null) {
            mimeType = context.getContentResolver().getType(uri);
        }
        File file = new File(getDirectory("documents/"), name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Logger.logError("StorageUtils: can't load document " + uri, e);
            return null;
        }
        return new SharedDocument(Uri.fromFile(file), name, mimeType);
    }
}
