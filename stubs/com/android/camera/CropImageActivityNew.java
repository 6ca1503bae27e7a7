/*
 * Stand-in for the outside crop screen (com.android.camera's crop activity, which can't be had):
 * takes the centred area of the aspectX:aspectY frame from the image at the data URI, scales it
 * to outputX x outputY when "scale" is set, writes it as a JPEG to the EXTRA_OUTPUT file and returns
 * RESULT_OK. An image it can't read or write cancels.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivityNew extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        setResult(RESULT_CANCELED);
        try {
            InputStream in = getContentResolver().openInputStream(intent.getData());
            Bitmap source = BitmapFactory.decodeStream(in);
            in.close();
            if (source != null && output != null) {
                int width = source.getWidth();
                int height = source.getHeight();
                int outputX = intent.getIntExtra("outputX", width);
                int outputY = intent.getIntExtra("outputY", height);
                int aspectX = intent.getIntExtra("aspectX", outputX);
                int aspectY = intent.getIntExtra("aspectY", outputY);
                // the widest frame of the aspect that fits, e.g. 16:9 of 1000x1000 is 1000x562
                int cropWidth = width;
                int cropHeight = width * aspectY / aspectX;
                if (cropHeight > height) {
                    cropHeight = height;
                    cropWidth = height * aspectX / aspectY;
                }
                Bitmap result = Bitmap.createBitmap(source, (width - cropWidth) / 2,
                        (height - cropHeight) / 2, cropWidth, cropHeight);
                if (intent.getBooleanExtra("scale", false)) {
                    result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
                }
                OutputStream out = new FileOutputStream(output.getPath());
                result.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                setResult(RESULT_OK, new Intent().setData(output));
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
