/*
 * Fetches an image from a URL on a shared pool thread, decodes it into a bitmap, and hands it to a
 * callback on the thread that created the downloader. The constructor stores the URL and callback,
 * binds a Handler to the calling thread and starts the download at once, so no separate start call
 * exists. The worker and cancel() share the cancelled flag and the current stream under the
 * object's lock. cancel() can stop the work before the connection opens, right after it opens, or
 * during decoding by closing the stream, and the posted callback checks the flag once more.
 */
package com.selvibex.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads an image from the given URL
 * 
 * <P>
 * IMPORTANT:
 * </P>
 * <P>
 * Make sure the thread that calls the constructor of this class has a message queue. By default, only the MAIN thread has a message queue, so
 * any other thread must call Looper.prepare() before calling this constructor
 * </P>
 */
public class ImageDownloader
{
    /**
     * Receives the decoded bitmap on the creating thread; the bitmap is null when the data could
     * not be decoded.
     */
    public interface BitmapRequester
    {
        void onBitmap(Bitmap bitmap);
    }

    private static Executor executor;
    /**
     * With five threads, at most five downloads run at once across all instances; further ones
     * wait in the pool's queue.
     */
    private static final int THREAD_POOL_SIZE = 5;

    private String baseImageUrl;
    private Bitmap bitmap;
    private boolean cancelled;
    private BitmapRequester completeHandler;
    private Handler handler;

    /**
     * Kept so cancel() can close it from another thread; it is assigned only under the lock, after
     * the worker has checked the cancelled flag.
     */
    private InputStream _stream;
    private BitmapFactory.Options bitmapOptions;

    /**
     * @param completeRunnable
     *            - runnable that is called when downloading is completed. Will not be called if download was canceled
     */
    public ImageDownloader(final String baseImageUrl, @SuppressWarnings ("unused") final int resultWidth, @SuppressWarnings ("unused") final int resultHeight,
            final BitmapRequester completeRunnable)
    {
        this.baseImageUrl = baseImageUrl;
        this.cancelled = false;
        this.completeHandler = completeRunnable;
        this.handler = new Handler();
        if (this.bitmapOptions == null)
        {
            this.bitmapOptions = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel and no alpha channel, so memory use is half that
            // of ARGB_8888, but transparency is lost.
            this.bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        download();
    }

    /**
     * Cancels the request and closes the stream.
     */
    public void cancel()
    {
        synchronized (this)
        {
            this.cancelled = true;
            // Closing the stream while the worker is inside decodeStream makes the read fail,
            // which ends the decode early; if the stream is not open yet, the worker's second
            // check closes it instead.
            closeStream(_stream);
        }
    }

    /**
     * @return the requested url
     */
    public String url()
    {
        return this.baseImageUrl;
    }

    public Bitmap bitmap()
    {
        return this.bitmap;
    }

    private void download()
    {
        getExecutor().execute(new Runnable() {

            @Override
            public void run()
            {
                downloadingThreadFunction();
            }
        });
    }

    private void downloadingThreadFunction()
    {
        synchronized (this)
        {
            // Skips the network entirely when cancel() ran before the pool picked up the task.
            if (this.cancelled)
            {
                return;
            }
        }
        String url = null;
        try
        {
            url = this.baseImageUrl;
            InputStream inputStream = new URL(url).openStream();
            // openStream can block for a long time, and a cancel during that time could not close
            // this stream because it was not yet stored, so the flag is checked again here.
            synchronized (this)
            {
                if (this.cancelled)
                {
                    closeStream(inputStream);
                    return;
                }
                this._stream = inputStream;
            }
            // The decode result, possibly null, is still passed on, because notifyComplete does
            // not check it.
            this.bitmap = BitmapFactory.decodeStream(_stream, null, bitmapOptions);
            notifyComplete();
        }
        catch (Throwable e)
        {
            synchronized (this)
            {
                // A cancel closes the stream on purpose and makes the decode fail, so that
                // expected error is not logged.
                if (!this.cancelled)
                {
                    Log.e("ImageDownloader", "Could not load image: " + url, e);
                }
            }
        }
        finally
        {
            // _stream is still null if openStream threw, and closeStream ignores null.
            closeStream(_stream);
        }
    }

    private static void closeStream(final Closeable stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                Log.e("IO", "Could not close stream", e);
            }
        }
    }

    /**
     * The single pool is created on first use and then shared by every downloader.
     */
    private static Executor getExecutor()
    {
        if (executor == null)
        {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executor;
    }

    private void notifyComplete()
    {
        this.handler.post(new Runnable() {

            @Override
            public void run()
            {
                // Read again on the handler thread, because a cancel between the decode and this
                // run must still suppress the callback.
                if (!ImageDownloader.this.cancelled)
                {
                    ImageDownloader.this.completeHandler.onBitmap(ImageDownloader.this.bitmap);
                }
            }
        });
    }

}
