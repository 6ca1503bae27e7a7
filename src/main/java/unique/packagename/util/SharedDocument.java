package unique.packagename.util;

import android.net.Uri;

/**
 * A document picked to share, copied into the app's storage (uri: the copy's file uri).
 */
public class SharedDocument {

    public final Uri uri;

    public SharedDocument(Uri uri) {
        this.uri = uri;
    }
}
