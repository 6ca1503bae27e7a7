package unique.packagename.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image helper of the user screens.
 */
public final class UserAddActivity {

    private UserAddActivity() {
    }

    /** Decodes an image from the app's assets, e.g. "flags/pl.png". */
    public static Bitmap loadBitmap(String assetPath, Context context) throws IOException {
        InputStream in = context.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
