// Stand-in for Android-Image-Cropper's CropImageActivity (the real library is not served here):
// no crop screen; at once it crops the picture of the intent's data Uri to its centred square,
// writes it as a JPEG into the cache dir and returns RESULT_OK with that file's Uri
// (RESULT_CANCELED if the picture cannot be read or written).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri result = cropToSquare(getIntent().getData());
        if (result != null) {
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, result));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri cropToSquare(Uri source) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int size = Math.min(w, h);
        Bitmap square = Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);
        File out = new File(getCacheDir(), "cropped.jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(out);
    }
}
