/*
 * Photographs a code with the device's camera app and decodes it with ZXing. On a fresh start,
 * onCreate deletes the previous picture and asks the camera app to write the new one to a fixed
 * file in the external cache. onActivityResult decodes that file and finishes with the text or a
 * cancel. The file path is rebuilt in every onCreate, so it is known again after the activity is
 * recreated.
 */
package com.soltaro.sms.qr_scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * Scans a student card: the device's camera app takes a picture of the code, which is decoded
 * here and returned as text under BarcodeObject. A picture without a readable code returns
 * RESULT_CANCELED. Extras AutoFocus and UseFlash are the caller's wishes for the camera.
 */
public class BarcodeCaptureActivity extends Activity {

    public static final String BarcodeObject = "Barcode";
    private static final int RC_PICTURE = 1;
    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picture = new File(getExternalCacheDir(), "barcode.jpg");
        // A restored instance skips this, so the camera app is not started a second time while its
        // first result is still due.
        if (savedInstanceState == null) {
            // Deleting first means a camera app that reports success without writing the file
            // yields no bitmap, rather than an older picture.
            picture.delete();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // From Android N on, a file URI handed to another app throws, so a FileProvider
            // content URI is used; its authority has to match the provider declared for the app.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, getPackageName() + ".provider", picture)
                    : Uri.fromFile(picture);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, RC_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String text = resultCode == RESULT_OK ? decode(BitmapFactory.decodeFile(picture.getPath())) : null;
        if (text == null) {
            // Only a taken picture without a readable code gets the message; a cancelled camera
            // closes silently.
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "No code could be read, please try again.", Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(BarcodeObject, text));
        }
        finish();
    }

    /** The text of the code in the picture, or null. */
    public static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // One int per pixel: a 3000 by 4000 picture needs 12,000,000 ints, about 48 MB.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // HybridBinarizer turns the luminance into black and white, and MultiFormatReader
            // tries each format it supports.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
