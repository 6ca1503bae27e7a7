/*
 * A single shared instance whose displayBitmap passes straight to showImage, so a null bitmap
 * shows the default avatar.
 */
package unique.packagename.features.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The app's image loader.
 */
public class ImageLoader extends BaseImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void displayBitmap(ImageView view, Bitmap bitmap) {
        showImage(view, bitmap);
    }
}
