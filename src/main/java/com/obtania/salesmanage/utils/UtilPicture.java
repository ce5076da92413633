/*
 * Prepares photos for upload and sends them to the server one after another. readPictureDegree and
 * rotateBitmap turn a photo upright from its EXIF tag. comp shrinks by whole-number sampling and
 * then lowers JPEG quality through compBitmap. uploadImages encodes as PNG and posts with the
 * saved token, and each next upload starts only from the previous one's response or error.
 */
package com.obtania.salesmanage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture helpers: orientation, shrinking for upload, and the image upload (uploadimg).
 */
public class UtilPicture {
    /**
     * These are the bounds comp divides by when it chooses a sampling factor; MAX_KB is compared
     * in whole kilobytes.
     */
    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;
    private static final int MAX_KB = 100;

    /** Called after each upload; returns the next bitmap to upload, or null to stop. */
    public interface UploadCallback {
        /**
         * Called on every response or error. The bitmap it returns is uploaded next, so returning
         * null is the only way a chain ends.
         */
        Bitmap onCompleted(boolean success, String result);
    }

    /** The rotation (0, 90, 180, 270) recorded in the picture's EXIF data; 0 if none can be read. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, counts as no rotation.
            return 0;
        }
    }

    /**
     * Returns the same instance for 0 or null. Otherwise it returns a new filtered bitmap, and the
     * input stays the caller's to recycle.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scales the picture down to fit 480x800, then compresses it with compBitmap. */
    public static Bitmap comp(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] data = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Integer division picks the larger factor: 2000x3000 gives max(4, 3) = 4, and anything
        // within 480x800 gives 0, which is raised to 1. The decoder rounds the factor down to a
        // power of two.
        options.inSampleSize = Math.max(1, Math.max(image.getWidth() / MAX_WIDTH, image.getHeight() / MAX_HEIGHT));
        return compBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options));
    }

    /** Lowers the JPEG quality until the picture is at most 100 KB (or quality 10). */
    public static Bitmap compBitmap(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Kilobytes are whole numbers, so compression stops below 103,424 bytes (101 x 1024).
        // Quality drops at most nine times, from 100 to 10.
        while (out.size() / 1024 > MAX_KB && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        // The bitmap is decoded back, so it keeps the JPEG loss but not the small size.
        // uploadImages re-encodes it as PNG.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Whether the file decodes as an image. */
    public static boolean isPicture(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read. The sizes stay non-positive when the file can't be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static Bitmap decodeBitmapFromUri(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Uploads bitmap to uploadimg, then calls back with (true, data.imgs) or (false, message); if
     * the callback returns another bitmap, that one is uploaded next with the same callback.
     */
    public static void uploadImages(RequestQueue queue, Bitmap bitmap, UploadCallback callback) {
        MultipartRequest request = new MultipartRequest(Constants.ADDMINGPIAN_URL, response -> {
            Bitmap next;
            try {
                JSONObject json = new JSONObject(response);
                // A missing result reads as -1 and counts as a failure, passed on with the message
                // field or an empty string.
                if (json.optInt("result", -1) == 0) {
                    next = callback.onCompleted(true, json.getJSONObject("data").getString("imgs"));
                } else {
                    next = callback.onCompleted(false, json.optString("message"));
                }
            } catch (JSONException e) {
                // A body that isn't JSON, or one without data.imgs, is reported as a failed
                // upload.
                next = callback.onCompleted(false, "图片上传失败");
            }
            if (next != null) {
                // The next upload is queued only after this one has answered.
                uploadImages(queue, next, callback);
            }
        }, error -> {
            Bitmap next = callback.onCompleted(false, "网络异常，图片上传失败");
            if (next != null) {
                uploadImages(queue, next, callback);
            }
        });
        MultipartEntity entity = request.getMultiPartEntity();
        entity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
        // The file name comes from the bitmap's config, for example ARGB_8888.png.
        entity.addBinaryPart("imgfile", "image/png", Bitmap2Bytes(bitmap), bitmap.getConfig().name() + ".png");
        // The 30-second timeout has zero retries, so a slow upload fails once and is not sent
        // twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        request.setShouldCache(false);
        queue.add(request);
    }
}
