package com.dalratro.call.thailand.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Loads the bitmaps that a subclass makes in processBitmap into ImageViews, keeping them in a
 * memory cache once addImageCache is called. Contact photos are small, so they are made on the
 * calling (UI) thread.
 */
public abstract class ImageLoader {

    private final int mImageSize;

    private LruCache<String, Bitmap> mMemoryCache;

    public ImageLoader(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    /**
     * Makes the bitmap for the data given to loadImage; null leaves the ImageView empty.
     */
    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return mImageSize;
    }

    /**
     * Adds a memory cache of the given share (0.05 - 0.8) of the process's memory. The cache
     * belongs to this loader; the FragmentManager is not needed for it.
     */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        int kilobytes = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(kilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void loadImage(Object data, ImageView imageView) {
        String key = String.valueOf(data);
        Bitmap bitmap = mMemoryCache == null ? null : mMemoryCache.get(key);
        if (bitmap == null) {
            bitmap = processBitmap(data);
            if (bitmap != null && mMemoryCache != null)
                mMemoryCache.put(key, bitmap);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Decodes the image scaled down by a power of two so that it is still at least reqWidth x
     * reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight
                && inSampleSize * 2 <= Math.max(options.outWidth, options.outHeight))
            inSampleSize *= 2;
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }
}
