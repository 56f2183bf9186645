package com.selvibex.core.utils;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.selvibex.core.utils.ImageDownloader.BitmapRequester;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Static cache of bitmaps keyed by URL. It is bounded by an estimated byte size and evicts the
 * least recently requested entry first.
 */
public class ImageUtils
{
    public static final int ImageSize = 100;

    /**
     * Limit per bitmap at 4 bytes per pixel. A 335x335 bitmap estimates 448900 and is cached. A
     * 336x336 bitmap estimates 451584 and is not.
     */
    final static long MAX_BITMAP_SIZE = 450000;
    /**
     * 2250000 estimated bytes, enough for five bitmaps at the per-bitmap limit.
     */
    final static long MAX_STORAGE_SIZE = ImageUtils.MAX_BITMAP_SIZE * 5;

    /**
     * Oldest request first. restoreBitmap moves a hit to the end.
     */
    static List<String> imageCacheRequestedOrder = new LinkedList<String>();
    static Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
    static long overallSize = 0;

    /**
     * Try to find the bitmap in the image cache. If it doesn't exist then a new downloading request (in a different thread) is made
     * 
     * @return the started downloader, or null if no download was needed
     */
    public static ImageDownloader updateImage(String url, int width, int height, ImageView imageView)
    {
        ImageDownloader result = null;
        // A non-positive size skips both the lookup and the download, leaves the view untouched
        // and returns null.
        if (width > 0 && height > 0)
        {
            Bitmap bitmap = ImageUtils.restoreBitmap(url);
            if (bitmap == null)
            {
                result = ImageUtils.requestBitmap(ImageUtils.getImageViewBitmapSetter(imageView), width, height, url);
            }

            // On a miss this sets null, clearing the old image until the download posts its
            // result.
            imageView.setImageBitmap(bitmap);
        }
        return result;
    }

    private static ImageDownloader requestBitmap(final BitmapRequester bmpRequester, int width, int height, final String url)
    {
        return new ImageDownloader(url, width, height, new BitmapRequester() {
            @Override
            public void onBitmap(Bitmap bmp)
            {
                // Null bitmaps are not cached but are still handed to the view.
                ImageUtils.storeBitmap(url, bmp);
                bmpRequester.onBitmap(bmp);
            }
        });
    }

    private static void storeBitmap(String key, Bitmap bmp)
    {
        if (key != null && bmp != null)
        {
            // Always estimated at 4 bytes per pixel, whatever config the bitmap uses.
            long neededStorageSize = bmp.getWidth() * bmp.getHeight() * 4;

            // A bitmap over the limit is never cached, but the caller still shows it.
            if (neededStorageSize <= MAX_BITMAP_SIZE)
            {
                // try to clear memory for new image
                while (overallSize + neededStorageSize > MAX_STORAGE_SIZE && imageCacheRequestedOrder.size() > 0)
                {
                    String oldestKey = imageCacheRequestedOrder.remove(0);
                    Bitmap oldestBmp = cache.get(oldestKey);

                    // free the memory associated with oldestBmp
                    cache.remove(oldestKey);

                    // subtract the size of the removed bitmap
                    if (oldestBmp != null)
                    {
                        long bmpSize = oldestBmp.getWidth() * oldestBmp.getHeight() * 4;
                        overallSize -= bmpSize;
                    }
                }

                // store bitmap in memory
                overallSize += neededStorageSize;
                Log.d("ImageCache", String.format("current size of cache: %d", overallSize));
                // A replaced key keeps its old place in the order list, and its old size is taken off.
                Bitmap existBmp = cache.put(key, bmp);

                if (existBmp == null)
                {
                    imageCacheRequestedOrder.add(key);
                }
                else
                {
                    overallSize -= existBmp.getWidth() * existBmp.getHeight() * 4;
                }
            }
        }
    }

    private static Bitmap restoreBitmap(String key)
    {
        Bitmap result = null;
        result = cache.get(key);
        if (result != null)
        {
            // LinkedList.remove(Object) walks the list, so cost grows with the number of entries.
            imageCacheRequestedOrder.remove(key);
            imageCacheRequestedOrder.add(key);
        }

        return result;
    }

    private static BitmapRequester getImageViewBitmapSetter(final ImageView imageView)
    {
        return new BitmapRequester() {

            @Override
            public void onBitmap(Bitmap bitmap)
            {
                imageView.setImageBitmap(bitmap);
            }
        };
    }
}
