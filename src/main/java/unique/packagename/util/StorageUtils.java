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
 * The app's folders (e.g. "attachments/") under its external files folder.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** The folder, created when missing. */
    public static File getDirectory(String name) {
        File dir = new File(VippieApplication.getContext().getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }

    /** The folder's path with a trailing separator, created when missing. */
    public static String getDirectoryPath(String name) {
        return getDirectory(name).getAbsolutePath() + File.separator;
    }

    /** The folder's path with a trailing separator. */
    public static String getPath(String name) {
        return new File(VippieApplication.getContext().getExternalFilesDir(null), name) + File.separator;
    }

    /** Copies the document into documents/ under its display name; null when that fails. */
    public static SharedDocument loadDocument(Context context, Uri uri, String mimeType) {
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(getDirectory("documents/"), name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Logger.logError("StorageUtils: can't load " + uri, e);
            return null;
        }
        return new SharedDocument(Uri.fromFile(file));
    }
}
