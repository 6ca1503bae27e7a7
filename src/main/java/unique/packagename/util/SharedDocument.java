package unique.packagename.util;

import android.net.Uri;

/**
 * A document the user picked to share, copied into the app's storage.
 */
public class SharedDocument {

    /** file uri of the copy */
    public final Uri uri;
    public final String name;
    public final String mimeType;

    public SharedDocument(Uri uri, String name, String mimeType) {
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
    }
}
