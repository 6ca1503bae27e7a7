/*
 * Shows the built-in chat wallpapers as a scrolling column of images. A tap returns an
 * android.resource URI built from the package name and the drawable's resource id, then closes the
 * screen.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.itelcommunication.itel.R;

/**
 * The app's own chat wallpapers; a tap returns the picked one's URI in key_result_uri.
 */
public class WallpaperGalleryActivity extends AppCompatActivity {

    /**
     * The array order is the on-screen order, and each entry adds one tile.
     */
    private static final int[] WALLPAPERS = {R.drawable.wallpaper_1, R.drawable.wallpaper_2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The loop variable is final so that each click listener keeps its own drawable id.
        for (final int wallpaper : WALLPAPERS) {
            ImageView image = new ImageView(this);
            image.setImageResource(wallpaper);
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + wallpaper);
                    setResult(Activity.RESULT_OK, new Intent().putExtra("key_result_uri", uri));
                    finish();
                }
            });
            layout.addView(image);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }
}
