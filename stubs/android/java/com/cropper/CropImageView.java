/*
 * Loads an image off the main thread, rotates it on request, and writes it whole as JPEG,
 * reporting back on the main thread.
 */
package com.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small replacement for the image cropper, which no registry serves in a form that fits here: it
 * loads an image, rotates it and writes it out whole, and reports through the listener.
 */
public class CropImageView extends ImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** Where the image was written, or null when writing failed. */
        public Uri getUri() {
            return uri;
        }
    }

    private OnCropImageCompleteListener listener;
    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void setImageUriAsync(final Uri uri) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap loaded = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                // Unlike the cropper, the image's EXIF orientation is ignored here.
                loaded = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap result = loaded;
            post(() -> {
                bitmap = result;
                setImageBitmap(bitmap);
            });
        });
    }

    public void rotateImage(int degrees) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            setImageBitmap(bitmap);
        }
    }

    public void saveCroppedImageAsync(final Uri saveUri) {
        final Bitmap image = bitmap;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Uri written = null;
            if (image != null) {
                // Writes to the URI's path as a file, where the cropper writes through the content
                // resolver.
                try (OutputStream out = new FileOutputStream(saveUri.getPath())) {
                    image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    written = saveUri;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final CropResult result = new CropResult(written);
            post(() -> {
                if (listener != null) {
                    listener.onCropImageComplete(this, result);
                }
            });
        });
    }
}
