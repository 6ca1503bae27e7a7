package unique.packagename.features.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.itelcommunication.itel.R;

/**
 * Puts images into views; a missing image shows the default avatar, so a recycled row never
 * keeps the previous row's picture.
 */
public class BaseImageLoader {

    public void showImage(ImageView view, Bitmap bitmap) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(R.drawable.gc_avatar);
        }
    }
}
