/*
 * Loads images from URLs into ImageViews through a cache folder. load first decodes the cache file
 * on the calling thread. When that file is empty or unreadable, it shows a placeholder and hands
 * the URL to a shared pool of three threads. There download writes a .part file and renames it
 * into place, decode reads it, and the main-thread handler sets the bitmap. The view's tag holds
 * the URL of its latest request, so a late download does not replace an image the view was given
 * afterwards. decode shrinks large pictures by powers of two toward sizePx.
 */
package com.soltaro.sms.bitmap_utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.soltaro.sms.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews. Each image is downloaded once into the app's cache folder
 * under its file name and read from there afterwards.
 */
public class ImageLoader {

    public static final String DEFAULT_IMAGE = "profile_default.png";
    /**
     * Static, so every ImageLoader shares the same three worker threads; further requests wait in
     * the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so finished downloads are applied on the UI thread whichever
     * thread created the loader.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File cacheDir;
    private final boolean isUserImage;
    private final int sizePx;

    /**
     * @param isUserImage a person's photo: the default profile picture shows until it is loaded
     * @param sizePx      the size that images are scaled down to, 0 for their own size
     */
    public ImageLoader(Context context, boolean isUserImage, int sizePx) {
        this.isUserImage = isUserImage;
        this.sizePx = sizePx;
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache is used then; mkdirs does nothing harmful when the folder already exists.
        cacheDir = new File(dir != null ? dir : context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /** Shows url's image, cached as cacheFileName; "profile_default.png" is the bundled default picture. */
    public void DisplayUserImage(Context context, String url, ImageView imageView, String cacheFileName) {
        if (url == null || url.length() == 0 || url.equals(DEFAULT_IMAGE) || cacheFileName == null || cacheFileName.length() == 0) {
            // Clearing the tag makes any download still running for this view skip it, so the
            // default picture stays.
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.profile_default);
            return;
        }
        load(url, new File(cacheDir, cacheFileName), imageView);
    }

    public void DisplayImage(String url, ImageView imageView) {
        // The hex hash of the whole URL keeps two URLs that end in the same file name from sharing
        // one cache file.
        load(url, new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + new File(url).getName()), imageView);
    }

    public void DisplayClassSectionImage(Context context, ImageView imageView, int drawableId) {
        // The null tag keeps a pending download from replacing this drawable.
        imageView.setTag(null);
        imageView.setImageResource(drawableId);
    }

    public File getCacheFile(String cacheFileName) {
        return new File(cacheDir, cacheFileName);
    }

    private void load(final String url, final File file, final ImageView imageView) {
        imageView.setTag(url);
        // A missing file has length 0 and is not decoded; a file that exists but decodes to null
        // is downloaded again and overwritten.
        Bitmap cached = file.length() > 0 ? decode(file) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The placeholder replaces whatever the view showed before, so an older image does not
        // linger while the download runs.
        if (isUserImage) {
            imageView.setImageResource(R.drawable.profile_default);
        } else {
            imageView.setImageDrawable(null);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url, file) ? decode(file) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap leaves the placeholder in place; a tag that no longer
                        // equals url means the view was given another request meanwhile.
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static boolean download(String url, File file) {
        // Writing to a separate .part file means the cache file appears only once complete, so
        // load does not decode a half-written image.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 counts as a failure, and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            connection.disconnect();
            // The download counts as successful only if the rename succeeds.
            return part.renameTo(file);
        } catch (Exception e) {
            // A failure removes the partial file, so the next load starts a fresh download.
            part.delete();
            return false;
        }
    }

    private Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (sizePx > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int scale = 1;
            // The scale doubles while both halved sides still reach sizePx: for a 1000 by 800
            // picture and sizePx 200, scale 2 gives 500 by 400 and scale 4 gives 250 by 200, but
            // scale 8 would give 125, so 4 is used.
            while (options.outWidth / (scale * 2) >= sizePx && options.outHeight / (scale * 2) >= sizePx) {
                scale *= 2;
            }
            // A fresh Options object is needed, because inJustDecodeBounds would otherwise stay
            // true and the second decode would return no bitmap.
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
